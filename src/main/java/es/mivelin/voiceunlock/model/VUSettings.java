/*
 * Keeps the app's settings and counters in one private SharedPreferences file named after the
 * package. Each key has a getter and a setter, and key names come from string resources through
 * the stored Context. Every write uses commit(), so a value read right after a setter returns
 * reflects that write. A few methods combine keys: the tutorial step moves within fixed bounds,
 * the unlock date shifts into a previous slot, voiceprint update names build up in a
 * comma-separated string, and the successful-unlock counters can raise a rating notification.
 */
package es.mivelin.voiceunlock.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.activity.MainActivity;
import es.mivelin.voiceunlock.util.Util;

/**
 * Holds no cached values; each getter reads the preferences file on every call, and each setter
 * writes it straight away.
 */
public class VUSettings {
	/**
	 * Extra key, set to true, on the intent opened by the rating notification, so MainActivity can
	 * tell it was started from there.
	 */
	public static final String MSG_RATE_APP = "MSG_RATE_VOICEUNLOCK";
	
	/**
	 * Defaults returned only while the key has never been written: 3 and 2 for the two attempt
	 * counts and 50 for the security level.
	 */
	private static final int DEFAULT_N_INTENTOS = 3;
	private static final int DEFAULT_N_INTENTOS_POS = 2;
	private static final int DEFAULT_SECURITY_LEVEL = 50;
	
	private SharedPreferences preferences;
	private Context context;
	
	public VUSettings(Context ctx) {
		this.context = ctx;
		// The file is named after the package and is private to this app. The Context is kept to
		// look up key strings on every call.
		this.preferences = ctx.getSharedPreferences(ctx.getPackageName(),Context.MODE_PRIVATE);
	}
	
	public int securityLevel() {
		// The default of 50 applies only when the key is absent; a stored value is returned as is,
		// with no range check.
		return this.preferences.getInt(context.getString(R.string.KEY_SECURITY_LEVEL), DEFAULT_SECURITY_LEVEL);
	}
	
	public void setSecurityLevel(int sl) {
		// commit() returns only after the synchronous write; its boolean result is ignored here
		// and in every other setter.
		this.preferences.edit().putInt(context.getString(R.string.KEY_SECURITY_LEVEL), sl).commit();
	}
	
	// -------------------- TUTORIAL INITIAL STEP -------------------------
	
	public enum TutorialStates{
		/**
		 * Values run from -1 to 10 and are stored as ints. MIN and MAX sit outside the range the
		 * step methods move through, which is PRESENTACION (0) to DONE (9).
		 */
		MIN(-1), PRESENTACION(0), ANDROID6(1), UPDATE_FROM_FREE(2),CALIBRACION(3), FIRMA(4), PWD(5), HOME(6), ADMIN(7), ENABLE(8), DONE(9), MAX(10);
		private int value;
		
		TutorialStates(int code){
			this.value = code;
		}
		public int getValue(){
			return this.value;
		}
		/**
		 * Linear search over all constants; returns null for any int with no matching value, for
		 * example 11 or -2.
		 */
		public static TutorialStates fromInt(int value) {
			for (TutorialStates v : values())
				if (v.getValue() == value)
					return v;
			return null;
		}
	}
	
	public TutorialStates initStep(){
		// With nothing stored, the step defaults to PRESENTACION (0).
		return TutorialStates.fromInt(this.preferences.getInt(context.getString(R.string.KEY_VU_INITIALIZATION_STEP), TutorialStates.PRESENTACION.getValue()));
	}
	
	public void nextInitStep(){
		// Advances by one and stops at DONE. From HOME (6) it stores 7 (ADMIN), but at DONE (9)
		// nothing is written, so MAX is never stored this way.
		if (initStep().getValue() < TutorialStates.DONE.getValue())
			this.preferences.edit().putInt(context.getString(R.string.KEY_VU_INITIALIZATION_STEP), initStep().getValue()+1).commit();
	}
	
	public void prevInitStep(){
		// Steps back by one and stops at PRESENTACION, so MIN (-1) is never stored here.
		if (initStep().getValue() > TutorialStates.PRESENTACION.getValue())
			this.preferences.edit().putInt(context.getString(R.string.KEY_VU_INITIALIZATION_STEP), initStep().getValue()-1).commit();
	}
	
	// -------------------- N INTENTOS -------------------------
	
	public int nIntentos() {
		return this.preferences.getInt(context.getString(R.string.KEY_N_INTENTOS), DEFAULT_N_INTENTOS);
	}
	
	public void setNIntentos(int NI) {
		// Stores the value without validation; any int is accepted.
		this.preferences.edit().putInt(context.getString(R.string.KEY_N_INTENTOS), NI).commit();
	}
	
	// -------------------- N INTENTOS POS -------------------------
	
	public int nIntentosPos() {
		return this.preferences.getInt(context.getString(R.string.KEY_N_INTENTOS_POS), DEFAULT_N_INTENTOS_POS);
	}
	
	public void setNIntentosPos(int NIP) {
		this.preferences.edit().putInt(context.getString(R.string.KEY_N_INTENTOS_POS), NIP).commit();
	}
	
	/**
	 * @return la contraseña de fallback de VU
	 */
	public String getFallbackPassword() {
		// Starts empty, so a failed decryption returns "" instead of throwing.
		String password = "";
		try {
			// Decrypts the value written by setFallbackPassword; any exception is logged and
			// swallowed.
			password = Util.decrypt(this.preferences.getString(context.getString(R.string.KEY_LOCK_MANAGER_PASSWORD), ""));
		} catch (Exception e) {
			Util.log(e.toString());
		}
		return password;
	}
	
	/**
	 * @param password contraseña de fallback para VU
	 */
	public boolean setFallbackPassword(String password) {
		// An empty password clears the key to "" without encryption, and this branch returns true.
		// Any other value is encrypted before it is stored.
		if ("".equals(password))
			this.preferences.edit().putString(context.getString(R.string.KEY_LOCK_MANAGER_PASSWORD), "").commit();
		else {
			try {
				this.preferences.edit().putString(context.getString(R.string.KEY_LOCK_MANAGER_PASSWORD), Util.encrypt(password)).commit();
			} catch (Exception e) {
				Util.log(e.toString());
				// Returns false when encryption or the write throws. If encryption throws, nothing
				// is written, so the old stored value stays.
				return false;
			}
		}
		return true;
	}
	
	/**
	 * @return true si está activado el uso de la contraseña de Fallback para Usuario
	 */
	public boolean lockManagerIsUserEnabled() {
		return this.preferences.getBoolean(context.getString(R.string.KEY_LOCK_MANAGER_USER_ENABLED), false);
	}
	
	/**
	 * @param b true para activar o false para desactivar la contraseña de Fallback para Usuario
	 */
	public void setLockManagerIsUserEnabled(boolean b) {
		this.preferences.edit().putBoolean(context.getString(R.string.KEY_LOCK_MANAGER_USER_ENABLED), b).commit();
	}

	/**
	 * @return true si está activado el uso de la contraseña temporal
	 */
	public boolean lockManagerIsTemporaryEnabled() {
		return this.preferences.getBoolean(context.getString(R.string.KEY_LOCK_MANAGER_TEMPORARY_ENABLED), false);
	}
	
	/**
	 * @param b true para activar o false para desactivar el uso de la contraseña temporal
	 */
	public void setLockManagerIsTemporaryEnabled(boolean b) {
		this.preferences.edit().putBoolean(context.getString(R.string.KEY_LOCK_MANAGER_TEMPORARY_ENABLED), b).commit();
	}
	
	/**
	 * @return true si está establecido el fallback de VU
	 */
	public boolean deviceIsVUKeyguardLocked() {
		// This flag and the other lock flags read false until they are first written.
		return this.preferences.getBoolean(context.getString(R.string.KEY_DEVICE_IS_VU_KEYGUARD_LOCKED), false);
	}
	
	/**
	 * @param b true para activar o false para cancelar el fallback de VU
	 */
	public void setDeviceIsVUKeyguardLocked(boolean b) {
		Util.log("Establezco VU Fallback: " + (b ? "ON" : "OFF"));
		this.preferences.edit().putBoolean(context.getString(R.string.KEY_DEVICE_IS_VU_KEYGUARD_LOCKED), b).commit();
	}
	
	/**
	 * @return true si se ha solicitado el bloqueo de VU
	 */
	public boolean deviceMustVULock() {
		return this.preferences.getBoolean(context.getString(R.string.KEY_DEVICE_MUST_VU_LOCK), false);
	}
	
	/**
	 * @param b true para activar o false para cancelar el modo de bloqueo de VU
	 */
	public void setDeviceMustVULock(boolean b) {
		Util.log("Se debe bloquear con VU: " + (b ? "ON" : "OFF"));
		this.preferences.edit().putBoolean(context.getString(R.string.KEY_DEVICE_MUST_VU_LOCK), b).commit();
	}
	/**
	 * @return true si se ha bloqueado con VU
	 */
	public boolean deviceIsVULocked() {
		return this.preferences.getBoolean(context.getString(R.string.KEY_DEVICE_IS_VU_LOCKED), false);
	}
	
	/**
	 * @param b true para activar o false para cancelar el modo de bloqueo de VU
	 */
	public void setDeviceIsVULocked(boolean b) {
		Util.log("Establezco Bloqueo VU: " + (b ? "ON" : "OFF"));
		this.preferences.edit().putBoolean(context.getString(R.string.KEY_DEVICE_IS_VU_LOCKED), b).commit();
	}
	
	/**
	 * @return String con la fecha y hora de la última vez que se usó VU para desbloquear
	 */
	public String lastUnlockDate() {
		return this.preferences.getString(context.getString(R.string.KEY_LAST_UNLOCK_TIME), "");
	}
	
	/**
	 * @return String con la fecha y hora de la vez anterior que se usó VU para desbloquear
	 */
	public String previousUnlockDate() {
		return this.preferences.getString(context.getString(R.string.KEY_LAST_UNLOCK_TIME_2), "");
	}
	
	/**
	 * ACtualiza la última fecha de desbloqueo y mueve la anterior a KEY_LAST_UNLOCK_TIME_2
	 */
	public void updateUnlockDate() {
		// Copies the current last date into the previous slot before overwriting it. Reversing the
		// two writes would leave both keys holding the new date.
		this.preferences.edit().putString(context.getString(R.string.KEY_LAST_UNLOCK_TIME_2), this.preferences.getString(context.getString(R.string.KEY_LAST_UNLOCK_TIME), "")).commit();
		// Picks the hour pattern letter by SDK level, JELLY_BEAN or older versus newer. Both
		// produce a local-time string shaped day/month/year - hour:minute.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
			this.preferences.edit().putString(context.getString(R.string.KEY_LAST_UNLOCK_TIME), android.text.format.DateFormat.format("dd/MM/yyyy - kk:mm", new java.util.Date()).toString()).commit();
		else
			this.preferences.edit().putString(context.getString(R.string.KEY_LAST_UNLOCK_TIME), android.text.format.DateFormat.format("dd/MM/yyyy - HH:mm", new java.util.Date()).toString()).commit();
	}
	
	public int lastCallState(){
		// Returns 0 until a state is stored; the same holds for lastSimState.
		return this.preferences.getInt(context.getString(R.string.KEY_LAST_CALL_STATE), 0);
	}
	
	public void setLastCallState(int callState){
		this.preferences.edit().putInt(context.getString(R.string.KEY_LAST_CALL_STATE), callState).commit();
	}
	
	public int lastSimState(){
		return this.preferences.getInt(context.getString(R.string.KEY_LAST_SIM_STATE), 0);
	}
	
	public void setLastSimState(int callState){
		this.preferences.edit().putInt(context.getString(R.string.KEY_LAST_SIM_STATE), callState).commit();
	}
	
	/**
	 * @return true si el micro ha sido calibrado
	 */
	public boolean micCalibrado() {
		return this.preferences.getBoolean(context.getString(R.string.KEY_MIC_CALIBRATED), false);
	}
	
	/**
	 * @param calibrado o no el micro
	 */
	public void setMicCalibrado(boolean calibrado) {
		this.preferences.edit().putBoolean(context.getString(R.string.KEY_MIC_CALIBRATED), calibrado).commit();
	}
	
	/**
	 * @return true si el micro debe ser atenuado
	 */
	public boolean atenuarMicActivado() {
		return this.preferences.getBoolean(context.getString(R.string.KEY_ATENUAR_MIC), false);
	}
	
	/**
	 * @param atenuar o no el micro
	 */
	public void setAtenuarMic(boolean atenuar) {
		this.preferences.edit().putBoolean(context.getString(R.string.KEY_ATENUAR_MIC), atenuar).commit();
	}

	public long signCreationDate() {
		// Returns 0 until a creation time is stored.
		return this.preferences.getLong(context.getString(R.string.KEY_SIGN_CREATION_DATE), 0);
	}

	public void setSignCreationDate(long scd) {
		this.preferences.edit().putLong(context.getString(R.string.KEY_SIGN_CREATION_DATE), scd).commit();
	}
	
	public boolean isCreating() {
		return this.preferences.getBoolean(context.getString(R.string.KEY_CREATING_VOICEPRINT), false);
	}
	
	public void setCreating(boolean creating) {
		this.preferences.edit().putBoolean(context.getString(R.string.KEY_CREATING_VOICEPRINT), creating).commit();
	}
	
	public boolean isCreated() {
		return this.preferences.getBoolean(context.getString(R.string.KEY_VOICEPRINT_CREATED), false);
	}
	
	public void setCreated(boolean created) {
		this.preferences.edit().putBoolean(context.getString(R.string.KEY_VOICEPRINT_CREATED), created).commit();
	}
	
	public boolean isUpdating() {
		return this.preferences.getBoolean(context.getString(R.string.KEY_UPDATING_VOICEPRINT), false);
	}
	
	public void setUpdating(boolean updating) {
		this.preferences.edit().putBoolean(context.getString(R.string.KEY_UPDATING_VOICEPRINT), updating).commit();
	}
	
	public boolean isUpdated() {
		return this.preferences.getBoolean(context.getString(R.string.KEY_VOICEPRINT_UPDATED), false);
	}
	
	public void setUpdated(boolean updated) {
		this.preferences.edit().putBoolean(context.getString(R.string.KEY_VOICEPRINT_UPDATED), updated).commit();
	}

	/**
	 * @return true si el autoaprendizaje está activado
	 */
	public boolean autoLearnActivado() {
		return this.preferences.getBoolean(context.getString(R.string.KEY_AUTO_LEARN), false);
	}
	
	/**
	 * @param activar o no el autoaprendizaje
	 */
	public void setAutoLearn(boolean activar) {
		this.preferences.edit().putBoolean(context.getString(R.string.KEY_AUTO_LEARN), activar).commit();
	}

	public float maxSilenceVolume() {
		return this.preferences.getFloat(context.getString(R.string.KEY_MAX_SILENCE_VOLUME), 0f);
	}

	public void setMaxSilenceVolume(float volume) {
		this.preferences.edit().putFloat(context.getString(R.string.KEY_MAX_SILENCE_VOLUME), volume).commit();
	}

	public float lastVoiceprintQuality() {
		// Returns -1 until a quality has been stored.
		return this.preferences.getFloat(context.getString(R.string.KEY_LAST_VOICEPRINT_QUALITY), -1f);
	}

	public void setLastVoiceprintQuality(float vq) {
		this.preferences.edit().putFloat(context.getString(R.string.KEY_LAST_VOICEPRINT_QUALITY), vq).commit();
	}
	
	public String voiceprintUpdatesList() {
		// Null, not "", means no list has been stored yet. addVoiceprintUpdate relies on this to
		// decide whether to add a comma.
		return this.preferences.getString(context.getString(R.string.KEY_VOICEPRINT_UPDATES_LIST_STRING),null);
	}
	
	public void setVoiceprintUpdate(String lista) {
		this.preferences.edit().putString(context.getString(R.string.KEY_VOICEPRINT_UPDATES_LIST_STRING), lista).commit();
	}
	
	public void addVoiceprintUpdate(String update) {
		// Appends with a comma separator: starting from null, adding "a" stores "a", then adding
		// "b" stores "a,b".
		String lista = voiceprintUpdatesList();
		if (lista!=null)
			this.preferences.edit().putString(context.getString(R.string.KEY_VOICEPRINT_UPDATES_LIST_STRING), lista + "," + update).commit();
		else
			setVoiceprintUpdate(update);
	}
	
	public String deleteFirstVoiceprintUpdate() {
		// Splits at the first comma: "a,b,c" returns "a" and stores "b,c". The list is read four
		// times from preferences to do this.
		String audio = voiceprintUpdatesList().substring(0, voiceprintUpdatesList().indexOf(','));
		String lista = voiceprintUpdatesList().substring(voiceprintUpdatesList().indexOf(',') + 1);
		
		this.preferences.edit().putString(context.getString(R.string.KEY_VOICEPRINT_UPDATES_LIST_STRING), lista).commit();
		return audio;
	}
	
	public String effectiveVoiceprintUpdatesList() {
		return this.preferences.getString(context.getString(R.string.KEY_EFFECTIVE_VOICEPRINT_UPDATES_LIST_STRING), null);
	}
	
	public void setEffectiveVoiceprintUpdate(String lista) {
		this.preferences.edit().putString(context.getString(R.string.KEY_EFFECTIVE_VOICEPRINT_UPDATES_LIST_STRING), lista).commit();
	}
	
	public String consolidatedVoiceprintUpdatesList() {
		return this.preferences.getString(context.getString(R.string.KEY_CONSOLIDATED_VOICEPRINT_UPDATES_LIST_STRING), null);
	}
	
	public void setConsolidatedVoiceprintUpdate(String lista) {
		this.preferences.edit().putString(context.getString(R.string.KEY_CONSOLIDATED_VOICEPRINT_UPDATES_LIST_STRING), lista).commit();
	}
	
	// --------------------- TAMANOS DE FICHEROS --------------------------------
	
	public void resetVoiceprintUpdatesSize() {
		this.preferences.edit().putLong(context.getString(R.string.KEY_VOICEPRINT_UPDATES_FILE_SIZE), 0).commit();
	}
	
	public void addVoiceprintUpdatesSize(long FFS) {
		// Reads the stored total, adds FFS and writes the sum: 1000 stored plus 250 gives 1250.
		this.preferences.edit().putLong(context.getString(R.string.KEY_VOICEPRINT_UPDATES_FILE_SIZE), getVoiceprintUpdatesSize() + FFS).commit();
	}
	
	public long getVoiceprintUpdatesSize() {
		return this.preferences.getLong(context.getString(R.string.KEY_VOICEPRINT_UPDATES_FILE_SIZE), 0);
	}
	
	public void resetTotalVoiceprintUpdatesSize(long FFS) {
		// Unlike resetVoiceprintUpdatesSize, this stores the given value as the new total instead
		// of zero.
		this.preferences.edit().putLong(context.getString(R.string.KEY_TOTAL_VOICEPRINT_UPDATES_FILE_SIZE), FFS).commit();
	}
	
	public void addTotalVoiceprintUpdatesSize(long FFS) {
		this.preferences.edit().putLong(context.getString(R.string.KEY_TOTAL_VOICEPRINT_UPDATES_FILE_SIZE), getTotalVoiceprintUpdatesSize() + FFS).commit();
	}
	
	public long getTotalVoiceprintUpdatesSize() {
		return this.preferences.getLong(context.getString(R.string.KEY_TOTAL_VOICEPRINT_UPDATES_FILE_SIZE), 0);
	}
	
	public void setConsVoiceprintUpdatesSize(long FFS) {
		this.preferences.edit().putLong(context.getString(R.string.KEY_CONSOLIDATED_VOICEPRINT_UPDATES_FILE_SIZE), FFS).commit();
	}
	
	public long getConsVoiceprintUpdatesSize() {
		return this.preferences.getLong(context.getString(R.string.KEY_CONSOLIDATED_VOICEPRINT_UPDATES_FILE_SIZE), 0);
	}
	
	public void setLastUpdateProgress(long progress) {
		this.preferences.edit().putLong(context.getString(R.string.KEY_LAST_UPDATE_PROGRESS), progress).commit();
	}
	
	public long lastUpdateProgress() {
		return this.preferences.getLong(context.getString(R.string.KEY_LAST_UPDATE_PROGRESS),0);
	}
	
	public Boolean appHasBeenRated() {
		// Unboxed from the primitive getBoolean result, so the returned Boolean is never null.
		return this.preferences.getBoolean(context.getString(R.string.KEY_APP_RATED), false);
	}

	public void setAppHasBeenRated(Boolean rated) {
		this.preferences.edit().putBoolean(context.getString(R.string.KEY_APP_RATED), rated).commit();
	}
	
	public Boolean voiceprintHasBeenUpdated() {
		return this.preferences.getBoolean(context.getString(R.string.KEY_VOICEPRINT_IS_UPDATED), false);
	}
	
	public void setVoiceprintHasBeenUpdated(Boolean updated) {
		// Changing the flag also zeroes both unlock counters. Counting then starts fresh, and
		// addNUnlocksAfterUpdate sees n == 1 on the next success.
		this.preferences.edit().putBoolean(context.getString(R.string.KEY_VOICEPRINT_IS_UPDATED), updated).commit();
		setNUnlocksAfterUpdate(0);
		setNUnlocks(0);
	}
	
	// NUMERO DE DESBLOQUEOS EXITOSOS
	
	public int nUnlocks() {
		return this.preferences.getInt(context.getString(R.string.KEY_N_SUCCESSFULL_UNLOCKS), 0);
	}

	public void setNUnlocks(int n) {
		this.preferences.edit().putInt(context.getString(R.string.KEY_N_SUCCESSFULL_UNLOCKS), n).commit();
	}
	
	public void addNUnlocks() {
		// The new count is stored before the checks below, so they see the incremented value.
		int n = nUnlocks() + 1;
		this.preferences.edit().putInt(context.getString(R.string.KEY_N_SUCCESSFULL_UNLOCKS), n).commit();
		// Asks for a rating at every multiple of Constants.NSuccessfullUnlocksToRateApp while the
		// app is unrated; the >= test keeps n = 0 from passing the modulo check. With a threshold
		// of 20, n = 20, 40 and 60 prompt, while n = 30 does not.
		if (n >= Constants.NSuccessfullUnlocksToRateApp && n % Constants.NSuccessfullUnlocksToRateApp == 0 && !appHasBeenRated())
			AskForRating();
		// The after-update counter moves only while the updated flag is set.
		if (voiceprintHasBeenUpdated())
			addNUnlocksAfterUpdate();
	}
	
	// NUMERO DE DESBLOQUEOS EXITOSOS TRAS AUTOAPRENDIZAJE
	
	public int nUnlocksAfterUpdate() {
		return this.preferences.getInt(context.getString(R.string.KEY_N_SUCCESSFULL_UNLOCKS_AFTER_AUTO_IMPROVEMENT),0);
	}
	
	public void setNUnlocksAfterUpdate(int n) {
		this.preferences.edit().putInt(context.getString(R.string.KEY_N_SUCCESSFULL_UNLOCKS_AFTER_AUTO_IMPROVEMENT), n).commit();
	}
	
	public void addNUnlocksAfterUpdate() {
		int n = nUnlocksAfterUpdate() + 1;
		this.preferences.edit().putInt(context.getString(R.string.KEY_N_SUCCESSFULL_UNLOCKS_AFTER_AUTO_IMPROVEMENT), n).commit();
		// Prompts once, on the first successful unlock after the counter was reset, if the app is
		// still unrated.
		if (n == 1 && !appHasBeenRated())
			AskForRating();
	}
	
	// Mensaje para votar
	
	public void AskForRating() {
		// Builds and posts a dismissable notification that opens MainActivity with the rating
		// extra set.
		NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent VUintent = new Intent(context, MainActivity.class).putExtra(MSG_RATE_APP, true);
		// With request code 0 and flags 0, an existing matching PendingIntent is reused as it is.
		PendingIntent VUpendingIntent = PendingIntent.getActivity(context, 0, VUintent, 0);
		
		// Build the notification
        Notification note = new NotificationCompat.Builder(context)
                // Required
                .setTicker(context.getString(R.string.app_name))
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.txt_rating_title))
                .setSmallIcon(R.drawable.grafic_white)
                // Optional
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_created))
                .setProgress(0, 0, false)
                .setOngoing(false)
                .setContentIntent(VUpendingIntent)
                .build();
        // The fixed id means a later call replaces the earlier rating notification instead of
        // adding another. The builder shows no progress bar (0, 0, false) and is not ongoing, so
        // the user can swipe it away.
        mNotifyMgr.notify(Constants.VU_RATE_NOTIFICATION_ID, note);
	}
	
	//////////////////////////////////////////////////////
	/// Métodos para pedir valoraciones
	//////////////////////////////////////////////////////

    public static Intent rateIntentForUrl(Context c, String url, String part) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s%s", url, c.getPackageName(), part)));
        // NO_HISTORY keeps the opened page off the back stack once the user leaves it.
        // MULTIPLE_TASK, together with the document or reset flag below, opens it apart from the
        // app's own task.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        // FLAG_ACTIVITY_NEW_DOCUMENT exists from Lollipop on; older releases get
        // CLEAR_WHEN_TASK_RESET, which has the same constant value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        } else {
            flags |= Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
        }
        intent.addFlags(flags);
        return intent;
    }

}
