/*
 * Robolectric tests of SettingsActivity: how it opens, the state it shows, the spinners that write
 * to VUSettings, the engine and the system settings, and the fallback-password dialogs. open() and
 * select() idle the main looper, so spinner selection callbacks have been handled before the
 * asserts. Each password dialog is answered with one Host.typePassword call. setUp stores "1234"
 * as the fallback password, which the tests type to pass the current-password check.
 */
package es.mivelin.voiceunlock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.ToggleButton;

import es.mivelin.voiceunlock.Host;
import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.model.VUSettings;
import es.mivelin.voiceunlock.service.BioVoxService;
import es.mivelin.voiceunlock.service.KeyguardService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	Application app;
	VUSettings settings;
	SettingsActivity screen;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		settings = new VUSettings(app);
		Host.bindServices();
		// The password toggle shows as on, and every password change or lock enable must first get
		// past this value.
		settings.setFallbackPassword("1234");
	}

	void open() {
		screen = Host.start(SettingsActivity.class).get();
		// Lets the work posted during creation, such as the initial spinner selections, run before
		// the test reads the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void select(android.widget.Spinner spinner, int position) {
		spinner.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void screenOpensFromTheMainScreenAndShowsItsState() {
		MainActivity main = Host.start(MainActivity.class).get();
		main.findViewById(R.id.btn_settings).performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		settings.setMicCalibrado(true);
		settings.setAtenuarMic(true);
		settings.updateUnlockDate();
		open();
		assertEquals(0, screen.defaultLockSpinner.getSelectedItemPosition());
		// A calibrated and attenuated microphone shows the attenuated-mic text and checks the
		// calibrate toggle.
		assertEquals(app.getString(R.string.txt_info_mic_atenuado), text(R.id.txt_calibration));
		assertTrue(((ToggleButton) screen.findViewById(R.id.btn_calibrate)).isChecked());
		assertTrue(((ToggleButton) screen.findViewById(R.id.btn_password)).isChecked());
		assertEquals("Version 1.0", text(R.id.txt_version));
		assertEquals(app.getString(R.string.txt_last_unlock) + " ", text(R.id.lastUnlockTime));
		screen.findViewById(R.id.btn_calibrate).performClick();
		assertEquals(MicCalibrationActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void securityLevelIsStoredAndGivenToTheEngine() {
		// A level between two steps, as an import can give, is shown and kept
		settings.setSecurityLevel(72);
		Host.bioVox.changeSecurityLevel(72);
		open();
		// Level 72 shows as position 14. Choosing position 7 writes 35 to both places, which is 7
		// × 5.
		assertEquals(14, screen.securityLevelsSpinner.getSelectedItemPosition());
		assertEquals(72, settings.securityLevel());
		assertEquals(72, Host.bioVox.currentSecurityLevel());
		select(screen.securityLevelsSpinner, 7);
		assertEquals(35, settings.securityLevel());
		assertEquals(35, Host.bioVox.currentSecurityLevel());
	}

	@Test
	public void fallbackPasswordChecksTheCurrentOneLengthAndConfirmation() {
		open();
		// The first dialog asks for the current password, so the wrong value 9999 stops here with
		// a toast.
		screen.findViewById(R.id.btn_password).performClick();
		Host.typePassword("9999");
		assertEquals(app.getString(R.string.txt_wrong_password), ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.btn_password).performClick();
		Host.typePassword("1234");
		// After the correct current password, a three-digit new password keeps the OK button
		// disabled.
		Host.typePassword("567");
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		Host.typePassword("5678");
		// A mismatched confirmation keeps the old password.
		Host.typePassword("5679");
		assertEquals(app.getString(R.string.txt_passwords_dont_match), ShadowToast.getTextOfLatestToast());
		assertEquals("1234", settings.getFallbackPassword());
		screen.findViewById(R.id.btn_password).performClick();
		Host.typePassword("1234");
		Host.typePassword("5678");
		Host.typePassword("5678");
		assertEquals("5678", settings.getFallbackPassword());
	}

	@Test
	public void defaultLockGoesThroughItsChecksThenEnablesAndDisables() throws Exception {
		open();
		// With none of the prerequisites met, choosing position 1 only shows the first wizard
		// toast.
		select(screen.defaultLockSpinner, 1);
		assertEquals(app.getString(R.string.txt_wizard_1), ShadowToast.getTextOfLatestToast());
		assertFalse(settings.lockManagerIsUserEnabled());

		// Default home, device admin, phone-state permission, a calibrated microphone and a
		// voiceprint are set up before the second attempt.
		Host.chooseAsDefaultHome();
		Host.grantDeviceAdmin();
		Host.grant(Manifest.permission.READ_PHONE_STATE);
		settings.setMicCalibrado(true);
		RecordingTest.enrol();
		open();
		select(screen.defaultLockSpinner, 1);
		Host.typePassword("0000");
		assertEquals(app.getString(R.string.txt_toast_wrong_fallback_password), ShadowToast.getTextOfLatestToast());
		// A wrong fallback password puts the spinner back at position 0.
		assertEquals(0, screen.defaultLockSpinner.getSelectedItemPosition());
		select(screen.defaultLockSpinner, 1);
		Host.typePassword("1234");
		assertTrue(settings.lockManagerIsUserEnabled());
		// Enabling the lock starts KeyguardService.
		assertEquals(KeyguardService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		select(screen.defaultLockSpinner, 0);
		assertFalse(settings.lockManagerIsUserEnabled());
		// Turning it off also opens the system security settings.
		assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
	}

	@Test
	public void autolockShowsAndWritesTheScreenTimeout() throws Exception {
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
		open();
		// A 60000 ms timeout shows as position 2, and choosing position 4 writes 300000 ms.
		assertEquals(2, screen.autolockSpinner.getSelectedItemPosition());
		select(screen.autolockSpinner, 4);
		assertEquals(300000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
	}

	@Test
	public void attemptsAndAutoLearnAreStored() {
		open();
		select(screen.nIntentosSpinner, 3);
		// Position 3 stores 4 attempts along with the position itself.
		assertEquals(4, settings.nIntentos());
		assertEquals(3, settings.nIntentosPos());
		screen.findViewById(R.id.btn_autoLearn).performClick();
		assertTrue(settings.autoLearnActivado());
		// Opened before the voice service connects, the screen keeps the stored attempts
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, BioVoxService.class));
		open();
		assertEquals(3, screen.nIntentosSpinner.getSelectedItemPosition());
		assertEquals(4, settings.nIntentos());
	}
}
