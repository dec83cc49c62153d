/*
 * Runs a voice verification test on the shared BioVox recording screen, set to verification mode.
 * Each time the screen resumes, it shows a random text prompt and starts recording. When the base
 * class reports a stop that the user asked for, the bound service scores the captured samples on a
 * background AsyncTask. onPostExecute then either shows a toast for a negative code and closes, or
 * sends the score and acceptance flag to TestSignResultActivity.
 */
package es.mivelin.voiceunlock.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.model.BioVoxResult;
import es.mivelin.voiceunlock.model.Constants;
import es.mivelin.voiceunlock.util.Util;

public class TestSignActivity extends BioVoxActivity {
	/**
	 * Acciones realizadas al crear la activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Establezco el tipo
		tipo = TipoBioVox.VERIFICACION;
		// Elegir el layout a cargar en la actividad
		this.setContentView(R.layout.activity_biovox);
		this.title = getString(R.string.txt_title_test);
		this.action = getString(R.string.txt_record);
	}

	/**
	 * Acciones realizadas al reanudar la activity
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume, so returning to the screen shows a new prompt and starts a
		// new recording.
		messageText.setText(Util.getRandomText(8));
		messageText.setVisibility(View.VISIBLE);
		spinnerText.setText(getString(R.string.txt_unlocking));
		spinner.setVisibility(View.GONE);
		startRecording();
	}

	/**
	 * Cerrar la pantalla de verificación de la huella
	 * 
	 * @param v
	 *            Referencia del control pulsado
	 */
	public void close(View v) {
		finish();
	}

	/**
	 * Verificación de la firma
	 */
	@Override
	protected void recordDidStop(boolean userAsked, boolean recorderIsLocked) {
		// The base class handles the stop first, and verification only follows when the user ended
		// the recording.
		super.recordDidStop(userAsked, recorderIsLocked);

		// Se acudió expresamente a grabar
		if (userAsked) {
			// Ver spinner
			spinner.setVisibility(View.VISIBLE);

			// Obtener samples
			final short[] ss = preprocessByteArrayOutputStream.size() >= 0 ? getAudioSamples(preprocessByteArrayOutputStream)
					: null;

			// Tarea asíncrona para verificar la huella
			AsyncTask<Void, Void, BioVoxResult> tarea = new AsyncTask<Void, Void, BioVoxResult>() {
				/**
				 * Acciones realizadas en segundo plano para verificación de la
				 * huella
				 */
				@Override
				protected BioVoxResult doInBackground(Void... params) {
					BioVoxResult resultado;
					// Hay muy poco audio
					if (EG == EstadosGrabacion.FIN_SIN_VOZ || lowVoice) {
						// -1 means the audio had no speech or was too quiet, and onPostExecute
						// tells these two cases apart by lowVoice.
						return new BioVoxResult(-1f, 0f);
					}
					if (bioVoxService == null) {
						// -2 means no service is bound, and it falls into the default toast branch
						// below.
						resultado = new BioVoxResult(-2f, 0f);
					} else {
						// Verificar hablante
						float[] matchingResult = bioVoxService.verifySpeaker(ss, Constants.RECORDER_SAMPLERATE);
						// result0 carries the code or decision and result1 the score, as
						// onPostExecute reads them.
						resultado = new BioVoxResult(matchingResult);
					}
					return resultado;
				}

				@Override
				protected void onPostExecute(BioVoxResult result) {
					super.onPostExecute(result);
					// This runs on the UI thread and restores the controls on both the error path
					// and the success path.
					liberarBuffers();
					spinner.setVisibility(View.GONE);
					controlButton.setEnabled(true);

					Util.log("Estado Grabación: " + EG + " Codigo de retorno: " + result.result0);
					// A negative result0 is an error code, and casting it to int picks the case,
					// so -210f becomes -210.
					if (result.result0 < 0) {
						switch ((int) result.result0) {
						case -1:
							if (lowVoice) {
								Toast.makeText(context, getResources().getString(R.string.txt_toast_low_level_to_verify), Toast.LENGTH_LONG)
										.show();
								if (bioVoxService != null)
									bioVoxService.verifySpeaker(ss, Constants.RECORDER_SAMPLERATE);
							} else {
								Toast.makeText(context, getResources().getString(R.string.txt_toast_not_enought_audio_to_verify_vu), Toast.LENGTH_LONG)
										.show();
							}

							break;
						case -211:
						case -210:
							Toast.makeText(context, getResources().getString(R.string.txt_toast_not_enought_audio_to_verify_bv), Toast.LENGTH_LONG)
									.show();
							break;
						default:
							Toast.makeText(context, getResources().getString(R.string.txt_toast_problems_during_sign_verification), Toast.LENGTH_LONG)
									.show();
							break;
						}
						// Every error branch closes the screen after its toast.
						finish();
					} else {
						if (bioVoxService != null) {
							messageText.setVisibility(View.GONE);
							// Ir a la pantalla de resultado de la verificación
							Intent intent = new Intent(context, TestSignResultActivity.class);
							// The result screen shows this score as a percentage, so 0.87 is
							// displayed as 87%.
							intent.putExtra(Constants.EXTRA_MATCHING_SCORE, result.result1);
							// Only a code of exactly 1 counts as accepted, and 0 or any other
							// non-negative value is sent as rejected.
							intent.putExtra(Constants.EXTRA_ACCEPTED, (int) result.result0 == 1);
							context.startActivity(intent);

							finish();
						}
					}
				}
			};

			Util.log("Voy a verificar");
			try {
				// Ejecución de la tarea asíncrona para verificar la huella
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					tarea.execute();
				} else {
					// From Honeycomb on, execute runs tasks one at a time, so the thread pool lets
					// this task avoid waiting behind other AsyncTasks.
					tarea.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				Util.log("Ejecutando tarea asincrona para verificar.");
			} catch (IllegalStateException e) {
				Util.log("Cancelo las tareas pendientes");
				tarea.cancel(true);
				liberarBuffers();
				spinner.setVisibility(View.GONE);
				controlButton.setEnabled(true);
				if (bioVoxService != null) {
					bioVoxService.updateSignature(false);
				}
				Toast.makeText(context, getResources().getString(R.string.txt_toast_problems_during_sign_verification), Toast.LENGTH_LONG).show();
				finish();
			}

		}
	}

}
