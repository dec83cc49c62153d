/*
 * Forwards device-admin events to KeyguardService. Each callback calls the superclass, then starts
 * the service with one boolean extra that names the event, and the service's onStartCommand
 * decides what to do with it.
 */
package es.mivelin.voiceunlock.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import es.mivelin.voiceunlock.service.KeyguardService;

public class AdminReceiver extends DeviceAdminReceiver {
	@Override
	public void onPasswordChanged(Context context, Intent intent) {
	    super.onPasswordChanged(context, intent);
	    Intent lockIntent = new Intent(context, KeyguardService.class);
	    lockIntent.putExtra(KeyguardService.EXTRA_PASSWORD_CHANGED, true);
	    context.startService(lockIntent);
	}

	@Override
	public void onEnabled(Context context, Intent intent) {
	    super.onEnabled(context, intent);
	    Intent lockIntent = new Intent(context, KeyguardService.class);
	    // onStartCommand has no branch for EXTRA_ADMIN_ENABLED, so this start only makes sure the
	    // service is running and has run onCreate.
	    lockIntent.putExtra(KeyguardService.EXTRA_ADMIN_ENABLED, true);
	    context.startService(lockIntent);
	};

	@Override
	public void onDisabled(Context context, Intent intent) {
	    super.onDisabled(context, intent);
	    Intent lockIntent = new Intent(context, KeyguardService.class);
	    lockIntent.putExtra(KeyguardService.EXTRA_ADMIN_DISABLED, true);
	    context.startService(lockIntent);
	};
}
