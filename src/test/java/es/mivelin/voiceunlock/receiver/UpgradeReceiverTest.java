/*
 * Checks UpgradeReceiver: a replaced-package broadcast naming another package does nothing, while
 * ACTION_MY_PACKAGE_REPLACED rewrites preference keys from the old layout and starts
 * KeyguardService.
 */
package es.mivelin.voiceunlock.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import es.mivelin.voiceunlock.service.KeyguardService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpgradeReceiverTest {
	@Test
	public void anUpgradeMigratesThePreferencesAndStartsTheKeyguardService() {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences preferences = app.getSharedPreferences(app.getPackageName(), 0);
		// Preferences as an older install leaves them.
		preferences.edit().putInt("N_INTENTOS", 4).putLong("CURRENT_LOCK_TIME", 1).putLong("LONG_LOCK_TIME", 2).commit();

		// Another package's replacement starts no service and migrates nothing.
		new UpgradeReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:other.app")));
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(preferences.contains("N_INTENTOS_POS"));

		new UpgradeReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		// N_INTENTOS 4 is stored as N_INTENTOS_POS 3, and both lock-time keys are removed.
		assertEquals(3, preferences.getInt("N_INTENTOS_POS", 0));
		assertFalse(preferences.contains("CURRENT_LOCK_TIME") || preferences.contains("LONG_LOCK_TIME"));
		assertEquals(KeyguardService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
