/*
 * Covers the voiceprint's continuous improvement. setUp enrols and saves a voiceprint and turns
 * auto-learn on. accepted() verifies the owner's digits, passes the sample to updateSignature and
 * waits for the background work to finish. Samples gather in the Effective folder; after two, a
 * recompute runs, and it ends in a notification whose first action consolidates the result into
 * the Consolidated folder, while MSG_DISCARD_SIGNATURE brings back the earlier voiceprint. Waits
 * poll with Host.waitFor because the work runs on other threads.
 */
package es.mivelin.voiceunlock.service;

import static es.mivelin.voiceunlock.Host.DIGITS;
import static es.mivelin.voiceunlock.Host.OWNER;
import static es.mivelin.voiceunlock.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;

import es.mivelin.voiceunlock.Host;
import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.activity.TestSignResultActivity;
import es.mivelin.voiceunlock.model.VUSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Continuous improvement of the voiceprint from accepted samples. */
@RunWith(RobolectricTestRunner.class)
public class ImprovementTest {
	Application app;
	VUSettings settings;
	BioVoxService service;
	File folder, effective;
	short[] digits;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		settings = new VUSettings(app);
		Host.bindServices();
		service = Host.bioVox;
		service.calculateSignatureFromBuffer(Host.readWav(Host.speech(OWNER, 1, Host.LONG_TEXT)), 16000);
		// This saved voiceprint is the consolidated one that a discard returns to.
		service.saveSignatures(true, 0);
		settings.setAutoLearn(true);
		folder = new File(app.getFilesDir(), "VoiceUnlock");
		effective = new File(folder, "Effective");
		digits = Host.readWav(Host.speech(OWNER, 1, DIGITS));
	}

	/** An accepted unlock or test: the engine scores the sample, then it goes to the improvement. */
	void accepted() {
		assertEquals(1f, service.verifySpeaker(digits, 16000)[0], 0);
		service.updateSignature(true);
		// updateSignature returns before its work is done, so this waits until the temporary
		// sample is gone and no update is running.
		assertTrue(waitFor(() -> !new File(folder, "VU.acum.feat.temp").exists() && !settings.isUpdating(), 10000));
	}

	/** The update has ended and saved, as it has by the time a user taps its notification. */
	void updated() throws InterruptedException {
		// isUpdated turns true before the saving threads end, so threads whose class is nested in
		// BioVoxService are joined as well before the caller asserts.
		assertTrue(waitFor(settings::isUpdated, 10000));
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith(BioVoxService.class.getName() + "$"))
				t.join(10000);
	}

	int samples() {
		// The folder does not exist before the first sample, hence 0.
		return effective.exists() ? effective.list().length : 0;
	}

	@Test
	public void acceptedSamplesGatherUntilTheVoiceprintIsRecomputedAndSaved() throws Exception {
		float before = service.signatureQuality();
		accepted();
		assertEquals(1, samples());
		// The stored size equals the length of the one sample file, and one sample does not start
		// an update.
		assertEquals(new File(effective, settings.voiceprintUpdatesList()).length(), settings.getVoiceprintUpdatesSize());
		assertFalse(settings.isUpdated());

		accepted();
		// The second accepted sample starts the recompute.
		updated();
		assertTrue(service.signatureQuality() > before);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The result notification is looked up under id 1326 and carries two actions.
		Notification result = shadowOf(notifications).getNotification(1326);
		assertEquals(2, result.actions.length);

		// Running the first action's intent consolidates: the flag clears, Consolidated holds two
		// files, the lists match and the new quality is stored.
		service.onStartCommand(shadowOf(result.actions[0].actionIntent).getSavedIntent(), 0, 1);
		assertFalse(settings.isUpdated());
		assertEquals(2, new File(folder, "Consolidated").list().length);
		assertEquals(settings.voiceprintUpdatesList(), settings.consolidatedVoiceprintUpdatesList());
		assertEquals(service.signatureQuality(), settings.lastVoiceprintQuality(), 0);
		assertTrue(settings.signCreationDate() > 0);
	}

	@Test
	public void discardRestoresTheConsolidatedVoiceprint() throws Exception {
		float before = service.signatureQuality();
		accepted();
		accepted();
		updated();
		service.onStartCommand(new Intent(BioVoxService.MSG_DISCARD_SIGNATURE), 0, 1);
		assertFalse(settings.isUpdated());
		// Discarding brings the quality back to the saved one, to within 1e-4.
		assertEquals(before, service.signatureQuality(), 1e-4);
	}

	@Test
	public void theOldestSampleGoesPastTheLimit() throws Exception {
		effective.mkdirs();
		File oldest = new File(effective, "oldest.feat");
		oldest.createNewFile();
		// An entry preloaded with a total of 480000 makes the next accepted sample exceed the
		// limit, so the oldest file and its list entry go.
		settings.addVoiceprintUpdate("oldest.feat");
		settings.addTotalVoiceprintUpdatesSize(480000);
		accepted();
		assertFalse(oldest.exists());
		assertFalse(settings.voiceprintUpdatesList().contains("oldest.feat"));
	}

	@Test
	public void rejectedSamplesOrAutoLearnOffDoNotImprove() {
		service.verifySpeaker(digits, 16000);
		service.updateSignature(false);
		// The rejected sample goes, so that no later update takes it for a new one
		assertTrue(waitFor(() -> !new File(folder, "VU.acum.feat.temp").exists(), 10000));
		assertEquals(0, samples());

		// With auto-learn off, two accepted samples start no update, although their sizes add up
		// to at least 100000.
		settings.setAutoLearn(false);
		accepted();
		accepted();
		// The condition is never true, so this only waits 300 ms for any stray work to show.
		waitFor(() -> false, 300);
		assertFalse(settings.isUpdated() || settings.isUpdating());
		assertTrue(settings.getVoiceprintUpdatesSize() >= 100000);
	}

	@Test
	public void progressToastsFromBehindTheLicenceCheck() {
		// What BioVoxService registers once the licence check passes
		app.registerReceiver(service.receiver, new IntentFilter(BioVoxService.MSG_TO_UPDATE_SIGN));
		String progress = app.getString(R.string.txt_voiceprint_update_progress);
		// The test expects 25% after 30000, 50% after 60000 and the ready text after 100000 in
		// all.
		settings.addVoiceprintUpdatesSize(30000);
		app.sendBroadcast(new Intent(BioVoxService.MSG_TO_UPDATE_SIGN));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(progress + " 25%.", ShadowToast.getTextOfLatestToast());
		settings.addVoiceprintUpdatesSize(30000);
		app.sendBroadcast(new Intent(BioVoxService.MSG_TO_UPDATE_SIGN));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(progress + " 50%.", ShadowToast.getTextOfLatestToast());
		settings.addVoiceprintUpdatesSize(40000);
		app.sendBroadcast(new Intent(BioVoxService.MSG_TO_UPDATE_SIGN));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.txt_ready_to_update), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theTestResultsCheckboxSendsTheSample() {
		// Verifying first leaves the sample that the result screen's checkbox sends on.
		service.verifySpeaker(digits, 16000);
		Intent result = new Intent(app, TestSignResultActivity.class).putExtra("EXTRA_ACCEPTED", true).putExtra("EXTRA_MATCHING_SCORE", 0.9f);
		TestSignResultActivity screen = Host.start(TestSignResultActivity.class, result).get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.img_accepted).getVisibility());
		// A score of 0.9 shows as 90%, and ticking the checkbox then closing sends the sample to
		// Effective.
		assertEquals("90%", ((android.widget.TextView) screen.findViewById(R.id.txt_matchingscore_percentage)).getText().toString());
		screen.findViewById(R.id.chk_improveVoiceprint).performClick();
		screen.findViewById(R.id.btn_close).performClick();
		assertTrue(waitFor(() -> samples() == 1, 10000));

		// With auto-learn off the screen shows mask_foot and disables the checkbox.
		settings.setAutoLearn(false);
		screen = Host.start(TestSignResultActivity.class, result).get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.mask_foot).getVisibility());
		assertFalse(screen.findViewById(R.id.chk_improveVoiceprint).isEnabled());
	}
}
