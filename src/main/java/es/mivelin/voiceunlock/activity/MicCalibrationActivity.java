package es.mivelin.voiceunlock.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.model.BioVoxResult;
import es.mivelin.voiceunlock.util.Util;

/**
 *
 * @usage Pantalla que permite al usuario grabar una frase para comprobar el nivel de volumen con el que llega el mic.
 * Segun el resultado se guarda si hay que atenuar el nivel de grabacion.
 */
public class MicCalibrationActivity extends BioVoxActivity {
	
	/** Fraccion de la amplitud maxima a partir de la cual hay que atenuar**/
    private static final double MIN_NIVEL_VOLUMEN_A_ATENUAR = 0.03;

    /**
     * Crea la activity con el layout concreto
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Especificamos el tipo
        tipo = TipoBioVox.CALIBRACION;

        //Creamos desde el layout
        setContentView(R.layout.activity_biovox);

        //El layout esta compuesto de componentes, y asi modificamos sus parametros
        title = getString(R.string.txt_title_calibration);
        action = getString(R.string.txt_record);
    }

    /**
     * Prepara la vista al volver a la activity
     */
    @Override
	protected void onResume() {
		super.onResume();
        instructionsText.setText(getResources().getString(
                R.string.txt_instrucciones_test));
        instructionsText.setVisibility(View.VISIBLE);
        messageText.setVisibility(View.GONE);
        
        //Especificamos que debemos de atenuar el nivel
        settings.setAtenuarMic(true);

        //Indicamos que se esta calibrando
        spinnerText.setText(getString(R.string.txt_calibrating));
	}
    
    /**
     * Muestra el texto que se debe leer durante la calibracion
     */
    @Override
    protected void startRecording() {
    	super.startRecording();
    	
    	//Mostramos un texto aleatorio para leer
        instructionsText.setVisibility(View.GONE);
        messageText.setText(Util.getRandomText(8));
        messageText.setVisibility(View.VISIBLE);
    }
    
    
    /**
     * Permite cerrar la activity
     * @param v Layout boton presionado
     */
    public void close(View v){
    	finish();
    }

    /**
     * Calibra el mic viendo si el audio grabado llega a un nivel alto.
     * Basta con que alguna muestra supere el umbral de volumen.
     *
     * @return 1 si hay audio suficientemente alto. 0 si no
     */
    int calibrate(){
        short[] samples = getAudioSamples(fullStream);
        boolean calibrado = false;
        // With no samples the loop does not run and the result is 0, which still counts as a
        // successful calibration that needs no attenuation.
        for (int i = 0; i < samples.length; i++) {
            //El audio es lo suficientemente alto si alguno de los valores supera el umbral
            if (samples[i] >= MIN_NIVEL_VOLUMEN_A_ATENUAR * Short.MAX_VALUE) {
                calibrado = true;
                break;
            }
        }
        return calibrado ? 1 : 0;
    }
    
    
	/**
	 * Despues de realizar el audio hay que hacer el calibrado asincrono, si es necesario
	 */
	@Override
	protected void recordDidStop(boolean resolve, final boolean rellenarSilencios) {
    	super.recordDidStop(resolve, rellenarSilencios);
    	
    	instructionsText.setVisibility(View.VISIBLE);
        messageText.setVisibility(View.GONE);

        if (resolve) {
       	 spinner.setVisibility(View.VISIBLE);

       	 AsyncTask <Void, Void, BioVoxResult> tarea = new AsyncTask<Void, Void, BioVoxResult>(){
				@Override
				protected BioVoxResult doInBackground(Void ... params) {
					BioVoxResult resultado;
					if(bioVoxService != null){
						// calibrate yields 0 or 1. -1 marks a missing service, and onPostExecute
						// treats any value >= 0 as success.
						int calificacion = calibrate();
						resultado = new BioVoxResult(calificacion, 0);
					}
					else{
						resultado = new BioVoxResult(-1, 0);
					}
					return resultado;
				}
				
				@Override
				protected void onPostExecute(BioVoxResult result) {
					super.onPostExecute(result);
					
					// Buffers are released only here because calibrate reads fullStream on the
					// background thread. Releasing them earlier would leave it nothing to read.
					liberarBuffers();
					
					spinner.setVisibility(View.GONE);
                    controlButton.setEnabled(true);
	                //Cuando se graba se obtiene un resultado
	                boolean graboBien = (int)result.result0 >= 0;
	                if (graboBien && bioVoxService != null) {
	                    settings.setMicCalibrado(true);
	                    //Puede que debamos de atenuar o no el nivel de grabacion
	                    boolean hayQueAtenuar = (int) result.result0 == 1;
	                    settings.setAtenuarMic(hayQueAtenuar);
	                    // RESULT_OK is set only on success. On failure the caller gets the default
	                    // result, and the activity closes either way.
	                    setResult(Activity.RESULT_OK, null);
	                } else {
	               	 Toast.makeText(context, getResources().getString(R.string.txt_toast_problems_during_mic_calibration), Toast.LENGTH_LONG).show();
	                }
	                
	                finish();
				}
       		};
       		
       		tarea.execute();
       	 
        }    	
    }
}
