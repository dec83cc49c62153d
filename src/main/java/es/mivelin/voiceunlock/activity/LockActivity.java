/*
 * Lock screen built on the recording screen. When a verification take ends, a background task
 * sends the preprocessed voice to bioVoxService.verifySpeaker. An accepted voice calls unlock,
 * which records the unlock and asks KeyguardService to lift the lock. A rejected voice counts
 * towards settings.nIntentos(), after which the fallback password field appears. KeyguardService
 * is bound only once the BioVox services are connected and is unbound in onStop, so every use
 * checks for null, and a FINISH_LOCK_ACTIVITY broadcast closes the screen from outside.
 */
package es.mivelin.voiceunlock.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.model.BioVoxResult;
import es.mivelin.voiceunlock.model.Constants;
import es.mivelin.voiceunlock.service.KeyguardService;
import es.mivelin.voiceunlock.util.Util;

/**
 * Pantalla de bloqueo: desbloquea con la voz del usuario o, tras los intentos fallidos
 * configurados o a petición del usuario, con la contraseña de respaldo.
 */
public class LockActivity extends BioVoxActivity {
	protected KeyguardService keyguardService;
	/**
	 * Rejected voice attempts on this screen instance; takes with too little audio do not count.
	 */
	protected int nRechazos = 0;
	protected View passwordView;
	protected EditText passwordInput;
	/**
	 * Shows the match score of the last rejection.
	 */
	protected TextView errorText;

	/**
	 * keyguardService stays null until the binder arrives, and becomes null again after a
	 * disconnection or onStop.
	 */
	protected ServiceConnection keyguardServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			keyguardService = ((KeyguardService.KeyguardServiceBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			keyguardService = null;
		}
	};

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	protected BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onBioVoxServicesConnected() {
		// The keyguard binding starts from here, after the BioVox services are connected.
		Intent i = new Intent(getApplicationContext(), KeyguardService.class);
		bindService(i, keyguardServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before any take, so grabar uses the N_SAMPLES_TO_VERIF limit.
		tipo = TipoBioVox.VERIFICACION;
		// Se muestra por encima del bloqueo del sistema
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		setContentView(R.layout.activity_lock);
		// Set after setContentView and before onPostCreate, which puts them on the title and the
		// button.
		title = getString(R.string.app_name);
		action = getString(R.string.btn_speak);
		passwordView = findViewById(R.id.div_to_password);
		passwordInput = (EditText) findViewById(R.id.edt_modal_pwd);
		errorText = (TextView) findViewById(R.id.txt_mensaje_error);

		// Registered before the early finish below, so onDestroy always has a receiver to
		// unregister.
		registerReceiver(finishReceiver, new IntentFilter(KeyguardService.FINISH_LOCK_ACTIVITY));

		// Al elegir la app como home por defecto, o sin bloqueo de VU, no hay nada que desbloquear
		if (getIntent().getBooleanExtra(KeyguardService.EXTRA_INSTALLING_APP, false) || !settings.deviceIsVULocked()) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each time the screen comes back it shows a fresh eight-digit prompt.
		messageText.setText(Util.getRandomText(8));
		messageText.setVisibility(View.VISIBLE);
		spinnerText.setText(getString(R.string.txt_unlocking));
		spinner.setVisibility(View.GONE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (keyguardService != null) {
			unbindService(keyguardServiceConnection);
			keyguardService = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(finishReceiver);
	}

	/**
	 * No se puede salir de la pantalla de bloqueo con Atrás.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void recordDidStop(boolean resolve, boolean second) {
		// The base call has already restored the button and, on cancel, dropped the buffers.
		super.recordDidStop(resolve, second);
		if (!resolve) {
			return;
		}
		spinner.setVisibility(View.VISIBLE);
		// The samples are copied out on the UI thread before the task starts, because
		// onPostExecute clears the stream.
		final short[] ss = getAudioSamples(preprocessByteArrayOutputStream);

		new AsyncTask<Void, Void, BioVoxResult>() {
			@Override
			protected BioVoxResult doInBackground(Void... params) {
				// -1 covers a take with no voice or too quiet a voice and skips the verifier; -2
				// means the service is not bound.
				if (EG == EstadosGrabacion.FIN_SIN_VOZ || lowVoice) {
					return new BioVoxResult(-1f, 0f);
				}
				if (bioVoxService == null) {
					return new BioVoxResult(-2f, 0f);
				}
				return new BioVoxResult(bioVoxService.verifySpeaker(ss, Constants.RECORDER_SAMPLERATE));
			}

			@Override
			protected void onPostExecute(BioVoxResult result) {
				// Buffers are cleared whatever the result, before the button lets a new take
				// start.
				liberarBuffers();
				spinner.setVisibility(View.GONE);
				controlButton.setEnabled(true);
				messageText.setText(Util.getRandomText(8));
				Util.log("Estado Grabación: " + EG + " Codigo de retorno: " + result.result0);
				// Negative codes mean the take could not be judged: the user is told why and can
				// speak again, and neither the rejection count nor the signature changes. -2 and
				// any unlisted code fall to the general problem message.
				if (result.result0 < 0) {
					// Poco audio: se avisa como en la prueba de la firma y se deja repetir
					int texto;
					switch ((int) result.result0) {
					case -1:
						texto = lowVoice ? R.string.txt_toast_low_level_to_verify : R.string.txt_toast_not_enought_audio_to_verify_vu;
						break;
					case -211:
					case -210:
						texto = R.string.txt_toast_not_enought_audio_to_verify_bv;
						break;
					default:
						texto = R.string.txt_toast_problems_during_sign_verification;
						break;
					}
					Toast.makeText(context, getResources().getString(texto), Toast.LENGTH_LONG).show();
					return;
				}
				// Only a code of exactly 1 is acceptance; any other non-negative code is a
				// rejection.
				boolean aceptada = (int) result.result0 == 1;
				if (aceptada) {
					unlock();
				} else {
					nRechazos++;
					// result1 is shown as a whole percentage, truncated: 0.734 gives 73%.
					errorText.setText(getResources().getString(R.string.txt_matching_score) + ": " + (int) (result.result1 * 100) + "%");
					errorText.setVisibility(View.VISIBLE);
					// With nIntentos set to 2, the password field appears on the second rejection
					// and stays open afterwards.
					if (nRechazos >= settings.nIntentos()) {
						showPassword(null);
					}
				}
				// La muestra alimenta la mejora continua
				if (bioVoxService != null) {
					// Called after both outcomes, with the decision as its argument.
					bioVoxService.updateSignature(aceptada);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Muestra la entrada de la contraseña de respaldo.
	 */
	public void showPassword(View v) {
		passwordView.setVisibility(View.VISIBLE);
	}

	public void checkPassword(View v) {
		// While the service is unbound, every password is refused with the same message.
		if (keyguardService != null && keyguardService.checkPassword(passwordInput.getText().toString())) {
			unlock();
		} else {
			Toast.makeText(context, getResources().getString(R.string.txt_toast_wrong_fallback_password), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The statistics are written even when the service is unbound, and the screen closes in either
	 * case.
	 */
	protected void unlock() {
		settings.updateUnlockDate();
		settings.addNUnlocks();
		if (keyguardService != null) {
			keyguardService.deactivateKeyguard();
			keyguardService.disableDefaultIfTemporary();
			keyguardService.unblockHome();
		}
		finish();
	}
}
