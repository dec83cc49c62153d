/*
 * Runs an Android service around the native BioVoxWrapper engine to create a voiceprint from
 * recorded samples, verify speakers and improve the voiceprint over time from accepted samples.
 * Four VUSettings flags hold the state shared by the service's threads: creating and updating mark
 * a calculation in progress, and created and updated mark a new voiceprint that has not yet been
 * confirmed. A calculation starts a progress notification thread that runs while creating or
 * updating is set. When the calculation succeeds, a result notification offers Save and Discard,
 * whose intents come back through onStartCommand to saveSignatures or restoreSignature. On disk, a
 * working signature file is kept apart from consolidated copies, and the "effective" feature
 * directory is kept apart from the "consolidated" one, so that a discarded result can be rolled
 * back.
 */
package es.mivelin.voiceunlock.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.activity.NewSignActivity;
import es.mivelin.voiceunlock.jni.BioVoxWrapper;
import es.mivelin.voiceunlock.model.Constants;
import es.mivelin.voiceunlock.model.VUSettings;
import es.mivelin.voiceunlock.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.Date;

/**
 * Clients can bind and call methods directly through BioVoxServiceBinder.getService, while the
 * notification buttons reach the service through startService intents handled in onStartCommand.
 */
public class BioVoxService extends Service {

	/**
	 * Returned for every bind, so any bound client gets the same service instance.
	 */
	private final IBinder binder = new BioVoxServiceBinder();
	/**
	 * Assigned in onCreate; the receiver and every method below read it, so they rely on onCreate
	 * having run first.
	 */
	VUSettings settings;

	/**
	 * Lets the anonymous Runnable and receiver refer to the service, since inside them "this"
	 * means the inner object.
	 */
	protected Context context = this;

	/**
	 * Registered only after createBioVox succeeds; it turns the byte count of accumulated samples
	 * into a percentage of N_BYTES_INCR_MEJORA_CONTINUA and shows a toast when that percentage
	 * crosses a threshold.
	 */
	protected BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(final Context context, Intent intent) {
			if(intent.getAction().equals(MSG_TO_UPDATE_SIGN)){
				
				// Bytes still missing before the next improvement run. This goes negative once the
				// accumulated size passes the constant.
				long falta = Constants.N_BYTES_INCR_MEJORA_CONTINUA - settings.getVoiceprintUpdatesSize();
				// The product 100L * falta is a long, and dividing it by a float gives a float.
				// For example, with a constant of 1000 and 300 bytes accumulated, falta is 700 and
				// llevo is 100 - 70 = 30. With 1200 bytes, falta is -200 and llevo is 120.
				long llevo = (long)(100f - 100L * falta / (float) Constants.N_BYTES_INCR_MEJORA_CONTINUA);
				if(llevo<100){
					Util.log("Hay "+settings.getVoiceprintUpdatesSize()+" Bytes para mejora continua.");
					// Progress stored by the previous broadcast, so each toast appears only when a
					// threshold is newly crossed. The else-if chain shows only the lowest newly
					// crossed threshold: with antes 10 and llevo 60, the 25% toast is shown.
					final long antes = settings.lastUpdateProgress();
					if(llevo >= 25L && antes<25L){
						Toast.makeText(context, getResources().getString(R.string.txt_voiceprint_update_progress)+ " 25%.", Toast.LENGTH_SHORT).show();
					}else if (llevo >=50L && antes<50){
						Toast.makeText(context, getResources().getString(R.string.txt_voiceprint_update_progress)+ " 50%.", Toast.LENGTH_SHORT).show();							
					}else if (llevo >=75L && antes<75){
						Toast.makeText(context, getResources().getString(R.string.txt_voiceprint_update_progress)+ " 75%.", Toast.LENGTH_SHORT).show();						
					}else if (llevo >=90L && antes<90){
						Toast.makeText(context, getResources().getString(R.string.txt_voiceprint_update_progress)+ " 90%.", Toast.LENGTH_SHORT).show();							
					}			
				}else{
					// Reached whenever llevo is 100 or more, so every broadcast at that point
					// repeats the ready toast.
					Util.log("Mejora contínua lista para aplicar.");	
					Toast.makeText(context, getResources().getString(R.string.txt_ready_to_update), Toast.LENGTH_SHORT).show();							
				}
				// Stored so the next broadcast compares against this value.
				settings.setLastUpdateProgress(llevo);
			}
		}
	};


	public class BioVoxServiceBinder extends Binder {
		public BioVoxService getService() {
			return BioVoxService.this;
		}
	}

	/**
	 * The two progress actions are broadcast to listeners outside this service. TO_UPDATE_SIGN is
	 * caught by this service's own receiver, and the confirm and discard actions come back from
	 * the result notification's buttons.
	 */
	public static final String MSG_TO_UPDATE_SIGN = "TO_UPDATE_SIGN";
	public static final String MSG_VOICEPRINT_PROGRESS = "VOICEPRINT_PROGRESS";
	public static final String MSG_VOICEPRINT_PROGRESS_END = "VOICEPRINT_PROGRESS_END";
	public static final String MSG_CONFIRM_SIGNATURE = "CONFIRM_SIGNATURE";
	public static final String MSG_DISCARD_SIGNATURE = "DISCARD_SIGNATURE";

	@Override
	public IBinder onBind(Intent intent) {
		Util.log("BioVoxService::onBind");
		return binder;
	}
	
	/**
	 * Both actions first remove the result notification, then confirm or roll back the pending
	 * voiceprint, and then broadcast the end of progress. START_STICKY asks the system to restart
	 * the service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart gives a null intent, which is ignored like any other action.
		String action = intent != null ? intent.getAction() : null;
		if(MSG_CONFIRM_SIGNATURE.equals(action)){
			NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mNotifyMgr.cancel(Constants.VU_RESULT_NOTIFICATION_ID);
			// Passing true consolidates both a created voiceprint and an updated one. The silence
			// volume 0 is stored only when a created voiceprint is saved.
			this.saveSignatures(true, 0);
			sendBroadcast(new Intent(MSG_VOICEPRINT_PROGRESS_END));
		}else if(MSG_DISCARD_SIGNATURE.equals(action)){
			NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mNotifyMgr.cancel(Constants.VU_RESULT_NOTIFICATION_ID);
			this.restoreSignature();
			sendBroadcast(new Intent(MSG_VOICEPRINT_PROGRESS_END));
		}
		return START_STICKY;
	}
	
	/**
	 * Callers must set creating or updating before calling. Otherwise the loop ends at once and
	 * the notification is cancelled straight away. The content text is chosen once, from
	 * isCreating, when the thread starts.
	 */
	protected void showProgressNotification(){
        new Thread(
                new Runnable() {
                    public void run() {
                        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, NewSignActivity.class), 0);
                        NotificationCompat.Builder  mBuilder = new NotificationCompat.Builder(context)
                        							.setTicker(getResources().getString(R.string.app_name))
        				        					.setContentTitle(getResources().getString(R.string.app_name))
        										    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_progress))
        											.setAutoCancel(false)
        											.setOngoing(true)
        											.setContentIntent(contentIntent);
                        if(settings.isCreating()){
        					mBuilder.setContentText(getResources().getString(R.string.txt_creating_voiceprint));
                        }else{
        					mBuilder.setContentText(getResources().getString(R.string.txt_updating_voiceprint));
                        }

                        int progreso = 0;
                        int indice = 1;
                        // Redraws about every 100 ms until the calculation clears both flags;
                        // clearing them is what ends this thread.
                        while(settings.isCreating()||settings.isUpdating()){
                            // progreso runs from 0 up to MaxNotificationProgress inclusive and
                            // then wraps to 0. For example, with a maximum of 10 it takes 11 steps
                            // per cycle.
                            if(progreso>Constants.MaxNotificationProgress){
                                progreso=0;
                            }
                            // indice cycles from 1 to MaxNotificationIconStates and is passed as
                            // the level of the small icon drawable, which animates the icon.
                            if(indice>Constants.MaxNotificationIconStates){
                                indice=1;
                            }
                            mBuilder.setSmallIcon(R.drawable.notification_icon_states,indice)
                                    .setProgress(Constants.MaxNotificationProgress, progreso, false);
                            mNotifyMgr.notify(Constants.VU_PROGRESS_NOTIFICATION_ID, mBuilder.build());
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) { }
                            progreso++;
                            indice++;
                        }
                        // Cancelled only after the flags clear, so the ongoing notification does
                        // not outlive the calculation.
                        mNotifyMgr.cancel(Constants.VU_PROGRESS_NOTIFICATION_ID);
                    }
                }
        ).start();
	}
	
	/**
	 * Builds the same base notification as the progress one, then swaps the icons, clears the
	 * progress bar and adds Save and Discard buttons that start this service again.
	 */
	protected void showResultsNotification(){
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, NewSignActivity.class), 0);
        NotificationCompat.Builder  mBuilder = new NotificationCompat.Builder(context)
														.setTicker(getResources().getString(R.string.app_name))
								                       	.setContentTitle(getResources().getString(R.string.app_name))
													    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_progress))
														.setAutoCancel(false)
														.setOngoing(true)
														.setContentIntent(contentIntent);	
        Intent saveIntent = new Intent(context, BioVoxService.class)
			                .setAction(MSG_CONFIRM_SIGNATURE);
        // Both PendingIntents use request code 0, but their intents carry different actions, so
        // the system keeps them as two separate PendingIntents.
        PendingIntent pendingIntentSave = PendingIntent.getService(context, 0, saveIntent, 0);
        Intent discardIntent = new Intent(context, BioVoxService.class)
                				.setAction(MSG_DISCARD_SIGNATURE);
        PendingIntent pendingIntentDiscard = PendingIntent.getService(context, 0, discardIntent, 0);
        mBuilder.setSmallIcon(R.drawable.grafic_white)
        		.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_created))
        		.setProgress(0, 0, false)
				.addAction(R.drawable.small_icon_check, getResources().getString(R.string.txt_save), pendingIntentSave)
				.addAction(R.drawable.small_icon_close, getResources().getString(R.string.txt_discard), pendingIntentDiscard);
                
		// Quality is a fraction that the cast truncates to a whole percent; for example, 0.873
		// becomes 87.
		int currentQ = (int)(100f*signatureQuality());
		String qText;
		// created is set by a new voiceprint and updated by an improvement run, and this picks the
		// matching text.
		if(settings.isCreated()){
			qText = getResources().getString(R.string.txt_voiceprint_created) + " " + getResources().getString(R.string.txt_quality) + " " +  currentQ + "%";
		}else{
			qText = getResources().getString(R.string.txt_voiceprint_updated) + " " + getResources().getString(R.string.txt_quality) + " " +  currentQ + "%";
		}
		mBuilder.setContentText(qText);
		// deleteSignature stores -1, which becomes -100 here, so the previous-quality subtext is
		// left out when there was no earlier voiceprint.
		int lastQ = (int)(100f*settings.lastVoiceprintQuality());
		if(lastQ >= 0){
			mBuilder.setSubText(getResources().getString(R.string.txt_last_voiceprint_quality) +  ": " + lastQ + "%");
		}
        mNotifyMgr.notify(Constants.VU_RESULT_NOTIFICATION_ID, mBuilder.build());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Util.log("BioVoxService::onCreate");
		// Must come before createBioVox, which reads and resets these settings.
		settings = new VUSettings(this);
		
		// Initialize Thread exception handler; it hands on to the one before it (crash reports, then
		// the system's), which ends the process.
		final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Logs uncaught exceptions from any thread, then passes them to the handler that was
		// installed before it.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				Util.log("Excepcion no controlada: " + ex.toString());
				if (previousHandler != null)
					previousHandler.uncaughtException(thread, ex);
			}
		});
		// If the engine fails to start, the receiver is never registered and the service stops
		// itself.
		if(createBioVox()){
			// Acciones tras la creacion correcta
			IntentFilter intentFilter = new IntentFilter();
		    intentFilter.addAction(MSG_TO_UPDATE_SIGN);
		    registerReceiver(receiver, intentFilter);
		}else{
			stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The engine is destroyed only when no calculation is running and no result is waiting;
		// otherwise the native state is left in place.
		if(!settings.isUpdating() && !settings.isCreating() && !settings.isUpdated() && !settings.isCreated()){
			destroyBioVox();
			// unregisterReceiver throws when the receiver was never registered, which happens when
			// createBioVox failed.
			try{
				unregisterReceiver(receiver);
			}catch(Exception e){}
		}
	}

	/**
	 * A create code of 0 fails with a toast. A code of 1 also needs initLicense to return 1, and
	 * then applies the saved security level and resets the four flags. Any other nonzero code
	 * counts as success without either step.
	 */
	protected boolean createBioVox(){
		boolean initialized = false;
		int createCode = BioVoxWrapper.createBioVox(getApplicationContext());
		if(createCode == 0){
			Toast.makeText(this, getResources().getString(R.string.txt_toast_problems_during_biovox_init), Toast.LENGTH_SHORT).show();
		}else{
			if(createCode==1){
				if(BioVoxWrapper.initLicense(this)==1){
					// Establezco el nivel de seguridad guardado en los ajustes
					this.changeSecurityLevel(settings.securityLevel());
					// Si no hay plantillas entonces la fecha de creación es cero
					if(this.numOfSignatures()==0){
						// With no signatures loaded, a creation date of 0 records that no
						// voiceprint exists.
						settings.setSignCreationDate(0);
					}
				}else{
					Toast.makeText(this, getResources().getString(R.string.txt_toast_problems_during_biovox_init), Toast.LENGTH_SHORT).show();
					return initialized;
				}
				// Inicializo el estado de las plantillas a su valor inicial
				settings.setCreated(false);
				settings.setCreating(false);
				settings.setUpdated(false);
				settings.setUpdating(false);
			}
			initialized = true;
		}
		return initialized;
	}

	/**
	 * True only when the native engine reports at least one loaded signature.
	 */
	public boolean signExist(){
		if(numOfSignatures()>0){
			// Ya existe una firma de voz
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Runs the native calculation on the caller's thread, while the progress notification animates
	 * on its own thread. creating is set before the notification starts so its loop runs, and
	 * clearing it afterwards ends that loop. A first element of 0 in the result means success.
	 * Success leaves created set until Save or Discard. Failure reloads the saved signatures from
	 * file, which also clears created and updated. The raw result array is returned unchanged.
	 */
	public float[] calculateSignatureFromBuffer(short[] samples, int samplingFrequency){
		settings.setCreating(true);
		sendBroadcast(new Intent(MSG_VOICEPRINT_PROGRESS));
		showProgressNotification();
		float[] resCalc = BioVoxWrapper.calculateSignatureFromBuffer(samples, samplingFrequency, BioVoxWrapper.numOfSignatures());
		boolean success = (int)resCalc[0]==0;
		settings.setCreating(false);
		if(success){
			settings.setCreated(true);
			sendBroadcast(new Intent(MSG_VOICEPRINT_PROGRESS));
			showResultsNotification();
		}else{
			this.loadSignatures();
		}
		return resCalc;
	}

	/**
	 * Checks the samples against the currently loaded signatures, identified by their count, and
	 * returns the native result array unchanged.
	 */
	public float[] verifySpeaker(short[] samples, int samplingFrequency){
		return BioVoxWrapper.verifySpeaker(samples, samplingFrequency, BioVoxWrapper.numOfSignatures());
	}

	public void cleanPreprocess(){
		BioVoxWrapper.cleanPreprocess();
	}

	/**
	 * Does nothing when the source is missing, so callers cannot tell a skipped copy from a done
	 * one. FileOutputStream truncates an existing destination, and both channels are closed in
	 * finally even when the transfer throws.
	 */
	public static void copyFile(File sourceFile, File destFile) throws IOException {
		if (sourceFile.exists()) {
			FileChannel source = null;
			FileChannel destination = null;
			try {
				source = new FileInputStream(sourceFile).getChannel();
				destination = new FileOutputStream(destFile).getChannel();
				destination.transferFrom(source, 0, source.size());
			} finally {
				if (source != null) {
					source.close();
				}
				if (destination != null) {
					destination.close();
				}
			}
		}
	}
	
	public int preprocess(short[] samples, int samplingFrequency){
		return BioVoxWrapper.preprocess(samples, samplingFrequency);
	}
	
	protected String getSignaturesFilePath(){
		return BioVoxWrapper.signaturesFilePath;
	}
	
	/**
	 * Asks the engine for the quality of the current signatures as a fraction, which callers scale
	 * to a percent.
	 */
	public float signatureQuality(){
		return BioVoxWrapper.signatureQuality(BioVoxWrapper.numOfSignatures());
	}

	/**
	 * Writes the engine's signatures to the working file first, and a negative code from that
	 * write clears the pending flags and returns -3. A created voiceprint is always consolidated,
	 * and its copy errors return -1. An updated one is consolidated only when consolidar is true,
	 * and its errors return -2. A full success returns 0.
	 */
	public int saveSignatures(boolean consolidar, float maxSilVolume){
		int result = 0;
		int savingCode = BioVoxWrapper.saveSignatures(this.getSignaturesFilePath());

		if(savingCode >= 0){
			String forPath = getFilesDir() + File.separator + Constants.VOICEUNLOCK_FOLDER + File.separator;
			File fSignFeatsFileName = new File(forPath+Constants.signFeatsFileName);
			File fConsSignFeatsFileName = new File(forPath+Constants.consSignFeatsFileName);
			
			File fSignFileName = new File(BioVoxWrapper.signaturesFilePath);
			File fConsSignFileName = new File(forPath+Constants.consSignFileName);
			// A new voiceprint makes all earlier improvement samples obsolete, so both feature
			// directories are emptied and the size counters are reset.
			if(settings.isCreated()){
				settings.setCreated(false);
				File fTempSignFeatsFileName = new File(forPath+Constants.tempSignFeatsFileName);
				// Se copian la firma y sus características a los ficheros consolidados
				try {
					// The working signature is copied to the consolidated one, and the temporary
					// features become both the working and the consolidated feature files.
					this.copyFile(fSignFileName, fConsSignFileName);
					this.copyFile(fTempSignFeatsFileName, fSignFeatsFileName);
					this.copyFile(fTempSignFeatsFileName, fConsSignFeatsFileName);	
					settings.setMaxSilenceVolume(maxSilVolume);
				} catch (IOException e) {
					return -1;
				}
				fTempSignFeatsFileName.deleteOnExit();

				// Elimino las mejoras continuas previas
				this.eliminarMejora();
				// reseteo el tamaño de las mejoras continuas, no reseteo la lista de updates
				settings.resetVoiceprintUpdatesSize();
				settings.resetTotalVoiceprintUpdatesSize(0);
				settings.setVoiceprintHasBeenUpdated(false);				
			}else if(settings.isUpdated()){
				try {
					// The current update list becomes the effective list even when consolidar is
					// false. updateSignature calls this with false, so the file is written but
					// stays unconfirmed, and updated stays set until Save or Discard.
					settings.setEffectiveVoiceprintUpdate(settings.voiceprintUpdatesList());
					if(consolidar){
						settings.setUpdated(false);
						settings.setVoiceprintHasBeenUpdated(true);						
						this.copyFile(fSignFileName, fConsSignFileName);
						this.consolidarMejora();						
					}
				} catch (IOException e) {
					return -2;
				}
			}
			
			// Date and quality are recorded only for a confirmed voiceprint; the quality becomes
			// the "last quality" in later result notifications.
			if(consolidar){
				settings.setSignCreationDate(new Date().getTime());
				settings.setLastVoiceprintQuality(this.signatureQuality());
			}
		}else{
			settings.setCreated(false);
			settings.setUpdated(false);
			result = -3;
		}
		return result;
	}
	
	// Funcion que restaura la firma usada en caso de descartar una creacion/actualizacion de firma
	public void restoreSignature(){
		// When a consolidated signature exists, its signature and features are copied back over
		// the working files and the effective samples are restored. Without one there is no
		// confirmed voiceprint, so everything is deleted. The engine then reloads from the working
		// file.
		String forPath = getFilesDir() + File.separator + Constants.VOICEUNLOCK_FOLDER + File.separator;
		File fSignFeatsFileName = new File(forPath+Constants.signFeatsFileName);
		File fConsSignFeatsFileName = new File(forPath+Constants.consSignFeatsFileName);

		File fSignFileName = new File(BioVoxWrapper.signaturesFilePath);
		File fConsSignFileName = new File(forPath + Constants.consSignFileName);
		if(fConsSignFileName.exists()){
			try {
				this.copyFile(fConsSignFileName, fSignFileName);
				this.copyFile(fConsSignFeatsFileName, fSignFeatsFileName);
			} catch (IOException e) {}

			this.restaurarMejora();
		}else{
			this.deleteSignature();
		}
		// recargo las plantillas
		this.loadSignatures();

		settings.setCreated(false);
		settings.setUpdated(false);
	}
 
	/**
	 * Clears created and updated before loading, so any unconfirmed result is dropped.
	 */
	public int loadSignatures(){
		settings.setCreated(false);
		settings.setUpdated(false);
		return BioVoxWrapper.loadSignatures(this.getSignaturesFilePath());
	}
	
	public int numOfSignatures(){
		return BioVoxWrapper.numOfSignatures();
	}
	
	/**
	 * Removes the native signatures, the feature files and the consolidated signature, then
	 * empties both sample directories. A creation date of 0 and a quality of -1 mark that no
	 * voiceprint exists.
	 */
	public void deleteSignature(){
		BioVoxWrapper.deleteSignature(BioVoxWrapper.numOfSignatures());
		String forPath = getFilesDir() + File.separator + Constants.VOICEUNLOCK_FOLDER + File.separator;
		File fSignFeatsFileName = new File(forPath+Constants.signFeatsFileName);
		File fConsSignFeatsFileName = new File(forPath+Constants.consSignFeatsFileName);
		File fConsSignFileName = new File(forPath + Constants.consSignFileName);
		if(fSignFeatsFileName.exists()){
			fSignFeatsFileName.delete();
		}
		if(fConsSignFeatsFileName.exists()){
			fConsSignFeatsFileName.delete();
		}
		if(fConsSignFileName.exists()){
			fConsSignFileName.delete();
		}
		// Eliminar mejoras continuas y datos sobre ellas
		this.eliminarMejora();
		// Actualizo la fecha de creacion de la firma
		settings.setSignCreationDate(0);
		settings.setLastVoiceprintQuality(-1);
	}
	
	/**
	 * Replaces the consolidated sample directory with the files named in the effective list. The
	 * directory is created if needed, but mkdir makes only the last path level, and a null list
	 * leaves it empty.
	 */
	public void consolidarMejora(){
		String forPath = getFilesDir() + File.separator + Constants.VOICEUNLOCK_FOLDER + File.separator;
		String forEffective = forPath + Constants.effectiveFeatsDir;
		String forConsolidated = forPath + Constants.consolidatedFeatsDir;		
		String forEffectivePath = forEffective + File.separator;
		String forConsolidatedPath = forConsolidated + File.separator;

		File fich = new File(forConsolidated);
		if(!fich.exists()){
			fich.mkdir();
		}else{
			if (fich.isDirectory()){
				String[] children = fich.list();
				for (int i = 0; i < children.length; i++){
					(new File(fich, children[i])).delete();
				}
			}
		}
			if(settings.effectiveVoiceprintUpdatesList() == null)
				return;
			settings.setConsolidatedVoiceprintUpdate(settings.effectiveVoiceprintUpdatesList());
			// The list is comma separated, so "a.feat,b.feat" names two files. Missing files are
			// skipped because copyFile ignores an absent source.
			String[] listaEfectiva = settings.effectiveVoiceprintUpdatesList().split(",");
			for (int i=0;i<listaEfectiva.length;i++){
				String f = listaEfectiva[i];	
				try {
					this.copyFile(new File(forEffectivePath+f), new File(forConsolidatedPath+f));
				} catch (IOException e) {}
			}
			return;
	}
	
	/**
	 * Does the reverse of consolidarMejora: it empties the effective directory, then copies back
	 * the files in the consolidated list and makes that list effective again. If the consolidated
	 * list is null, the effective directory stays empty and the effective list is left unchanged.
	 */
	public void restaurarMejora(){
		String forPath = getFilesDir() + File.separator + Constants.VOICEUNLOCK_FOLDER + File.separator;
		String forEffective = forPath + Constants.effectiveFeatsDir;
		String forConsolidated = forPath + Constants.consolidatedFeatsDir;		
		String forEffectivePath = forEffective + File.separator;
		String forConsolidatedPath = forConsolidated + File.separator;

		File fich = new File(forEffective);
		if (fich.isDirectory()){
			String[] children = fich.list();
			for (int i = 0; i < children.length; i++){
				(new File(fich, children[i])).delete();
			}
		}
			if(settings.consolidatedVoiceprintUpdatesList() == null)
				return;
			settings.setEffectiveVoiceprintUpdate(settings.consolidatedVoiceprintUpdatesList());
			String[] listaConsolidada = settings.consolidatedVoiceprintUpdatesList().split(",");
			for (int i=0;i<listaConsolidada.length;i++){
				String f = listaConsolidada[i];
				File consolidatoF = new File(forConsolidatedPath+f);
				try {
					this.copyFile(consolidatoF, new File(forEffectivePath+f));
				} catch (IOException e) {}
			}return;
	}
	/**
	 * Only the files are removed; the directories and the lists stored in settings are kept.
	 */
	public void eliminarMejora(){
		String forPath = getFilesDir() + File.separator + Constants.VOICEUNLOCK_FOLDER + File.separator;
		String forEffective = forPath + Constants.effectiveFeatsDir;
		String forConsolidated = forPath + Constants.consolidatedFeatsDir;
		
		File fich1 = new File(forEffective);
		if (fich1.isDirectory()){
			String[] children = fich1.list();
			for (int i = 0; i < children.length; i++){
				(new File(fich1, children[i])).delete();
			}
		}
		File fich2 = new File(forConsolidated);
		if (fich2.isDirectory()){
			String[] children = fich2.list();
			for (int i = 0; i < children.length; i++){
				(new File(fich2, children[i])).delete();
			}
		}
	}
	
	public void changeSecurityLevel(int newSecurityLevel){
		BioVoxWrapper.changeSecurityLevel(newSecurityLevel);
	}
	
	public int currentSecurityLevel(){
		return BioVoxWrapper.currentSecurityLevel();
	}
	
	/**
	 * Clears all four flags along with the engine, so no later check sees a calculation or result
	 * left over from this instance.
	 */
	protected void destroyBioVox(){
		BioVoxWrapper.destroyBioVox();
		settings.setCreated(false);
		settings.setCreating(false);
		settings.setUpdated(false);
		settings.setUpdating(false);
	}
	
	/**
	 * Works on a new thread, so the caller is never blocked. While the temporary accumulated
	 * feature file is absent, each retry waits 10 ms and starts a fresh thread through a new call,
	 * and the current thread ends. This repeats until a sample file appears.
	 */
	public void updateSignature(final boolean aceptada){
		Thread tActualizacion = new Thread() {
			public void run() {
				String forPath = getFilesDir() + File.separator + Constants.VOICEUNLOCK_FOLDER + File.separator;
				String forEffectivePath = forPath + Constants.effectiveFeatsDir + File.separator;
				File fTempAcumFeatsFile = new File(forPath + Constants.tempAcumFeatsFileName);
				if(!fTempAcumFeatsFile.exists()){		
					try {
						Thread.sleep(10);
						updateSignature(aceptada);
					} catch (InterruptedException e) {}
					return;
				}	
				// Used only to log its size in the branch where the sample is discarded.
				String acumFeatsFileName = forPath + Constants.acumFeatsFileName;
				File fAcumFeatsFile = new File(acumFeatsFileName);
				// An accepted sample is kept only when no voiceprint is being created or updated
				// and no unsaved created one is waiting. Otherwise the temporary file is deleted,
				// so that a later call waits for a new sample.
				if(aceptada&&!settings.isCreating()&&!settings.isUpdating()&&!settings.isCreated()){
					// Guardo el fichero de características aceptado en el directorio "Effective" para la mejora continua
				File effectiveFolder = new File(forPath + Constants.effectiveFeatsDir);
				if(!effectiveFolder.exists()){
					effectiveFolder.mkdir();
				}

				// Each accepted sample gets a unique ".feat" name, and its size is added to both
				// the per-increment counter and the total counter.
				String nombre = Util.getUniqueFilename() + ".feat";
				File archivo = new File(forEffectivePath + nombre);

				Util.log("Consolido el fichero de características con tamaño: " + fTempAcumFeatsFile.length());
				
				try {
					copyFile(fTempAcumFeatsFile, archivo);
					settings.addVoiceprintUpdate(nombre);		
					settings.addVoiceprintUpdatesSize(archivo.length());
					settings.addTotalVoiceprintUpdatesSize(archivo.length());				
					// Deleting the temporary file makes the next call wait for a new sample rather
					// than copying this one again.
					fTempAcumFeatsFile.delete();
					// solo intento borrar si el tamaño es "alto"
					if(settings.getTotalVoiceprintUpdatesSize()>Constants.MAX_N_BYTES_MEJORA_CONTINUA){
						// Se busca el elemento más antiguo
						String toRemove = settings.deleteFirstVoiceprintUpdate();
						// Borrar el más antiguo para que no se acumulen muestras en total
						File fToRemove = new File(forEffectivePath+ toRemove);
						fToRemove.delete();					
					}
				} catch (IOException e) {return;}
				if(settings.autoLearnActivado()){
					// Once at least N_BYTES_INCR_MEJORA_CONTINUA bytes have built up, the
					// per-increment counter is reset and the voiceprint is recalculated. Below
					// that, a TO_UPDATE_SIGN broadcast lets the receiver show progress.
					if(settings.getVoiceprintUpdatesSize()>=Constants.N_BYTES_INCR_MEJORA_CONTINUA){
						settings.resetVoiceprintUpdatesSize();
						// Hay actualizaciones disponibles
					if(settings.voiceprintUpdatesList() == null){
						Util.log("return;");
					}else{
					Util.log("Inicio la mejora");
					
					// updating must be set before the progress notification starts, or its loop
					// would end at once.
					settings.setUpdated(false);
					settings.setUpdating(true);					
					sendBroadcast(new Intent(MSG_VOICEPRINT_PROGRESS));					
					showProgressNotification();
					
					Util.log("Notificacion lanzada");
					
					// Creo un fichero con la lista de ficheros de características con los que se calcula la firma
					File fileids = new File(forPath + Constants.autoImprovementFileids);		
					if(fileids.exists()){
						fileids.delete();
					}

					try {
						FileOutputStream fos = new FileOutputStream(fileids, false);
						OutputStreamWriter osw = new OutputStreamWriter(fos);

						// Añado primero el fichero de características de la firma
						osw.append(forPath + Constants.signFeatsFileName + "\n");									

						String lista = settings.voiceprintUpdatesList();
						String[] listaArchivos = lista.split(",");
						String listadoBorrar = "";
						// Entries whose files are gone are removed from the stored list. The first
						// entry is removed together with its trailing comma and later ones with
						// their leading comma. For example, in "a,b,c" with b missing, ",b" is
						// removed, which leaves "a,c".
						for(int i = 0; i<listaArchivos.length;i++){
							if(new File(forEffectivePath + listaArchivos[i]).exists()){									
								osw.append(forEffectivePath + listaArchivos[i] + "\n");
							}
							else{
								// Quito de la lista los ficheros que ya no existen
								if(i==0){
									listadoBorrar = listaArchivos[i] + ",";
									lista = lista.replace(listadoBorrar, "");
								}
								else{
									listadoBorrar = "," + listaArchivos[i];
									lista = lista.replace(listadoBorrar,"");
								}
							}
						}
						settings.setVoiceprintUpdate(lista);
						
						if (osw != null) osw.close();
						if (fos != null) fos.close();
					} catch (Exception e) {
						Util.log(e.toString());
						sendBroadcast(new Intent(MSG_VOICEPRINT_PROGRESS_END));
						settings.setUpdating(false);
						return;
					}
					
					Util.log("Calculo la firma.");
					
					float[] resCalc = BioVoxWrapper.calculateSignatureFromFile(fileids.getAbsolutePath(), BioVoxWrapper.numOfSignatures());
					boolean success = (int)resCalc[0]==0;

					Util.log("Firma calculada con resultado: " + resCalc[0] + "; " + resCalc[1]);
					
					
					// Clearing updating ends the progress loop. On success, updated is set and the
					// result is written with consolidar false, so the user's Save or Discard
					// decides whether it is consolidated or rolled back. On failure, the saved
					// signatures are reloaded.
					settings.setUpdating(false);
					if(success){
						Util.log("Lanzo la notificación de resultado.");
						settings.setUpdated(true);	
						sendBroadcast(new Intent(MSG_VOICEPRINT_PROGRESS));
						showResultsNotification();
						saveSignatures(false,0);
					}else{
						loadSignatures();
						sendBroadcast(new Intent(MSG_VOICEPRINT_PROGRESS_END));
					}
					}
					}else{
						if(aceptada)
							sendBroadcast(new Intent(MSG_TO_UPDATE_SIGN));
					}
				}
				}else{
					// A rejected sample, or one that arrives during a calculation or while a
					// result awaits confirmation, is dropped by deleting the temporary file.
					Util.log("Restauro el fichero de características con tamaño: " + fAcumFeatsFile.length());
					fTempAcumFeatsFile.delete();
				}
			}
		};
		tActualizacion.start();

	}
}
