/*
 * Base class for the app's activities that wires them to BioVoxService and to shared look-and-feel
 * resources. onCreate hides the title bar, loads the settings and four Bariol typefaces, which
 * subclasses then apply to their views. onStart binds to the service, and the connection callback
 * stores it in bioVoxService before calling the onBioVoxServicesConnected hook. onStop unbinds and
 * clears the reference, so the service is only usable between that hook and onStop.
 */
package es.mivelin.voiceunlock.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Window;

import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.model.VUSettings;
import es.mivelin.voiceunlock.service.BioVoxService;
import es.mivelin.voiceunlock.util.Util;

public class BaseActivity extends Activity {

	/**
	 * Set only by the connection callback, so it is still null right after onStart returns and
	 * again after onStop or a lost connection.
	 */
	protected BioVoxService bioVoxService;

	/**
	 * Lets anonymous inner classes in subclasses reach the activity without writing the outer
	 * class name.
	 */
	protected Context context = this;
	protected Typeface bariolThin, bariolLight, bariolRegular, bariolBold;
	protected VUSettings settings;

	// Mantiene la conexion con el servicio BioVox
	protected ServiceConnection bioVoxServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast assumes a local binder returned by BioVoxService, which hands out the
			// service instance directly.
			BioVoxService.BioVoxServiceBinder binder = (BioVoxService.BioVoxServiceBinder) service;
			bioVoxService = binder.getService();

			// Without a service the activity cannot work, so it closes instead of running the hook
			// with a null reference.
			if (bioVoxService == null) {
				finish();
			} else {
				onBioVoxServicesConnected();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Android calls this only when the service connection is lost unexpectedly, not on
			// unbindService.
			bioVoxService = null;
		}
	};

	/**
	 * Llamado cada vez que se conecta el BioVoxService <b>De ésta forma nos
	 * aseguramos no trabajar con el service si nos lanzamos demasiado
	 * rapido</b>
	 */
	protected void onBioVoxServicesConnected() {
		// Subclasses override this hook to start work that needs the service; the default only
		// logs.
		Util.log("Servicio BioVox Levantado");
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which is why subclasses call super.onCreate first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Cargando Ajustes
		settings = new VUSettings(this);

		// Bariol Font
		bariolThin = Typeface.createFromAsset(getAssets(), "Bariol_Thin.otf");
		// Loaded from assets on every onCreate, so each activity instance holds its own typefaces.
		bariolBold = Typeface.createFromAsset(getAssets(), "Bariol_Bold.otf");
		bariolRegular = Typeface
				.createFromAsset(getAssets(), "Bariol_Regular.otf");
		bariolLight = Typeface.createFromAsset(getAssets(), "Bariol_Light.otf");

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Turning window animations off is repeated in onResume so returning to the activity does
		// not animate either.
		getWindow().setWindowAnimations(0); /* Sin animacion */
		Intent inIntent = new Intent(getApplicationContext(),
				BioVoxService.class);
		// BIND_AUTO_CREATE creates the service if it is not running; the connection arrives later
		// and asynchronously.
		bindService(inIntent, bioVoxServiceConnection, Context.BIND_AUTO_CREATE);
	}

	protected void onResume() {
		super.onResume();
		getWindow().setWindowAnimations(0); /* Sin animacion */
	}

	@Override
	protected void onStop() {
		super.onStop();
		// onStart always binds, so the binding is undone even if it has not connected yet.
		if (bioVoxServiceConnection != null) {
			unbindService(bioVoxServiceConnection);
			// Cleared here because unbinding does not trigger onServiceDisconnected, so the old
			// reference would otherwise remain.
			bioVoxService = null;
		}
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Later getIntent calls then return this newest intent instead of the one that first
		// started the activity.
		setIntent(intent);
	}

	/**
	 * Maps a percentage to one of six quality labels; for example 45 fails the first two tests and
	 * passes percentage < 50, giving index 2. NaN fails every comparison and falls through to
	 * "Error". The string array needs at least six entries.
	 */
	protected String voiceprintQualityTextFromPercentage(float percentage) {
		if (percentage < 30)
			return getResources().getStringArray(R.array.txt_quality_levels)[0];
		else if (percentage < 40)
			return getResources().getStringArray(R.array.txt_quality_levels)[1];
		else if (percentage < 50)
			return getResources().getStringArray(R.array.txt_quality_levels)[2];
		else if (percentage < 70)
			return getResources().getStringArray(R.array.txt_quality_levels)[3];
		else if (percentage < 90)
			return getResources().getStringArray(R.array.txt_quality_levels)[4];
		else if (percentage >= 90)
			return getResources().getStringArray(R.array.txt_quality_levels)[5];
		else
			return "Error";
	}

}
