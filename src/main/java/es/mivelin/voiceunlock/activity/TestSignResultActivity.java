package es.mivelin.voiceunlock.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.model.Constants;
import es.mivelin.voiceunlock.service.BioVoxService;

public class TestSignResultActivity extends BaseActivity {
	protected float matchingScore = 0f;
	protected boolean accepted = false;
	CheckBox improveVoiceprint = null;
	protected Handler autolearnHandler = new Handler();

	/**
	 * Acciones a realizar en la creación de la activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_sign_result);

		TextView matchingScoreText = (TextView) findViewById(R.id.txt_matchingscore_text);
		matchingScoreText.setTypeface(bariolBold);
		TextView percentage = (TextView) findViewById(R.id.txt_matchingscore_percentage);
		percentage.setTypeface(bariolLight);

		// Obtengo el score de la verificación
		matchingScore = getIntent().getExtras().getFloat(Constants.EXTRA_MATCHING_SCORE);
		accepted = getIntent().getExtras().getBoolean(Constants.EXTRA_ACCEPTED);

		// Cargar el checkbox de mejora
		improveVoiceprint = (CheckBox) findViewById(R.id.chk_improveVoiceprint);

		// Rejected o accepted
		if (accepted) {
			ImageView acceptedResult = (ImageView) findViewById(R.id.img_accepted);
			acceptedResult.setVisibility(View.VISIBLE);
		} else {
			ImageView rejectedResult = (ImageView) findViewById(R.id.img_rejected);
			rejectedResult.setVisibility(View.VISIBLE);
		}
		// Pongo el valor del matching score
		percentage.setText((int) (matchingScore * 100) + "%");

		// Ver si entreno si autoaprendizaje no está activado
		if (!settings.autoLearnActivado()) {
			// Si no está activado el autoaprendizaje activar un listener en un
			// ViewGroup, cuando se pulse se indicara mediante un Toast que el
			// autoaprendizaje no está activado
			ViewGroup footView = (ViewGroup) findViewById(R.id.mask_foot);
			// The footer is only shown while auto-learning is off.
			footView.setVisibility(View.VISIBLE);

			footView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The setting is checked again at click time, so the toast is skipped if
					// auto-learning was turned on meanwhile.
					if (!settings.autoLearnActivado()) {
						Toast.makeText(context, getResources().getString(R.string.txt_first_activate_autolearn_option), Toast.LENGTH_LONG).show();
					}
				}
			});
			TextView text = (TextView) findViewById(R.id.txt_apply_voiceprint_improvement);
			text.setEnabled(false);
			improveVoiceprint.setEnabled(false);
		}

	}

	/**
	 * Cerrar la pantalla del resultado de la verificación de firma
	 * 
	 * @param v
	 *            Referencia del control pulsado
	 */
	public void close(View v) {
		// Actualizar la firma en segundo plano según el checkbox de mejora
		if (bioVoxService != null) {
			// The signature update runs off the UI thread, and the screen closes without waiting
			// for it.
			AsyncTask<BioVoxService, Void, Void> actualizacion = new AsyncTask<BioVoxService, Void, Void>() {
				@Override
				protected Void doInBackground(BioVoxService... bvs) {
					// A missing checkbox counts as unchecked.
					boolean update = (improveVoiceprint != null) && improveVoiceprint.isChecked();
					bvs[0].updateSignature(update);
					return null;
				}
			};
			actualizacion.execute(bioVoxService);
		}

		// The screen closes whether or not an update was started.
		this.finish();
	}
}
