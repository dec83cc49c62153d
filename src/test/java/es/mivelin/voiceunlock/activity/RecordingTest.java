/*
 * Robolectric tests of the recording screens, fed with WAV speech from Host.speech through
 * Host.microphone. record() points the microphone at a file and starts the screen. It presses the
 * control button only if recording has not already begun, and the tests then poll with waitFor
 * until the screen finishes or shows its buttons. In these tests the second argument of speech
 * sets the loudness: 1 is normal, 0.1 gives a low voice, 0.03 a soft calibration, and 0 silence.
 * enrol() is shared with the other test classes and saves an owner voiceprint through the engine
 * without any screen.
 */
package es.mivelin.voiceunlock.activity;

import static es.mivelin.voiceunlock.Host.DIGITS;
import static es.mivelin.voiceunlock.Host.LONG_TEXT;
import static es.mivelin.voiceunlock.Host.OTHER;
import static es.mivelin.voiceunlock.Host.OWNER;
import static es.mivelin.voiceunlock.Host.speech;
import static es.mivelin.voiceunlock.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.view.View;

import es.mivelin.voiceunlock.Host;
import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.model.VUSettings;
import es.mivelin.voiceunlock.service.BioVoxService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The recording screens: calibration, voiceprint creation and voiceprint test. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
	VUSettings settings;

	@Before
	public void setUp() {
		// Sets up Host.bioVox, which enrol and the service test use directly.
		Host.bindServices();
		settings = new VUSettings(RuntimeEnvironment.getApplication());
	}

	/**
	 * Computes a signature from the owner's long text at 16000 Hz and saves it. Computing alone
	 * leaves it pending, as notificationActionsSaveOrDiscard shows with isCreated staying true
	 * until confirmed.
	 */
	static void enrol() throws Exception {
		Host.bioVox.calculateSignatureFromBuffer(Host.readWav(speech(OWNER, 1, LONG_TEXT)), 16000);
		Host.bioVox.saveSignatures(true, 0);
	}

	static <T extends BioVoxActivity> T record(Class<T> screen, File wav) throws Exception {
		Host.microphone(wav);
		T activity = Host.start(screen).get();
		// Pressing happens only when the screen did not start recording on its own, so the button
		// is pressed at most once.
		if (!activity.isRecording)
			activity.findViewById(R.id.btn_control).performClick();
		return activity;
	}

	@Test
	public void calibrationAttenuatesALoudMicrophoneOnly() throws Exception {
		// At loudness 1, calibration succeeds and turns attenuation on. At 0.03 it still succeeds
		// but turns attenuation off.
		MicCalibrationActivity loud = record(MicCalibrationActivity.class, speech(OWNER, 1, DIGITS));
		assertTrue(waitFor(loud::isFinishing, 20000));
		assertEquals(Activity.RESULT_OK, shadowOf(loud).getResultCode());
		assertTrue(settings.micCalibrado());
		assertTrue(settings.atenuarMicActivado());

		MicCalibrationActivity soft = record(MicCalibrationActivity.class, speech(OWNER, 0.03, DIGITS));
		assertTrue(waitFor(soft::isFinishing, 20000));
		assertTrue(settings.micCalibrado());
		assertFalse(settings.atenuarMicActivado());
	}

	@Test
	public void newVoiceprintIsShownAndSaved() throws Exception {
		NewSignActivity screen = record(NewSignActivity.class, speech(OWNER, 1, LONG_TEXT));
		// The OK button appears once the signature is computed; the wait allows up to 30000 ms.
		assertTrue(waitFor(() -> screen.okButton.getVisibility() == View.VISIBLE, 30000));
		// The percentage text ends in "% - ", and the quality words are in the separate
		// qualityLevel view.
		assertTrue(screen.percentageText.getText().toString().matches("\\d+% - "));
		assertTrue(screen.qualityLevel.getText().length() > 0);

		// OK stores the date and quality and writes both files under VoiceUnlock in the app's
		// files directory.
		screen.okButton.performClick();
		assertTrue(screen.isFinishing());
		assertTrue(settings.signCreationDate() > 0);
		assertTrue(settings.lastVoiceprintQuality() > 0);
		assertTrue(new File(screen.getFilesDir(), "VoiceUnlock/VU.sign.cons").exists());
		assertTrue(new File(screen.getFilesDir(), "VoiceUnlock/VU.sign.feat").exists());
	}

	@Test
	public void discardRestoresThePreviousVoiceprint() throws Exception {
		enrol();
		NewSignActivity screen = record(NewSignActivity.class, speech(OTHER, 1, LONG_TEXT));
		assertTrue(waitFor(() -> screen.cancelButton.getVisibility() == View.VISIBLE, 30000));
		screen.cancelButton.performClick();
		assertFalse(settings.isCreated());
		assertEquals(1f, Host.bioVox.verifySpeaker(Host.readWav(speech(OWNER, 1, DIGITS)), 16000)[0], 0);
	}

	@Test
	public void notificationActionsSaveOrDiscard() throws Exception {
		BioVoxService service = Host.bioVox;
		// A sticky restart by the system brings no intent
		assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
		// A computed signature is pending (isCreated) until the confirm intent saves it and sets
		// the creation date.
		service.calculateSignatureFromBuffer(Host.readWav(speech(OWNER, 1, LONG_TEXT)), 16000);
		assertTrue(settings.isCreated());
		service.onStartCommand(new Intent(BioVoxService.MSG_CONFIRM_SIGNATURE), 0, 1);
		assertFalse(settings.isCreated());
		assertTrue(settings.signCreationDate() > 0);

		// Discarding the other speaker's pending signature keeps the owner's, which still scores
		// exactly 1.
		service.calculateSignatureFromBuffer(Host.readWav(speech(OTHER, 1, LONG_TEXT)), 16000);
		service.onStartCommand(new Intent(BioVoxService.MSG_DISCARD_SIGNATURE), 0, 1);
		assertFalse(settings.isCreated());
		assertEquals(1f, service.verifySpeaker(Host.readWav(speech(OWNER, 1, DIGITS)), 16000)[0], 0);
	}

	@Test
	public void testAcceptsTheOwnerAndRejectsAnotherVoice() throws Exception {
		enrol();
		TestSignActivity owner = record(TestSignActivity.class, speech(OWNER, 1, DIGITS));
		assertTrue(waitFor(owner::isFinishing, 20000));
		Intent result = shadowOf(owner).getNextStartedActivity();
		assertEquals(TestSignResultActivity.class.getName(), result.getComponent().getClassName());
		assertTrue(result.getBooleanExtra("EXTRA_ACCEPTED", false));
		// An accepted result must also carry a matching score above 0.5.
		assertTrue(result.getFloatExtra("EXTRA_MATCHING_SCORE", 0) > 0.5);

		TestSignActivity other = record(TestSignActivity.class, speech(OTHER, 1, DIGITS));
		assertTrue(waitFor(other::isFinishing, 20000));
		// The default true means a result without EXTRA_ACCEPTED fails this assert too.
		assertFalse(shadowOf(other).getNextStartedActivity().getBooleanExtra("EXTRA_ACCEPTED", true));
	}

	@Test
	public void silenceEndsWithoutVoiceAndATooShortPhraseIsRefused() throws Exception {
		enrol();
		// Silence ends as FIN_SIN_VOZ with the _vu toast and starts no result screen.
		TestSignActivity silence = record(TestSignActivity.class, speech(OWNER, 0, DIGITS));
		assertTrue(waitFor(silence::isFinishing, 20000));
		assertEquals(BioVoxActivity.EstadosGrabacion.FIN_SIN_VOZ, silence.EG);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.txt_toast_not_enought_audio_to_verify_vu), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(silence).getNextStartedActivity());

		// The single word "yes" is voiced but too short, and it gets the _bv toast instead.
		TestSignActivity shortPhrase = record(TestSignActivity.class, speech(OWNER, 1, "yes"));
		assertTrue(waitFor(shortPhrase::isFinishing, 20000));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.txt_toast_not_enought_audio_to_verify_bv), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void recordingStopsAfterTheFinalSilence() throws Exception {
		enrol();
		// A short phrase followed by silence ends as FIN_CON_VOZ, and at loudness 1 it is not
		// flagged as a low voice.
		TestSignActivity screen = record(TestSignActivity.class, speech(OWNER, 1, "one two three"));
		assertTrue(waitFor(screen::isFinishing, 20000));
		assertEquals(BioVoxActivity.EstadosGrabacion.FIN_CON_VOZ, screen.EG);
		assertFalse(screen.lowVoice);
	}

	@Test
	public void aSoftVoiceIsLowVoice() throws Exception {
		enrol();
		// At loudness 0.1, lowVoice is set and the low-level toast is shown.
		TestSignActivity screen = record(TestSignActivity.class, speech(OWNER, 0.1, DIGITS));
		assertTrue(waitFor(screen::isFinishing, 20000));
		assertTrue(screen.lowVoice);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.txt_toast_low_level_to_verify), ShadowToast.getTextOfLatestToast());

		// The same while the voice service is away
		ShadowToast.reset();
		TestSignActivity alone = record(TestSignActivity.class, speech(OWNER, 0.1, DIGITS));
		// The service is disconnected after recording starts, and the screen still finishes with
		// the same toast.
		alone.bioVoxServiceConnection.onServiceDisconnected(null);
		assertTrue(waitFor(alone::isFinishing, 20000));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.txt_toast_low_level_to_verify), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingTheScreenCancelsTheRecording() throws Exception {
		Host.microphone(speech(OWNER, 1, LONG_TEXT), 1);
		NewSignActivity screen = Host.start(NewSignActivity.class).get();
		screen.findViewById(R.id.btn_control).performClick();
		assertTrue(screen.isRecording);
		// Pausing cancels the recording. It clears the buffered audio and leaves neither the
		// creating nor the created flag set.
		screen.onPause();
		assertFalse(screen.isRecording);
		assertEquals(BioVoxActivity.EstadosGrabacion.CANCELADA, screen.EG);
		assertEquals(0, screen.fullStream.size());
		assertFalse(settings.isCreating() || settings.isCreated());
	}
}
