/*
 * After this app's package is replaced, migrates the stored preferences and restarts
 * KeyguardService. It opens the preferences file named after the package and logs every entry. It
 * writes N_INTENTOS_POS from N_INTENTOS when only the latter exists, and removes CURRENT_LOCK_TIME
 * and LONG_LOCK_TIME. Finally it starts the service so locking resumes after the update.
 */
package es.mivelin.voiceunlock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import es.mivelin.voiceunlock.service.KeyguardService;
import es.mivelin.voiceunlock.util.Util;

import java.util.Map;

public class UpgradeReceiver extends BroadcastReceiver {

	private SharedPreferences preferences;

    @Override
    public void onReceive(Context context, Intent intent) {
    	// MY_PACKAGE_REPLACED carries no data URI
    	String packageName = intent.getData() != null ? intent.getData().getSchemeSpecificPart() : null;
    	Util.log("Recibido: " + intent.getAction() + " sobre el paquete: " + packageName);
        // Because && binds tighter than ||, PACKAGE_REPLACED is accepted only when its data names
        // this package, while MY_PACKAGE_REPLACED is always accepted.
        if (    Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction()) && context.getPackageName().equals(packageName) ||
                Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            //This intent is received when package replaced (Updated)
            Util.log("Packete actualizado");
        	preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    		Map<String, ?> all = preferences.getAll();
    		for (Map.Entry<String, ?> entry : all.entrySet())
    		{
    			Util.log( "Pref: " + entry.getKey() + ": " + entry.getValue().toString() + ": " + entry.getValue().getClass().toString()); //NON-NLS
    		}
    		// This runs only once: after N_INTENTOS_POS is written, the check fails on later
    		// upgrades. For example, a stored N_INTENTOS of 5 yields N_INTENTOS_POS of 4.
    		if (!preferences.contains("N_INTENTOS_POS") && preferences.contains("N_INTENTOS"))
    		{
    			Util.log("No se ha detectado N_INTENTOS_POS: Lo creo"); //NON-NLS
    			preferences.edit().putInt("N_INTENTOS_POS", preferences.getInt("N_INTENTOS", 3)-1).commit();
    		}
    		if (preferences.contains("CURRENT_LOCK_TIME"))
    		{
    			Util.log("Se ha detectado KEY_CURRENT_LOCK_TIME: Lo borro"); //NON-NLS
    			preferences.edit().remove("CURRENT_LOCK_TIME").commit();
    		}
    		if (preferences.contains("LONG_LOCK_TIME"))
    		{
    			Util.log("Se ha detectado KEY_LONG_LOCK_TIME: Lo borro"); //NON-NLS
    			preferences.edit().remove("LONG_LOCK_TIME").commit();
    		}
        	// The intent has no extras, so onStartCommand takes none of its branches; starting it
        	// still runs onCreate if the service was not already alive.
        	context.startService(new Intent(context, KeyguardService.class));
        } 
    }
}
