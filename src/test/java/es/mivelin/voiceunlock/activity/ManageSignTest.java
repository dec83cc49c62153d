/*
 * Robolectric tests of ManageSignActivity. They cover the shown voiceprint date and quality, the
 * security-level bar, the delete, test and add buttons, and the toasts that refuse those buttons.
 * Actions that need the user's consent go through ConfirmActivity, started for a result. confirm()
 * launches that activity from the recorded request, presses OK and passes RESULT_OK back by hand
 * with receiveResult. Voiceprints come from RecordingTest.enrol, and the engine's state is read
 * through Host.bioVox.
 */
package es.mivelin.voiceunlock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import es.mivelin.voiceunlock.Host;
import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.model.VUSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Voiceprint management, with its confirmation screen. */
@RunWith(RobolectricTestRunner.class)
public class ManageSignTest {
	Application app;
	VUSettings settings;
	ManageSignActivity screen;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		settings = new VUSettings(app);
		Host.bindServices();
		// A calibrated microphone stops the test and add buttons from asking for calibration
		// first. anUncalibratedMicrophoneLeadsToCalibration clears it to reach that path.
		settings.setMicCalibrado(true);
		// A new process on a device: the one-instance guard starts clear
		ManageSignActivity.isRunning = false;
	}

	void open() {
		screen = Host.start(ManageSignActivity.class).get();
	}

	/**
	 * getNextStartedActivity removes the entry it returns, so each call reads the next started
	 * screen in order.
	 */
	String started() {
		return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
	}

	/** Runs ConfirmActivity as the screen asked for it and answers OK. */
	void confirm(int type) {
		// The CONFIRM_TYPE the screen sent must match the caller's expectation. In these tests,
		// delete asks with 3, replacing an existing voiceprint with 4, and calibration with 1.
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(type, request.intent.getIntExtra("CONFIRM_TYPE", 0));
		ConfirmActivity confirm = Host.start(ConfirmActivity.class, request.intent).get();
		confirm.findViewById(R.id.btn_confirm).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
		// Delivers the OK result to the screen's onActivityResult with the original request
		// intent.
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
	}

	@Test
	public void showsTheVoiceprintAndSetsTheSecurityLevel() throws Exception {
		RecordingTest.enrol();
		MainActivity main = Host.start(MainActivity.class).get();
		main.findViewById(R.id.btn_sign).performClick();
		assertEquals(ManageSignActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		open();
		// The shown date is compared with today, upper-cased, so the enrolment just made is the
		// one displayed.
		assertEquals(new SimpleDateFormat("MMM dd, yyyy").format(new Date()).toUpperCase(), screen.dateText.getText().toString());
		assertTrue(screen.qualityText.getText().toString().matches("\\d+% - .+"));
		// The asserts fit five level points per bar step. Two steps right from progress 10 give
		// progress 12, which is 12 × 5 = 60, and a level of 72 shows as progress 14.
		assertEquals(10, screen.securityLevelBar.getProgress());
		// The user moves the bar two steps up
		for (int i = 0; i < 2; i++)
			screen.securityLevelBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(60, settings.securityLevel());
		// One bar move updates both the stored setting and the running engine.
		assertEquals(60, Host.bioVox.currentSecurityLevel());
		assertEquals("  " + app.getString(R.string.txt_securitylevel) + ": 60  ", screen.securityLevelTxt.getText().toString());

		// A level between two steps, as an import can give, is shown and kept
		Host.bioVox.changeSecurityLevel(72);
		settings.setSecurityLevel(72);
		// Pausing and resuming makes the screen read the level again, so the bar reflects 72 set
		// from outside.
		screen.onPause();
		screen.onResume();
		assertEquals(14, screen.securityLevelBar.getProgress());
		assertEquals(72, settings.securityLevel());
		assertEquals(72, Host.bioVox.currentSecurityLevel());
	}

	@Test
	public void deleteAfterConfirmation() throws Exception {
		RecordingTest.enrol();
		ActivityController<ManageSignActivity> caller = Host.start(ManageSignActivity.class);
		screen = caller.get();
		screen.findViewById(R.id.btn_delete).performClick();
		// Peeked rather than taken, so the request stays queued for confirm() to consume after the
		// message and theme checks.
		ShadowActivity.IntentForResult request = shadowOf(screen).peekNextStartedActivityForResult();
		ConfirmActivity confirm = Host.start(ConfirmActivity.class, request.intent).get();
		assertEquals(app.getString(R.string.txt_confirm_delete), ((TextView) confirm.findViewById(R.id.txt_message)).getText().toString());
		// Under a translucent window Android pauses the screen below and keeps it started
		assertTrue(confirm.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowIsTranslucent }).getBoolean(0, false));
		// The screen is paused around the confirmation and resumed after it, following the
		// lifecycle described above.
		caller.pause();
		confirm(3);
		caller.resume();
		// A confirmed delete leaves no signatures and a creation date of 0, and empties both text
		// views.
		assertEquals(0, Host.bioVox.numOfSignatures());
		assertEquals(0, settings.signCreationDate());
		assertEquals("", screen.dateText.getText().toString());
		assertEquals("", screen.qualityText.getText().toString());
		screen.findViewById(R.id.btn_test).performClick();
		assertEquals(app.getString(R.string.txt_no_voiceprint_to_test), ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.btn_delete).performClick();
		assertEquals(app.getString(R.string.txt_no_voiceprint_to_delete), ShadowToast.getTextOfLatestToast());

		// A new voiceprint in another voice, discarded: there was none before it
		screen.findViewById(R.id.btn_add).performClick();
		assertEquals(NewSignActivity.class.getName(), started());
		// The other speaker's voiceprint is computed but not kept. The wait allows up to 30000 ms
		// for the cancel button to appear.
		NewSignActivity other = RecordingTest.record(NewSignActivity.class, Host.speech(Host.OTHER, 1, Host.LONG_TEXT));
		assertTrue(Host.waitFor(() -> other.cancelButton.getVisibility() == View.VISIBLE, 30000));
		other.cancelButton.performClick();
		// Discarding brings back nothing, because the deleted voiceprint is not restored.
		assertEquals(0, Host.bioVox.numOfSignatures());
		// The app starts again, and its engine reads the signatures file anew
		caller.pause().stop().destroy();
		// Binds again so that Host.bioVox is a new engine instance with nothing held in memory.
		Host.bindServices();
		open();
		assertEquals(0, Host.bioVox.numOfSignatures());
		screen.findViewById(R.id.btn_test).performClick();
		assertEquals(app.getString(R.string.txt_no_voiceprint_to_test), ShadowToast.getTextOfLatestToast());
		// A voiceprint saved after the delete is kept
		RecordingTest.enrol();
		Host.bindServices();
		// The owner's digits match the saved voiceprint with a first score of exactly 1, checked
		// with a delta of 0.
		assertEquals(1f, Host.bioVox.verifySpeaker(Host.readWav(Host.speech(Host.OWNER, 1, Host.DIGITS)), 16000)[0], 0);
	}

	@Test
	public void testAndAddOpenTheirScreens() throws Exception {
		open();
		// While the voice service is away, taps wait for it
		screen.bioVoxServiceConnection.onServiceDisconnected(null);
		for (int id : new int[] { R.id.btn_test, R.id.btn_delete, R.id.btn_add })
			screen.findViewById(id).performClick();
		// None of the three taps started a screen while the service was disconnected.
		assertNull(shadowOf(screen).getNextStartedActivity());
		// Reconnects with the binder that Host.bioVox itself returns.
		screen.bioVoxServiceConnection.onServiceConnected(null, Host.bioVox.onBind(null));
		screen.findViewById(R.id.btn_test).performClick();
		assertEquals(app.getString(R.string.txt_no_voiceprint_to_test), ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.btn_add).performClick();
		assertEquals(NewSignActivity.class.getName(), started());

		RecordingTest.enrol();
		screen.findViewById(R.id.btn_test).performClick();
		assertEquals(TestSignActivity.class.getName(), started());
		screen.findViewById(R.id.btn_add).performClick();
		// Once a voiceprint exists, add first asks for confirmation of type 4 and only then starts
		// NewSignActivity.
		confirm(4);
		assertEquals(NewSignActivity.class.getName(), started());
	}

	@Test
	public void refusedWhileAVoiceprintIsBeingCreated() {
		// With creation in progress, opening the screen goes straight to NewSignActivity, and
		// delete and add each answer with their own toast.
		settings.setCreating(true);
		open();
		assertEquals(NewSignActivity.class.getName(), started());
		screen.findViewById(R.id.btn_delete).performClick();
		assertEquals(app.getString(R.string.txt_cannot_delete_during_voiceprint_update), ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.btn_add).performClick();
		assertEquals(app.getString(R.string.txt_cannot_override_during_voiceprint_update), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anUncalibratedMicrophoneLeadsToCalibration() {
		settings.setMicCalibrado(false);
		open();
		screen.findViewById(R.id.btn_test).performClick();
		confirm(1);
		assertEquals(MicCalibrationActivity.class.getName(), started());
	}
}
