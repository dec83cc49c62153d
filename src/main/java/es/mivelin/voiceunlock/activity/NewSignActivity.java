package es.mivelin.voiceunlock.activity;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.component.BaseScrollView;
import es.mivelin.voiceunlock.model.BioVoxResult;
import es.mivelin.voiceunlock.model.Constants;
import es.mivelin.voiceunlock.service.BioVoxService;
import es.mivelin.voiceunlock.util.Util;

/**
 *
 * @Usage Actividad en la que se graba la voz para crear o actualizar la firma
 * y se muestra el resultado de su procesamiento
 */
public class NewSignActivity extends BioVoxActivity {
    /** Solicitud colocar firma**/
    public final static int ACTIVITY_RESULT_SIGN = 2;

    //GUI
    protected BaseScrollView messageScroll;
    protected final Handler scrollHandler = new Handler();
    protected ViewGroup recorderView;
    protected ViewGroup resultsView;
    protected ViewPager viewPager;
    protected ImageView nextPageButton;
    protected ImageView prevPageButton;
    protected CreationPagerAdapter creationPagerAdapter;
    protected UpdatePagerAdapter updatePagerAdapter;
    protected TextView percentageText;

	protected TextView qualityLevel;
    protected TextView confirmationText;
    protected ImageView okButton;
    protected ImageView cancelButton;
    
    @Override
    protected void onBioVoxServicesConnected() {
    	 // showResults depends on bioVoxService. Refreshing once the service connects replaces the
    	 // waiting layout that was drawn without it.
    	 refresh();
    }
    
    /**
     * Prepara la vista y se registra para recibir el avance de la creacion de la firma
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Llamamos al padre
        super.onCreate(savedInstanceState);
        //Creamos la vista segun el layout dado
        tipo = TipoBioVox.CREACION;
        setContentView(R.layout.activity_new_sign);

        //Cabecera
        title = getString(R.string.txt_title_new_sign);
        action = getString(R.string.txt_record);
        recorderView = (ViewGroup)findViewById(R.id.div_recorder);
        resultsView = (ViewGroup)findViewById(R.id.div_resultados);
        nextPageButton = (ImageView)findViewById(R.id.btn_next);
        prevPageButton = (ImageView)findViewById(R.id.btn_prev);
        messageScroll = (BaseScrollView)findViewById(R.id.div_scroll_message);
        messageScroll.setOnScrollReachedListener(new BaseScrollView.OnScrollEndReachedListener() {
            @Override
            public void onScrollEndReached(BaseScrollView scrollView) {
                //Escondemos el boton de ir a la siguiente pagina
                nextPageButton.setVisibility(View.GONE);
            }
        });
        messageScroll.setOnScrollChangedListener(new BaseScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(BaseScrollView scrollView, int x, int y, int oldx, int oldy) {
                if(y == 0){
                    //Todavia estamos al comienzo de la pagina
                    prevPageButton.setVisibility(View.GONE);
                } else{
                    //Mmostramos el boton de retroeder
                    prevPageButton.setVisibility(View.VISIBLE);
                }

                //Al desplazarse se vuelve a mostrar el boton de adelantar si estaba oculto
                if(nextPageButton.getVisibility() == View.GONE){
                    nextPageButton.setVisibility(View.VISIBLE);
                }
            }
        });
        viewPager = (ViewPager)findViewById(R.id.div_recommendations_pager);
        creationPagerAdapter = new CreationPagerAdapter();
        updatePagerAdapter = new UpdatePagerAdapter();
        
        TextView titleText = (TextView) findViewById(R.id.txt_title);
        titleText.setTypeface(bariolRegular);

        percentageText = (TextView) findViewById(R.id.txt_quality_percentage);
        percentageText.setTypeface(bariolLight);
        qualityLevel = (TextView) findViewById(R.id.txt_quality_level);
        qualityLevel.setTypeface(bariolLight);
        confirmationText = (TextView) findViewById(R.id.txt_guardar);

        okButton = (ImageView) findViewById(R.id.btn_check);
        cancelButton = (ImageView) findViewById(R.id.btn_close);
        
        
        //Con dos cores o menos se usa un buffer de preprocesado menor
        if(Util.getNumberOfCores() <= 2){ 
       	 // Devices with two or fewer cores use a smaller preprocessing buffer of 80000. Otherwise
       	 // the size inherited from the parent class is kept.
       	 preprocessBufferSize = (int) Constants.N_BYTES_PREPROCESS_SLOW_CPU;
        }
        
        //Vamos a recibir actualizaciones sobre el avance de la conversion de voz a voice print
        IntentFilter progressFilter = new IntentFilter();
        progressFilter.addAction(BioVoxService.MSG_VOICEPRINT_PROGRESS);
        progressFilter.addAction(BioVoxService.MSG_VOICEPRINT_PROGRESS_END);
        // Registered in onCreate and unregistered in onDestroy, so progress broadcasts arrive for
        // the whole life of the activity, even while it is paused.
        registerReceiver(updateReceiver, progressFilter);
    }

    //Resetea la vista para pegarla al inicio de la pagina
    protected void resetScroll(){
        messageScroll.smoothScrollTo(0,0);
        prevPageButton.setVisibility(View.GONE);
        nextPageButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * Se refresca el estado en el que estamos y la vista correspondiente
     */
    protected void refresh(){
        //Segun el estado en el que estemos usaremos un adaptador u otro
        if(settings.isCreating() || settings.isCreated()){
            viewPager.setAdapter(creationPagerAdapter);
        } else{
            viewPager.setAdapter(updatePagerAdapter);
        }

        //Actualizamos el layout segun los posibles estados
        if(settings.isCreating() || settings.isUpdating()){
            showSpinner();
        } else if(settings.isCreated() || settings.isUpdated()){
            showResults();
        } else{
            showInit();
        }
    }

    public void close(View v) {
        finish();
   }

    /**
     * Se cancela el BroadcastReceiver
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try{
            // Failures while unregistering are only logged, so closing the activity never throws
            // from here.
            unregisterReceiver(updateReceiver);
        }
        catch(Exception e){
            Util.log(e.toString());
        }
    }

    /**
     * Mientras se esta grabando se entablece su nuevo estado
     */
    @Override
    protected void startRecording() {
        // The recording layout is shown before the parent starts recording.
        showRecording();
    	
    	super.startRecording();
    }
    
    
    /**
     * Crea la firma cuando se deja de grabar
     */
    @SuppressLint("InlinedApi")
    @Override
	protected void recordDidStop(boolean resolve, final boolean rellenarSilencios) {		
        // The text scroll goes back to the top before the parent handles the end of recording.
        resetScroll();
    	super.recordDidStop(resolve, rellenarSilencios);
    	
    	//Comprobamos que ha devuelto la operacion grabar
    	if(resolve){
            //Update layout acorde con el estado
    		showSpinner();

            //Muestras de audio preprocesadas con las que se crea la firma
            final short[] muestras = preprocessByteArrayOutputStream.size() >= 0
                    ? getAudioSamples(preprocessByteArrayOutputStream) : null;

            //Cuando termine la creacion de la firma mostraremos los resultados
    		 AsyncTask<Void, Void, BioVoxResult> tarea = new AsyncTask<Void, Void, BioVoxResult>(){
  				@Override
  				protected BioVoxResult doInBackground(Void ... params) {
  					BioVoxResult resultado;
  					if(bioVoxService != null){
  						//Firma
  						float[] firma = bioVoxService.calculateSignatureFromBuffer(muestras, Constants.RECORDER_SAMPLERATE);
                        resultado = new BioVoxResult(firma);
  					}
  					else{
  						resultado = new BioVoxResult(-1, 0);
  					}
  					return resultado;
  				}
  				
  				@Override
  				protected void onPostExecute(BioVoxResult result) {
  					super.onPostExecute(result);
  					
  					liberarBuffers();
                    
  					//Cuando se graba se obtiene un resultado
                    boolean graboBien = (int)result.result0 == 0;
  	                 if (graboBien
                              && bioVoxService != null
                              && (int)result.result1 == 1) {
                          showResults();
                  } else {
                         spinnerText.setText(getResources().getString(R.string.txt_problems_during_sign_creation_try_again));
                         progressBar.setVisibility( View.GONE );
                         cancelButton.setVisibility( View.VISIBLE );
                    }
  				}
         	};
           
            Util.log("Voy a crear");
            try{
         	    // On API 11 and later, plain execute() runs tasks one at a time. The thread pool
         	    // lets this long task run alongside others, such as the page-scroll tasks.
         	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
         	    {
         	        tarea.execute();
         	    }
         	    else
         	    {
         	        //A partir de API 11 se ejecuta en el pool de hilos
         	        tarea.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
         	    }
         	    
         	    Util.log("Ejecutando tarea asincrona para crear.");
            }
            catch(IllegalStateException e){
            	Util.log("Cancelo las tareas pendientes");
                tarea.cancel(true);
                
                spinnerText.setText(getResources().getString(R.string.txt_problems_during_sign_creation_try_again));
                progressBar.setVisibility( View.GONE );
                cancelButton.setVisibility( View.VISIBLE );
            }
        }
    }
	
    /**
     * Guarda la nueva firma
     */
    public void save(View v) {
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The result notification is cancelled both when saving and when discarding. showInit
        // cancels both, showSpinner the result one and showResults the progress one.
        mNotifyMgr.cancel( Constants.VU_RESULT_NOTIFICATION_ID );
    	
    	// With no service nothing is saved, but the activity still closes.
    	if( bioVoxService != null ) {
            bioVoxService.saveSignatures(true, this.maxSilVolume);
	   	 }

	   	 finish();
    }
    
    	/**
    	 * Descarta la nueva firma y restaura la anterior
    	 */
    	public void discard(View v) {
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNotifyMgr.cancel( Constants.VU_RESULT_NOTIFICATION_ID );
            
            // With no service the previous signature is not restored, but the activity still
            // closes.
            if( bioVoxService != null ) {
            	bioVoxService.restoreSignature();
            }
    		
    		finish();
    	}
    	
    	/**
    	 * Se adelanta una pagina del texto dentro del scroll
    	 */
    	public void nextPag(View view){
    		//Debemos de hacer que el scroll se desplaze despacio
    		runOnUiThread(
	 	    	    new Runnable() {
	 	    	        // First a 60 px nudge in the opposite direction, then a full page down 25
	 	    	        // ms later. The wait runs in the background so the UI thread is not
	 	    	        // blocked. An interrupted sleep is ignored and the page still moves.
	 	    	        public void run() {
	 	    	        	//Desplazamos 60 pixels
	 	 	    	        messageScroll.scrollBy(0, -Constants.scroll_step_offset);
	 	 	    	        
	 	 	    	        //en 25ms
	 	 	    	        AsyncTask<Void, Void, Void> tarea = new AsyncTask<Void, Void, Void>(){
	 							@Override
	 							protected Void doInBackground(Void... params) {
	 								try {
										Thread.sleep(25);
									} catch (InterruptedException e) {
										
									}
	 								return null;
	 							}
	 							
	 							@Override
	 							protected void onPostExecute(Void result) {
	 								//Avanzamos una pagina
	 								 messageScroll.pageScroll(View.FOCUS_DOWN);
	 							}
	 							
	 	    	        	};
	 	    	        	
	 	    	        	tarea.execute();
	 	    	        }
    	    	    });
    	}
    	
    	/**
    	 * Se retrocede una pagina del texto dentro del scroll
    	 */
    	public void prevPag(View view){
    		//Debemos de hacer que el scroll se desplaze despacio
    		runOnUiThread(
	 	    	    new Runnable() {
	 	    	        // Mirror of nextPag: a 60 px nudge downwards, then a full page up 25 ms
	 	    	        // later.
	 	    	        public void run() {
	 	    	        	
	 	    	        	//Desplazamos 60 pixels
	 	 	    	        messageScroll.scrollBy(0, Constants.scroll_step_offset);
	 	 	    	        
	 	 	    	        //en 25ms
	 	 	    	        AsyncTask<Void, Void, Void> tarea = new AsyncTask<Void, Void, Void>(){
	 							@Override
	 							protected Void doInBackground(Void... params) {
	 								try {
										Thread.sleep(25);
									} catch (InterruptedException e) {
										
									}
	 								return null;
	 							}
	 							
	 							@Override
	 							protected void onPostExecute(Void result) {
	 								//Retrocedemos una pagina
	 								messageScroll.pageScroll(View.FOCUS_UP);
	 							}
	 						};
	 							
	 	    	        	tarea.execute();
	 	    	        }
    	    	    });
    	}

    /**
     * Entablecemos el estado inicial del componente, el estado inicial de la grabación
     */
    protected void showInit(){
        //Cancelamos las notificaciones de las firmas
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(Constants.VU_PROGRESS_NOTIFICATION_ID);
        mNotifyMgr.cancel(Constants.VU_RESULT_NOTIFICATION_ID);

        instructionsText.setVisibility(View.VISIBLE);
        controlButton.setEnabled(true);
        recorderView.setVisibility(View.GONE);
        messageText.setEnabled(false);
        spinner.setVisibility(View.GONE);
        resultsView.setVisibility(View.GONE);
        confirmationText.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
    }

    /**
     * Cuando se muestra que se esta grabando el layout cambia
     */
    protected void showRecording(){
        resetScroll();

        recorderView.setVisibility(View.VISIBLE);
        controlButton.setEnabled(true);
        messageText.setEnabled(true);
        instructionsText.setVisibility(View.GONE);
        spinner.setVisibility(View.GONE);
        resultsView.setVisibility(View.GONE);
        confirmationText.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
    }

    /**
     * Mientras se realiza la operacion de la firma, cargando, se debe de mostrar el spinner
     */
    protected void showSpinner(){
        //Cancelamos las notificaciones de las grabaciones
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(Constants.VU_RESULT_NOTIFICATION_ID);

        spinner.setVisibility(View.VISIBLE);
        progressBar.setVisibility( View.VISIBLE );
        if(settings.isUpdating()){
            spinnerText.setText(getResources().getString(R.string.txt_updating_voiceprint_txt));
        } else{
            spinnerText.setText(getResources().getString(R.string.txt_creating_voiceprint_txt));
        }
        spinnerText.setVisibility(View.VISIBLE);
        instructionsText.setVisibility(View.GONE);
        recorderView.setVisibility(View.GONE);
        messageText.setEnabled(false);
        resultsView.setVisibility(View.GONE);
        confirmationText.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
    }

    /**
     * Entablecemos el layout cuando se muestran los resultados en la operacion de la firma
     */
    protected void showResults(){
        //Cancelamos las notificaciones de las grabaciones
        NotificationManager notifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notifyMgr.cancel(Constants.VU_PROGRESS_NOTIFICATION_ID);

        if(bioVoxService != null){
            //Cogemos la calidad con la que se genero la firma
            float calidad = bioVoxService.signatureQuality()*100;
            if(calidad >= 0 && bioVoxService.signExist()){
                percentageText.setText((int)calidad + "% - ");
                qualityLevel.setText(voiceprintQualityTextFromPercentage(calidad));

                //Miramos cual es la calidad de la firma anterior, si la hubiere
                TextView lastQualityTxt = (TextView) findViewById(R.id.txt_last_quality_text);
                float lastVQ = settings.lastVoiceprintQuality()*100;
                // A negative last quality means there is no earlier voiceprint, so the user is
                // asked to save instead of being asked to confirm an overwrite.
                if(lastVQ < 0){
                    lastQualityTxt.setVisibility(View.GONE);
                    confirmationText.setText( getResources().getString(R.string.txt_save_question) );
                }
                else{
                    lastQualityTxt.setTypeface(bariolLight);
                    lastQualityTxt.setVisibility(View.VISIBLE);
                    lastQualityTxt.setText(getResources().getString(R.string.txt_last_voiceprint_quality) + ": " +
                            (int)lastVQ + "%");
                    confirmationText.setText( getResources().getString(R.string.txt_confirm_override) );
                }

                progressBar.setVisibility( View.INVISIBLE );
                okButton.setVisibility( View.VISIBLE );
                cancelButton.setVisibility( View.VISIBLE );
            }
            else{
                //Si hay voiceprint anterior se carga, sino se descarta
                float lastVQ = settings.lastVoiceprintQuality();
                if(lastVQ >= 0){
                    bioVoxService.loadSignatures();
                }
                else{
                    settings.setUpdated(false);
                    settings.setCreated(false);
                }
                finish();
                return;
            }
        } else{
            // Without the service the results area stays blank with progress visible. refresh
            // fills it in once the service connects.
            percentageText.setText("");
            qualityLevel.setText("");
            confirmationText.setText( "" );

            progressBar.setVisibility( View.VISIBLE );
            okButton.setVisibility( View.GONE );
            cancelButton.setVisibility( View.GONE );
        }

        //Entablecer estados del layout
        recorderView.setVisibility(View.GONE);
        instructionsText.setVisibility(View.GONE);
        spinnerText.setVisibility( View.GONE );
        spinner.setVisibility( View.VISIBLE );
        resultsView.setVisibility( View.VISIBLE );
        confirmationText.setVisibility( View.VISIBLE );
    }
    	
    /**
     * Escucha el avance de la creacion de la firma
     */
    protected BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The filter registered in onCreate only lets these two actions through. Progress
            // redraws the current state, and the end broadcast closes the activity.
            if( action.equals( BioVoxService.MSG_VOICEPRINT_PROGRESS ) ) {
                refresh();
            }
            else if( action.equals( BioVoxService.MSG_VOICEPRINT_PROGRESS_END ) ) {
                finish();
            }
        }
    };

    /**
     * Inner class to create the view for every recommendation page
     */
    private class CreationPagerAdapter extends PagerAdapter {

        @Override
        public CharSequence getPageTitle(int pagePosition) {
            // The title includes the position counted from one. For example, the second of five
            // tips reads "(2/5)".
            return getResources().getString(R.string.txt_recommendation_title) + " (" + (pagePosition + 1) + "/" + getCount() + ")";
        }

        @Override
        public int getCount() {
            return getResources().getStringArray(R.array.array_recommendations).length;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as its key, so identity is enough here.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            String text =  getResources().getStringArray(R.array.array_recommendations)[position];
            LinearLayout view = new LinearLayout(NewSignActivity.this);
            view.setOrientation(LinearLayout.VERTICAL);
            view.setGravity(Gravity.CENTER);
            view.setBackgroundColor(getResources().getColor(R.color.general_background));
            int pad = getResources().getDimensionPixelSize(R.dimen.general_inner_margin);
            view.setPadding(pad, pad, pad, pad);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(params);

            //TextView
            TextView tv = new TextView(NewSignActivity.this);
            LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(txtParams);
            tv.setText(text);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.normal_text_size));
            tv.setTextColor(getResources().getColor(R.color.text_color));
            tv.setGravity(Gravity.CENTER);
            view.addView(tv);

            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast matches the LinearLayout built in instantiateItem.
            container.removeView((LinearLayout)object);
        }
    }

    /**
     * Inner class to create the view for every recommendation page for update
     */
    private class UpdatePagerAdapter extends PagerAdapter {

        @Override
        public CharSequence getPageTitle(int pagePosition) {
            return getResources().getString(R.string.txt_recommendation_title) + " (" + (pagePosition + 1) + "/" + getCount() + ")";
        }

        @Override
        public int getCount() {
            return getResources().getStringArray(R.array.array_update_recommendations).length;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as its key, so identity is enough here.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            String text =  getResources().getStringArray(R.array.array_update_recommendations)[position];
            LinearLayout view = new LinearLayout(NewSignActivity.this);
            view.setOrientation(LinearLayout.VERTICAL);
            view.setGravity(Gravity.CENTER);
            view.setBackgroundColor(getResources().getColor(R.color.general_background));
            int pad = getResources().getDimensionPixelSize(R.dimen.general_inner_margin);
            view.setPadding(pad, pad, pad, pad);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(params);

            //TextView
            TextView tv = new TextView(NewSignActivity.this);
            LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(txtParams);
            tv.setText(text);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.normal_text_size));
            tv.setTextColor(getResources().getColor(R.color.text_color));
            tv.setGravity(Gravity.CENTER);
            view.addView(tv);

            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((LinearLayout)object);
        }
    }
}
