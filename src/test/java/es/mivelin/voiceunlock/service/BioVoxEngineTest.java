/*
 * Tests BioVoxService together with BioVoxWrapper as they run in JVM tests: enrolling from a 16
 * kHz buffer, verifying, saving and loading, security levels, recomputing from a list of feature
 * files, crash-handler chaining and the licence check. Each test binds the services anew and works
 * on Host.bioVox. Results come back as float arrays: on creation the first element is 0 on
 * success, on verification it is 1 for accept, 0 for reject and negative for an error, with the
 * score second.
 */
package es.mivelin.voiceunlock.service;

import static es.mivelin.voiceunlock.Host.DIGITS;
import static es.mivelin.voiceunlock.Host.LONG_TEXT;
import static es.mivelin.voiceunlock.Host.OTHER;
import static es.mivelin.voiceunlock.Host.OWNER;
import static es.mivelin.voiceunlock.Host.readWav;
import static es.mivelin.voiceunlock.Host.speech;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import es.mivelin.voiceunlock.Host;
import es.mivelin.voiceunlock.jni.BioVoxWrapper;
import es.mivelin.voiceunlock.model.VUSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

/** The engine stand-in as BioVoxService joins it. */
@RunWith(RobolectricTestRunner.class)
public class BioVoxEngineTest {
	BioVoxService service;

	/**
	 * Reads take 1 of the given voice speaking the given text.
	 */
	static short[] voice(String voice, String text) throws Exception {
		return readWav(speech(voice, 1, text));
	}

	@Before
	public void setUp() {
		Host.bindServices();
		service = Host.bioVox;
	}

	@Test
	public void voiceprintAcceptsItsOwnerAndRejectsAnotherVoice() throws Exception {
		// Successful creation returns exactly [0.0, 1.0].
		float[] created = service.calculateSignatureFromBuffer(voice(OWNER, LONG_TEXT), 16000);
		assertEquals("[0.0, 1.0]", Arrays.toString(created));
		assertTrue(service.signExist());

		float[] owner = service.verifySpeaker(voice(OWNER, DIGITS), 16000);
		float[] other = service.verifySpeaker(voice(OTHER, DIGITS), 16000);
		assertEquals(1f, owner[0], 0);
		assertEquals(0f, other[0], 0);
		// Scores lie in 0 to 1, with the owner scoring above the other voice.
		assertTrue(owner[1] > other[1] && owner[1] <= 1 && other[1] >= 0);
		// Each verification leaves its sample in VU.acum.feat.temp, which the improvement tests
		// later take up.
		assertTrue(new File(service.getFilesDir(), "VoiceUnlock/VU.acum.feat.temp").length() > 16000);
	}

	@Test
	public void littleSpeechOrNoVoiceprintGiveNegativeCodes() throws Exception {
		short[] digits = voice(OWNER, DIGITS);
		// Verifying before any voiceprint exists gives a negative code.
		assertTrue(service.verifySpeaker(digits, 16000)[0] < 0);

		// One second of speech (16000 samples at 16000 Hz) is too short: a nonzero code and no
		// signature kept.
		float[] tooShort = service.calculateSignatureFromBuffer(Arrays.copyOf(digits, 16000), 16000);
		assertTrue(tooShort[0] != 0);
		assertEquals(0, service.numOfSignatures());

		service.calculateSignatureFromBuffer(voice(OWNER, LONG_TEXT), 16000);
		// A quarter second (samples 8000 to 12000) gives -210, and a second of silence gives -211.
		assertEquals(-210f, service.verifySpeaker(Arrays.copyOfRange(digits, 8000, 12000), 16000)[0], 0);
		assertEquals(-211f, service.verifySpeaker(new short[16000], 16000)[0], 0);
	}

	@Test
	public void savedVoiceprintLoadsDeletesAndHasQuality() throws Exception {
		VUSettings settings = new VUSettings(service);
		service.calculateSignatureFromBuffer(voice(OWNER, LONG_TEXT), 16000);
		// Saving also records the quality and a creation date in VUSettings.
		assertEquals(0, service.saveSignatures(true, 0.01f));
		File folder = new File(service.getFilesDir(), "VoiceUnlock");
		assertTrue(new File(folder, "VU.sign.feat").length() > 32000 * 2);
		assertTrue(new File(folder, "VU.sign.cons").exists());
		float quality = service.signatureQuality();
		assertTrue(quality > 0.3 && quality <= 1);
		assertEquals(quality, settings.lastVoiceprintQuality(), 0);
		assertTrue(settings.signCreationDate() > 0);

		String copy = folder + "/copy";
		// A copy saved through the wrapper lets the test reload it once the service's own saved
		// files are gone.
		assertEquals(0, BioVoxWrapper.saveSignatures(copy));
		service.deleteSignature();
		assertEquals(0, service.numOfSignatures());
		assertTrue(service.signatureQuality() < 0);
		// loadSignatures returns 0 yet leaves zero signatures after the delete.
		assertEquals(0, service.loadSignatures());
		assertEquals(0, service.numOfSignatures());
		assertEquals(0, BioVoxWrapper.loadSignatures(copy));
		assertEquals(1, service.numOfSignatures());
		// Reloading the copy restores one signature with the same quality, to within 1e-4.
		assertEquals(quality, service.signatureQuality(), 1e-4);
		assertTrue(BioVoxWrapper.loadSignatures(folder + "/missing") < 0);
	}

	@Test
	public void higherSecurityLevelIsStricter() throws Exception {
		service.calculateSignatureFromBuffer(voice(OWNER, LONG_TEXT), 16000);
		short[] other = voice(OTHER, DIGITS);
		// At level 0 even the other voice is accepted, at 50 it is rejected, and at 100 the owner
		// still passes.
		service.changeSecurityLevel(0);
		assertEquals(1f, service.verifySpeaker(other, 16000)[0], 0);
		service.changeSecurityLevel(50);
		assertEquals(50, service.currentSecurityLevel());
		assertEquals(0f, service.verifySpeaker(other, 16000)[0], 0);
		service.changeSecurityLevel(100);
		assertEquals(1f, service.verifySpeaker(voice(OWNER, DIGITS), 16000)[0], 0);
	}

	@Test
	public void improvementRecomputesFromListedFeatureFiles() throws Exception {
		service.calculateSignatureFromBuffer(voice(OWNER, LONG_TEXT), 16000);
		service.saveSignatures(true, 0);
		float before = service.signatureQuality();
		service.verifySpeaker(voice(OWNER, DIGITS), 16000);
		File folder = new File(service.getFilesDir(), "VoiceUnlock");
		File fileids = new File(folder, "VU.autoimprovement.fileids");
		// The list names one feature file per line: the saved voiceprint and the sample the
		// verification just left.
		try (FileWriter w = new FileWriter(fileids)) {
			w.write(folder + "/VU.sign.feat\n" + folder + "/VU.acum.feat.temp\n");
		}
		// Recomputing from the list succeeds and raises the quality; a missing list gives a
		// nonzero code.
		assertEquals("[0.0, 1.0]", Arrays.toString(BioVoxWrapper.calculateSignatureFromFile(fileids.getPath(), 1)));
		assertTrue(service.signatureQuality() > before);
		assertTrue(BioVoxWrapper.calculateSignatureFromFile(folder + "/none", 1)[0] != 0);
	}

	@Test
	public void uncaughtExceptionsGoOnToTheHandlerBefore() throws Exception {
		// Stands for the handler before the service's, ACRA's, which reports and ends the process
		Throwable[] caught = new Throwable[1];
		// The handler must be set before Host.bindServices, so the service's handler finds it as
		// the one before and passes the exception on to it.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> caught[0] = ex);
		Host.bindServices();
		Thread crash = new Thread(() -> {
			throw new IllegalStateException("crash under test");
		});
		crash.start();
		crash.join();
		assertEquals("crash under test", caught[0].getMessage());
	}

	@Test
	public void licenceCheckRefusesAndTheServiceStopsItself() {
		// Both wrapper calls return 0, yet the service has stopped itself.
		assertEquals(0, BioVoxWrapper.initLicense(service));
		assertEquals(0, BioVoxWrapper.createBioVox(service.getFilesDir() + "/missing.ctx"));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
