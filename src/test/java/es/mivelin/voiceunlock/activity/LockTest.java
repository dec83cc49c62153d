/*
 * Robolectric tests of locking and unlocking end to end, with the app's services bound through
 * Host. Each test starts from a device set up as a user would leave it: app as default home,
 * device admin, phone-state permission, calibrated microphone, RecordingTest.enrol called, and
 * fallback password 2580. A lock is judged by the device password, the settings flags, the
 * LockActivity component state and a HOME launch, and an unlock by their reverse. Voice comes from
 * espeak-ng speech through the shadow microphone, and broadcasts and phone states drive
 * KeyguardService as the system would.
 */
package es.mivelin.voiceunlock.activity;

import static es.mivelin.voiceunlock.Host.DIGITS;
import static es.mivelin.voiceunlock.Host.OTHER;
import static es.mivelin.voiceunlock.Host.OWNER;
import static es.mivelin.voiceunlock.Host.speech;
import static es.mivelin.voiceunlock.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import es.mivelin.voiceunlock.Host;
import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.model.Constants;
import es.mivelin.voiceunlock.model.VUSettings;
import es.mivelin.voiceunlock.receiver.AdminReceiver;
import es.mivelin.voiceunlock.service.KeyguardService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Locking through KeyguardService and unlocking on LockActivity. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {
	Application app;
	VUSettings settings;
	DevicePolicyManager dpm;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		settings = new VUSettings(app);
		dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Bound before any activity starts, so the activities' connections find the binders.
		Host.bindServices();
		Host.chooseAsDefaultHome();
		Host.grantDeviceAdmin();
		Host.grant(Manifest.permission.READ_PHONE_STATE);
		settings.setMicCalibrado(true);
		RecordingTest.enrol();
		settings.setFallbackPassword("2580");
	}

	boolean lockActivityEnabled() {
		// Only an explicit ENABLED counts; the default state reads as not enabled.
		return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, LockActivity.class))
				== PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
	}

	void assertLocked() {
		// While locked, the fallback password is the device password.
		assertEquals("2580", shadowOf(dpm).getLastSetPassword());
		assertTrue(settings.deviceIsVULocked() && settings.deviceIsVUKeyguardLocked());
		assertTrue(lockActivityEnabled());
		// getNextStartedActivity removes the intent it returns, so each lock must launch HOME
		// anew.
		Intent home = shadowOf(app).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertEquals(Intent.ACTION_MAIN, home.getAction());
	}

	void assertUnlocked(LockActivity screen) {
		assertTrue(screen.isFinishing());
		assertEquals("", shadowOf(dpm).getLastSetPassword());
		assertFalse(settings.deviceIsVULocked() || settings.deviceIsVUKeyguardLocked() || settings.deviceMustVULock());
		assertFalse(lockActivityEnabled());
		assertTrue(settings.lastUnlockDate().length() > 0);
		// Exactly one unlock is expected per test.
		assertEquals(1, settings.nUnlocks());
	}

	LockActivity lockScreen() {
		// The HOME intent that starts the lock screen once it is the preferred home.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		intent.setComponent(new ComponentName(app, LockActivity.class));
		return Host.start(LockActivity.class, intent).get();
	}

	LockActivity speak(LockActivity screen, String voice) throws Exception {
		// Default 20× speed; after the WAV the microphone gives silence, which ends the take.
		Host.microphone(speech(voice, 1, DIGITS));
		screen.controlButton.performClick();
		// The button is enabled again only in onPostExecute, so this waits for verification and
		// not just for the end of the take.
		waitFor(() -> !screen.isRecording && screen.controlButton.isEnabled(), 20000);
		return screen;
	}

	@Test
	public void lockNowLocksAndStartsTheLockScreen() {
		MainActivity main = Host.start(MainActivity.class).get();
		main.findViewById(R.id.btn_lock).performClick();
		assertLocked();
		assertTrue(settings.lockManagerIsTemporaryEnabled());
	}

	@Test
	public void lockNowAsksForEachMissingStep() {
		// Each step removes one more prerequisite and expects the click to report it. The checks
		// must therefore run in the reverse order of removal: home, admin, calibration, signature,
		// fallback password, permission.
		shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		MainActivity main = Host.start(MainActivity.class).get();
		main.findViewById(R.id.btn_lock).performClick();
		assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

		settings.setFallbackPassword("");
		main.findViewById(R.id.btn_lock).performClick();
		assertEquals(app.getString(R.string.txt_lock_needs_password), ShadowToast.getTextOfLatestToast());

		Host.bioVox.deleteSignature();
		main.findViewById(R.id.btn_lock).performClick();
		// A missing signature is reported with CONFIRM_TYPE 2, and an uncalibrated microphone
		// further down with CONFIRM_TYPE 1.
		assertEquals(2, shadowOf(main).getNextStartedActivity().getIntExtra("CONFIRM_TYPE", 0));

		settings.setMicCalibrado(false);
		main.findViewById(R.id.btn_lock).performClick();
		Intent confirm = shadowOf(main).getNextStartedActivity();
		assertEquals(ConfirmActivity.class.getName(), confirm.getComponent().getClassName());
		assertEquals(1, confirm.getIntExtra("CONFIRM_TYPE", 0));

		dpm.removeActiveAdmin(new ComponentName(app, AdminReceiver.class));
		main.findViewById(R.id.btn_lock).performClick();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(main).getNextStartedActivity().getAction());

		app.getPackageManager().clearPackagePreferredActivities(app.getPackageName());
		main.findViewById(R.id.btn_lock).performClick();
		assertEquals(app.getString(R.string.txt_wizard_1), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		// Without a default home, nothing is locked.
		assertFalse(settings.deviceIsVULocked());
	}

	@Test
	public void theOwnersVoiceUnlocks() throws Exception {
		// The unlock must clear this temporary enable, as the last assertion checks.
		Host.keyguard.temporaryEnableLockManager();
		Host.keyguard.activateKeyguard();
		Host.keyguard.lock();
		assertLocked();
		LockActivity screen = speak(lockScreen(), OWNER);
		assertUnlocked(screen);
		assertFalse(settings.lockManagerIsTemporaryEnabled());
	}

	@Test
	public void anotherVoiceIsRejectedAndThenTheFallbackPasswordUnlocks() throws Exception {
		// Two rejections open the password field; a single one does not.
		settings.setNIntentos(2);
		Host.keyguard.activateKeyguard();
		Host.keyguard.lock();
		LockActivity screen = lockScreen();
		speak(screen, OTHER);
		assertFalse(screen.isFinishing());
		assertEquals(View.GONE, screen.passwordView.getVisibility());
		speak(screen, OTHER);
		assertEquals(View.VISIBLE, screen.passwordView.getVisibility());

		EditText password = screen.findViewById(R.id.edt_modal_pwd);
		password.setText("1111");
		screen.findViewById(R.id.btn_unlock).performClick();
		// A wrong password keeps the screen open.
		assertEquals(app.getString(R.string.txt_toast_wrong_fallback_password), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		password.setText("2580");
		screen.findViewById(R.id.btn_unlock).performClick();
		assertUnlocked(screen);
	}

	@Test
	public void lockScreenClosesWhenNotLockedOrOnFinishBroadcast() {
		// The installing extra finishes the screen even while the device is locked.
		Intent choosing = new Intent(app, LockActivity.class).putExtra(KeyguardService.EXTRA_INSTALLING_APP, true);
		settings.setDeviceIsVULocked(true);
		assertTrue(Host.start(LockActivity.class, choosing).get().isFinishing());

		LockActivity screen = lockScreen();
		assertFalse(screen.isFinishing());
		// Back is ignored.
		screen.onBackPressed();
		assertFalse(screen.isFinishing());
		app.sendBroadcast(new Intent(KeyguardService.FINISH_LOCK_ACTIVITY));
		// The broadcast is delivered on the main looper, which waitFor runs.
		waitFor(screen::isFinishing, 1000);
		assertTrue(screen.isFinishing());

		settings.setDeviceIsVULocked(false);
		assertTrue(lockScreen().isFinishing());
	}

	@Test
	public void screenOffLocksAndUserPresentUnlocks() {
		// Screen off locks only when the lock manager is user-enabled.
		settings.setLockManagerIsUserEnabled(true);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		waitFor(settings::deviceIsVULocked, 1000);
		assertLocked();

		LockActivity screen = lockScreen();
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		waitFor(screen::isFinishing, 1000);
		assertTrue(screen.isFinishing());
		// User present clears the device password and both lock flags.
		assertEquals("", shadowOf(dpm).getLastSetPassword());
		assertFalse(settings.deviceIsVULocked() || settings.deviceIsVUKeyguardLocked());
	}

	@Test
	public void shutdownKeepsTheDevicePasswordAndClosesTheLockScreen() {
		settings.setLockManagerIsUserEnabled(true);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		waitFor(settings::deviceIsVULocked, 1000);
		LockActivity screen = lockScreen();
		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		waitFor(screen::isFinishing, 1000);
		assertTrue(screen.isFinishing());
		assertFalse(settings.deviceIsVULocked());
		assertFalse(lockActivityEnabled());
		// Unlike an unlock, shutdown leaves the fallback password as the device password.
		assertEquals("2580", shadowOf(dpm).getLastSetPassword());
	}

	@Test
	public void aCallLiftsTheLockAndItsEndLocksAgain() {
		settings.setLockManagerIsUserEnabled(true);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		waitFor(settings::deviceIsVULocked, 1000);
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// Ringing lifts the lock but keeps deviceMustVULock, so the end of the call locks the
		// device again.
		Host.waitFor(() -> !settings.deviceIsVULocked(), 1000);
		assertFalse(settings.deviceIsVULocked());
		assertTrue(settings.deviceMustVULock());
		assertFalse(lockActivityEnabled());

		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		Host.waitFor(settings::deviceIsVULocked, 1000);
		assertTrue(settings.deviceIsVULocked());
		assertTrue(lockActivityEnabled());
	}

	@Test
	public void onlyTheFreeVersionHoldingThePermissionTurnsTheLockOff() {
		settings.setLockManagerIsUserEnabled(true);
		Intent disable = new Intent(KeyguardService.ACTION_DISABLE_VU_PREMIUM_DEFAULT);
		// Without PERMISSION_VU_PARAMS, the broadcast changes nothing.
		app.sendBroadcast(disable);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(settings.lockManagerIsUserEnabled());
		Host.grant(Constants.PERMISSION_VU_PARAMS);
		app.sendBroadcast(disable);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(settings.lockManagerIsUserEnabled());
		assertEquals(app.getString(R.string.txt_toast_premium_version_disabled), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void adminEventsReachTheKeyguardService() {
		settings.setLockManagerIsUserEnabled(true);
		AdminReceiver receiver = new AdminReceiver();
		// Started services are only recorded here, so the test passes each intent to
		// Host.keyguard.onStartCommand itself.
		shadowOf(app).clearStartedServices();
		receiver.onEnabled(app, new Intent());
		Intent enabled = shadowOf(app).getNextStartedService();
		assertTrue(enabled.getBooleanExtra(KeyguardService.EXTRA_ADMIN_ENABLED, false));
		Host.keyguard.onStartCommand(enabled, 0, 1);
		assertTrue(settings.lockManagerIsUserEnabled());

		// With a secure system keyguard, a password change turns the lock manager off and shows a
		// toast.
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
		receiver.onPasswordChanged(app, new Intent());
		Host.keyguard.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		assertEquals(app.getString(R.string.txt_toast_system_password_changed), ShadowToast.getTextOfLatestToast());
		assertFalse(settings.lockManagerIsUserEnabled());

		settings.setLockManagerIsUserEnabled(true);
		receiver.onDisabled(app, new Intent());
		Host.keyguard.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		assertFalse(settings.lockManagerIsUserEnabled());
	}
}
