/*
 * Runs VoiceUnlock's locking as a sticky background service. It moves the device between three
 * states kept in VUSettings: the VU keyguard flag (a fallback device password has been set),
 * must-lock, and VU-locked (the lock screen has been launched). Screen-off, shutdown, user-present
 * and call-state events drive those moves. Screen-off calls activateKeyguard and then lock();
 * user-present calls deactivateKeyguard; a call in progress suspends the lock and idle restores
 * it. Device-admin rights are needed to set the password or lock, and clients can bind to call the
 * public methods directly.
 */
package es.mivelin.voiceunlock.service;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.activity.LockActivity;
import es.mivelin.voiceunlock.model.Constants;
import es.mivelin.voiceunlock.model.VUSettings;
import es.mivelin.voiceunlock.receiver.AdminReceiver;
import es.mivelin.voiceunlock.util.Util;

import java.util.ArrayList;
import java.util.List;

public class KeyguardService extends Service {
	/**
	 * Non-null only while this service holds a disable on the system keyguard; enableKeyguard
	 * releases it and sets it back to null.
	 */
	private KeyguardManager.KeyguardLock keyguardLock;
	private KeyguardManager keyguardManager;
    private DevicePolicyManager devicePolicyManager;
	/**
	 * Persistent state shared with the rest of the app; every flag this class tests or sets lives
	 * here rather than in fields.
	 */
	protected VUSettings settings;
	public static final String ACTION_DISABLE_VU_FREE_DEFAULT = "es.develappers.dtec.voiceunlock.free.DISABLE_DEFAULT"; //NON-NLS
	public static final String ACTION_DISABLE_VU_PREMIUM_DEFAULT = "es.mivelin.voiceunlock.premium.DISABLE_DEFAULT"; //NON-NLS
    public static final String FINISH_LOCK_ACTIVITY = "FINISH_LOCK_ACTIVITY";
    public static final String EXTRA_PASSWORD_CHANGED = "PASSWORD_CHANGED";
    public static final String EXTRA_LOCK_NOW = "LOCK_NOW";
    public static final String EXTRA_ADMIN_ENABLED = "ADMIN_ENABLED";
    public static final String EXTRA_ADMIN_DISABLED = "ADMIN_DISABLED";
    public static final String EXTRA_INSTALLING_APP = "INSTALLING_APP";
    private final IBinder binder = new KeyguardServiceBinder();

    public class KeyguardServiceBinder extends Binder {

	    public KeyguardService getService() {
	      // Return this instance so clients can call public methods
	      return KeyguardService.this;
	    }
	  }

    @Override
    public IBinder onBind(Intent intent) {
      // Return the communication channel to the service.
      return binder;
    }

	@Override
	public void onCreate() {
		super.onCreate();

		settings = new VUSettings(this);
		keyguardManager  = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
	    devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
		IntentFilter s_intentFilter = new IntentFilter();
		s_intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		s_intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		s_intentFilter.addAction(Intent.ACTION_USER_PRESENT);
		s_intentFilter.addAction(Intent.ACTION_SHUTDOWN);
		s_intentFilter.addAction(ACTION_DISABLE_VU_FREE_DEFAULT);
		s_intentFilter.addAction(Constants.ACTION_REQUEST_VU_PARAMS);
		registerReceiver(keyguardReceiver, s_intentFilter);
		// The same receiver is registered a second time so that the premium-disable broadcast is
		// accepted only from senders holding Constants.PERMISSION_VU_PARAMS.
		registerReceiver(keyguardReceiver, new IntentFilter(ACTION_DISABLE_VU_PREMIUM_DEFAULT), Constants.PERMISSION_VU_PARAMS, null);

		TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		// Seeds the stored call state as idle, so the phone listener only reacts to later changes
		// away from or back to idle.
		settings.setLastCallState(TelephonyManager.CALL_STATE_IDLE);

		// Puts the service into the started state even when it was only bound, so onStartCommand
		// runs and START_STICKY applies.
		startLockService();
	}

	@Override
    public void onDestroy()
	{
		super.onDestroy();
		
		unregisterReceiver(keyguardReceiver);

		TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		stopForeground(true);
   	}
	
	public void startLockService()
	{
		startService(new Intent(this, KeyguardService.class));
	}
	
	public void stopLockService()
	{
		stopService(new Intent(this, KeyguardService.class));
	}
	
	/**
	 * With admin rights, the quality is set to unspecified and the minimum length to the new
	 * password's length, so resetPassword accepts it. For example, "1234" gives a minimum of 4,
	 * and "" gives 0 and clears the device password. Without admin rights, this also turns VU off.
	 */
	public void setKeyguardPassword(Context ctx, String newPassword) {
	    final int PASSWORD_QUALITY = DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
	    if (hasAdminRights()) {
		    ComponentName me = new ComponentName(ctx, AdminReceiver.class);

		    devicePolicyManager.setPasswordQuality(me, PASSWORD_QUALITY);
		    devicePolicyManager.setPasswordMinimumLength(me, newPassword.length());

		    devicePolicyManager.resetPassword(newPassword, 0);
	    } else {
	    	/*
	    	 * Without admin rights: clear the fallback password and disable VU.
	    	 */
	    	settings.setFallbackPassword("");
	    	settings.setLockManagerIsUserEnabled(false);
	    }
	}
	
	public void lockDevice() {
		devicePolicyManager.lockNow();
	}
	
	/**
	 * Returns true if any preferred handler for MAIN/HOME belongs to this package; an empty
	 * preferred list gives false.
	 */
	public boolean isMyAppDefaultHomeAction(){
	     
	    final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
	    filter.addCategory(Intent.CATEGORY_HOME);
	    final List<IntentFilter> intentList = new ArrayList<IntentFilter>();
	    intentList.add(filter);
	     
	    final List<ComponentName> preferredActivities = new ArrayList<ComponentName>();
	    getPackageManager().getPreferredActivities(intentList, preferredActivities, null);
	     
	    for(ComponentName cn : preferredActivities) {
	    	final String packageName = getPackageName();
	        if(packageName.equals(cn.getPackageName())) {
	            return true;
	        }
	    }
	    return false;
	}

	public void askToSetMyAppAsDefaultHomeAction(String mensaje) {
		Toast.makeText(this, mensaje, Toast.LENGTH_SHORT).show();
		// Enables LockActivity before the HOME chooser opens, and NEW_TASK is required because the
		// activity is started from a service context.
		blockHome();
		Intent selector = new Intent(Intent.ACTION_MAIN);
		selector.addCategory(Intent.CATEGORY_HOME);
		selector.putExtra(EXTRA_INSTALLING_APP, true);
		selector.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(selector);
	}

	public boolean hasAdminRights() {
	    ComponentName me = new ComponentName(this, AdminReceiver.class);
	    DevicePolicyManager dpm = (DevicePolicyManager) this.getSystemService(DEVICE_POLICY_SERVICE);
	    return dpm.isAdminActive(me);
	}
	
    /**
     * Does nothing if admin is already active. The activity supplies both the explanation text and
     * the context that shows the system consent screen.
     */
    public void askForAdminRights(Activity activity)
    {
	    ComponentName me = new ComponentName(this, AdminReceiver.class);
	    DevicePolicyManager dpm = (DevicePolicyManager) this.getSystemService(DEVICE_POLICY_SERVICE);
	    if (!dpm.isAdminActive(me))
	    {
			Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, me);
			intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, activity.getString(R.string.txt_wizard_3));
			activity.startActivity(intent);
	    }
    }

    /**
     * Toggles LockActivity's enabled state; lock() and askToSetMyAppAsDefaultHomeAction call this
     * just before launching a HOME intent. DONT_KILL_APP keeps this process running.
     */
    public void blockHome() {
		ComponentName componentName = new ComponentName(this, LockActivity.class);
		getPackageManager().setComponentEnabledSetting(componentName,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
    }

    public void unblockHome() {
		ComponentName componentName = new ComponentName(this, LockActivity.class);
		getPackageManager().setComponentEnabledSetting(componentName,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
    }

    public void enableLockManager()
    {
    	settings.setLockManagerIsUserEnabled(true);
    	enableKeyguard();
    	// Clears the device password; without admin rights, setKeyguardPassword also resets the
    	// user-enabled flag that was just set above.
    	setKeyguardPassword(this, "");

    	Util.log("Mando un mensaje para deshabilitar la otra versión si está instalada.");
    	Intent mensaje = new Intent();
    	mensaje.setAction(ACTION_DISABLE_VU_FREE_DEFAULT);
        sendBroadcast(mensaje);
    }

    public void disableLockManager()
    {
    	settings.setLockManagerIsUserEnabled(false);
    	setKeyguardPassword(this, "");
    	stopLockService();
    }

    /**
     * Turns VU on only if the user had it off, and marks it temporary so the next user-present
     * event can undo it through disableDefaultIfTemporary.
     */
    public void temporaryEnableLockManager()
    {
    	if (!settings.lockManagerIsUserEnabled())
    	{
	    	enableLockManager();
	    	settings.setLockManagerIsTemporaryEnabled(true);
    	}
    }

    public void disableDefaultIfTemporary()
    {
    	// Clears both flags but leaves the service running; the caller in the user-present handler
    	// then deactivates the keyguard.
    	if (settings.lockManagerIsTemporaryEnabled())
    	{
    		settings.setLockManagerIsUserEnabled(false);
	    	settings.setLockManagerIsTemporaryEnabled(false);
    	}
    }

    public void enableKeyguard() {
    	if (keyguardLock != null) {
	        keyguardLock.reenableKeyguard();
	        keyguardLock = null;
    	}
    }

    public void disableKeyguard() {
    	if (keyguardLock == null) {
    		Util.log("KeyguardService::disabling keyguard: new lock");
            keyguardLock = keyguardManager.newKeyguardLock(getPackageName());
            keyguardLock.disableKeyguard();
    	}
    	// Called on every invocation, even when a disable lock is already held; only the
    	// KeyguardLock creation is guarded.
    	keyguardManager.exitKeyguardSecurely(null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// The intent is null when the system restarts this sticky service, and in that case
    	// nothing is done.
    	if (intent != null)
    	{
    		if (intent.getBooleanExtra(EXTRA_LOCK_NOW, false))
    		{
    			if (lockManagerIsEnabled())
    			{
    				/*
    				 * Doing nothing!!!
    				 */
    				Util.log("Boot complete -> Do nothing.");
    			}
    		}
    		else if (intent.getBooleanExtra(EXTRA_PASSWORD_CHANGED, false))
    		{
		        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		        if (km.isKeyguardSecure())
		        {
	    			Util.log("Se ha establecido una contraseña"); //NON-NLS
	    			// Without the VU keyguard flag, a secure keyguard means the password was set
	    			// by someone else, so VU turns itself off.
	    			if (!settings.deviceIsVUKeyguardLocked()) {
	    				Util.log("No he sido yo"); //NON-NLS
	    				Toast.makeText(this, getString(R.string.txt_toast_system_password_changed), Toast.LENGTH_SHORT).show();
	    				settings.setLockManagerIsUserEnabled(false);
	    			}
		        }
    		}
    		else if (intent.getBooleanExtra(EXTRA_ADMIN_DISABLED, false))
    		{
    			Util.log("VoiceUnlock ha sido deshabilitado como administrador.");
				settings.setLockManagerIsUserEnabled(false);
    		}
    	}
    	return START_STICKY;
    }

    /**
     * The branches are checked in order: already active, then a system password VU did not set,
     * then an empty fallback (both disable VU), and only then arm the lock. For example, a flag
     * that is false, an insecure keyguard and a fallback of "1234" take the last branch.
     */
    public void activateKeyguard() {
    	if (settings.deviceIsVUKeyguardLocked()) {
			Util.log("VU Keyguard ya está habilitado, no lo vuelvo a ejecutar."); //NON-NLS
    	} else if (keyguardManager.isKeyguardSecure()) {
    		/*
    		 * The device has been locked by the system and it wasn't locked by VU
    		 */
			Util.log("El dispositivo está bloqueado y no soy yo, me deshabilito."); //NON-NLS
			settings.setLockManagerIsUserEnabled(false);
    	} else if (settings.getFallbackPassword().length() == 0) {
			Util.log("Contraseña de respaldo vacía -> Deshabilito VU."); //NON-NLS
			/*
			 * No valid fallback password set. Disable VU as escape route.
			 */
			settings.setLockManagerIsUserEnabled(false);
    	} else {
			Util.log("Habilito el Keyguarde VoiceUnlock."); //NON-NLS
			enableKeyguard();
			// The flag is set before the password so that the onPasswordChanged event this causes
			// is recognized in onStartCommand as VU's own change.
			settings.setDeviceIsVUKeyguardLocked(true);
			setKeyguardPassword(this, settings.getFallbackPassword());
			// Must-lock is what lets the following lock() call proceed.
			settings.setDeviceMustVULock(true);
    	}
	}

	public void deactivateKeyguard() {
		if (settings.deviceIsVUKeyguardLocked())
		{
			Util.log("Deshabilito el Keyguarde VoiceUnlock."); //NON-NLS
			setKeyguardPassword(this, "");
			// From Lollipop on the system keyguard is left alone, and only the password is
			// cleared.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			{
				disableKeyguard();
			}
			settings.setDeviceIsVUKeyguardLocked(false);
			settings.setDeviceMustVULock(false);
			settings.setDeviceIsVULocked(false);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void lock() {
		// Proceeds only once per arming: it needs must-lock set and the VU lock not yet shown, and
		// it consumes must-lock. It also does nothing during a call, leaving must-lock set for the
		// phone listener's return to idle.
		if (!settings.deviceIsVULocked() && settings.deviceMustVULock()) {
		       TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		       if (tm.getCallState()==TelephonyManager.CALL_STATE_IDLE) {
			       Util.log("VoiceUnlock debe bloquear"); //NON-NLS
			       // lockNow is skipped when the system keyguard is already showing.
			       if (! keyguardManager.inKeyguardRestrictedInputMode())
			       {
			    	   Util.log("Dispositivo no bloqueado -> Bloqueo"); //NON-NLS
			    	   devicePolicyManager.lockNow();
			       }
			       settings.setDeviceIsVULocked(true);
			       settings.setDeviceMustVULock(false);
			       Util.log("Lanzo VoiceUnlock");
			       blockHome();
			       Intent unlockIntent = new Intent();
			       unlockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			    	   // CLEAR_TASK needs API 11, which is why it is guarded and why the method
			    	   // carries TargetApi.
			    	   unlockIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			       }
			       unlockIntent.setAction(Intent.ACTION_MAIN);
			       unlockIntent.addCategory(Intent.CATEGORY_HOME);
			       startActivity(unlockIntent);
		       }
			}
	}

	/**
	 * This reports whether the keyguard is currently showing (restricted input mode), not whether
	 * a password is set.
	 */
	public boolean isKeyguardSecured() {
		return keyguardManager.inKeyguardRestrictedInputMode();
	}

	protected BroadcastReceiver keyguardReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				/*
				 * Keyguard will do its job
				 */
				Util.log("Se apaga la pantalla"); //NON-NLS
				if (lockManagerIsEnabled()) {
					activateKeyguard();
					// activateKeyguard must come first, because it sets the must-lock flag that
					// lock() requires.
					lock();
				}
			} else if (action.equals(Intent.ACTION_SHUTDOWN)) {
				Util.log("ACTION_SHUTDOWN"); //NON-NLS
				if (lockManagerIsEnabled()) {
					Util.log("ACTION_SHUTDOWN -> Activate Keyguard"); //NON-NLS
					// Before power-off the fallback password is made sure to be set on the device,
					// and any VU lock screen is torn down with the flag cleared.
					activateKeyguard();
					if (settings.deviceIsVULocked()) {
						Util.log("ACTION_SHUTDOWN -> Destroy VU Lock"); //NON-NLS
						unblockHome();
						settings.setDeviceIsVULocked(false);
						sendBroadcast(new Intent(FINISH_LOCK_ACTIVITY));
					}
				}
			} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
				Util.log("Se enciende la pantalla");
			} else if (action.equals(Intent.ACTION_USER_PRESENT)) {
				/*
				 * Unlocking Keyguard or VU unlocked the device
				 */
				Util.log("Dispositivo desbloqueado por contraseña"); //NON-NLS
				// Acts only when VU set the password. Home is released and the password is
				// removed, and FINISH_LOCK_ACTIVITY tells the lock screen to close.
				if (settings.deviceIsVUKeyguardLocked()) {
					Util.log("VoiceUnlock está predeterminado -> Deshabilito el keyguard"); //NON-NLS
					disableDefaultIfTemporary();
					unblockHome();
					deactivateKeyguard();
					sendBroadcast(new Intent(FINISH_LOCK_ACTIVITY));
				}
			} else if (action.equals(ACTION_DISABLE_VU_FREE_DEFAULT)) {
				/*
				 * Nothing!!
				 */
			} else if (action.equals(ACTION_DISABLE_VU_PREMIUM_DEFAULT)) {
				/*
				 * Only the PREMIUM version can receive this.
				 * The free version is the one that automatically switches off when the trial is installed.
				 */
				if (settings.lockManagerIsUserEnabled()) {
					settings.setLockManagerIsUserEnabled(false);
					stopLockService();
					Util.log("Soy la premium, me desactivo porque se ha activado la trial."); //NON-NLS
					Toast.makeText(context, R.string.txt_toast_premium_version_disabled, Toast.LENGTH_LONG).show();
				}
			} else if (action.equals(Constants.ACTION_REQUEST_VU_PARAMS)) {
			}
		}
	};
	
	PhoneStateListener phoneStateListener   = new PhoneStateListener() {
			@Override
		  public void onCallStateChanged(int state, String incomingNumber) {
		    // Only a change from the stored state is handled. For example, RINGING while VU-locked
		    // releases Home and sets must-lock; the later IDLE calls lock(), which shows the lock
		    // again.
		    if (state != settings.lastCallState()) {
		      if (state==TelephonyManager.CALL_STATE_IDLE) {
		    	  lock();
		      } else if (settings.deviceIsVULocked() && state!=TelephonyManager.CALL_STATE_IDLE) {
		    	// Device is receiving a call
		    	  unblockHome();
		    	  settings.setDeviceIsVULocked(false);
		    	  settings.setDeviceMustVULock(true);
		      }
		      settings.setLastCallState(state);
		    }
		  }
		};

	/**
	 * Both the user's choice and active admin rights are needed; each event handler checks this
	 * before locking.
	 */
	public boolean lockManagerIsEnabled() {
		return settings.lockManagerIsUserEnabled() && hasAdminRights();
	}
	
	public boolean checkPassword(String pwd) {
		// Requires an exact, case-sensitive match with the stored fallback password.
		return pwd.compareTo(settings.getFallbackPassword()) == 0;
	}
}
