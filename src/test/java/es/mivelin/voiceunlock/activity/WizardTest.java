/*
 * Drives LoadingActivity's setup wizard under Robolectric and checks, at each stage, that the
 * title matches the entry of R.array.array_tutorial_title for the expected step. setUp makes a
 * VUSettings over the application and binds the services with Host.bindServices. Each test then
 * starts the activity with Host.start. ok() clicks OK and drains the main looper, and resume()
 * replays onPause/onResume. Steps whose work happens in another screen (calibration, enrolment,
 * home choice, device admin) are passed by doing that work directly in the test and then resuming.
 * The import tests register a package under the free version's name and answer its request by
 * broadcast.
 */
package es.mivelin.voiceunlock.activity;

import static es.mivelin.voiceunlock.Host.LONG_TEXT;
import static es.mivelin.voiceunlock.Host.OWNER;
import static es.mivelin.voiceunlock.Host.speech;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import es.mivelin.voiceunlock.Host;
import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.model.Constants;
import es.mivelin.voiceunlock.model.VUSettings;
import es.mivelin.voiceunlock.model.VUSettings.TutorialStates;
import es.mivelin.voiceunlock.service.KeyguardService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The setup wizard of LoadingActivity, and the import from the free version. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {
	Application app;
	VUSettings settings;
	LoadingActivity wizard;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The wizard's results (password, step, calibration) are read back through this object, so
		// it must read the same preferences the activity writes.
		settings = new VUSettings(app);
		Host.bindServices();
	}

	String title() {
		return wizard.titleView.getText().toString();
	}

	/**
	 * Titles come from the resource array rather than fixed text, so the assertions follow any
	 * change to the strings.
	 */
	String step(int index) {
		return app.getResources().getStringArray(R.array.array_tutorial_title)[index];
	}

	/**
	 * Idling the main looper lets work the click posted run before the caller asserts.
	 */
	void ok() {
		wizard.btnOk.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The wizard re-checks its step conditions on resume, so a condition set in the test only
	 * shows after this, as the calibration step below relies on.
	 */
	void resume() {
		wizard.onPause();
		wizard.onResume();
	}

	@Test
	public void firstStartShowsTheFirstStep() {
		wizard = Host.start(LoadingActivity.class).get();
		assertEquals(View.VISIBLE, wizard.tutorialView.getVisibility());
		assertEquals(step(0), title());
		assertEquals(app.getResources().getStringArray(R.array.array_tutorial)[0], wizard.tutorialText.getText().toString());
		assertEquals(app.getResources().getStringArray(R.array.array_tutorial_ok_commands)[0], wizard.btnOk.getText().toString());
		assertEquals(View.GONE, wizard.btnKo.getVisibility());
	}

	@Test
	public void theWizardLeadsThroughEveryStepToTheMainScreen() throws Exception {
		wizard = Host.start(LoadingActivity.class).get();
		ok();
		assertEquals(step(1), title());
		ok();
		// No free version installed: the import step skips itself
		assertEquals(step(3), title());
		ok();
		// OK on step 3 launches MicCalibrationActivity; that screen never runs here, so the test
		// marks calibration done itself before resuming.
		assertEquals(MicCalibrationActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
		settings.setMicCalibrado(true);
		resume();
		assertEquals(step(4), title());
		ok();
		assertEquals(NewSignActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
		// Enrolling creates the voiceprint that step 4's condition waits for.
		RecordingTest.enrol();
		resume();
		assertEquals(step(5), title());

		ok();
		// A three-digit password is not stored, so the settings still hold the empty string.
		Host.typePassword("123");
		assertEquals("", settings.getFallbackPassword());
		// Two different entries are refused with a toast and the wizard stays on step 5; OK must
		// be pressed again to restart entry.
		Host.typePassword("1234");
		Host.typePassword("1235");
		assertEquals(app.getString(R.string.txt_passwords_dont_match), ShadowToast.getTextOfLatestToast());
		assertEquals(step(5), title());
		ok();
		Host.typePassword("1234");
		Host.typePassword("1234");
		assertEquals("1234", settings.getFallbackPassword());
		assertEquals(step(6), title());

		ok();
		// The home step fires a home-category intent carrying EXTRA_INSTALLING_APP, having first
		// enabled the LockActivity component so it can be offered as home.
		Intent chooser = shadowOf(wizard).getNextStartedActivity();
		assertTrue(chooser.hasCategory(Intent.CATEGORY_HOME) && chooser.getBooleanExtra(KeyguardService.EXTRA_INSTALLING_APP, false));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, LockActivity.class)));
		Host.chooseAsDefaultHome();
		resume();
		assertEquals(step(7), title());
		ok();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(wizard).getNextStartedActivity().getAction());
		Host.grantDeviceAdmin();
		resume();
		assertEquals(step(8), title());
		assertEquals(View.VISIBLE, wizard.configText.getVisibility());
		assertEquals(View.VISIBLE, wizard.signText.getVisibility());
		assertEquals(View.VISIBLE, wizard.infoText.getVisibility());
		ok();
		// The last OK stores DONE at once, but MainActivity is started after a delay, hence the
		// one-second idle before looking for it.
		assertEquals(TutorialStates.DONE, settings.initStep());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(MainActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
		assertTrue(wizard.isFinishing());
	}

	@Test
	public void aStepWhoseConditionIsLostGoesBack() {
		// Step 4 is stored without the calibration flag, so on start the wizard falls back to step
		// 3.
		app.getSharedPreferences(app.getPackageName(), 0).edit().putInt(app.getString(R.string.KEY_VU_INITIALIZATION_STEP), 4).commit();
		wizard = Host.start(LoadingActivity.class).get();
		assertEquals(step(3), title());
	}

	@Test
	public void laterStartsGoToTheMainScreenOrToTheWaitingVoiceprint() throws Exception {
		// Step 9 counts as a finished wizard; the two-byte VU_firma.feat is the old file name that
		// start-up must move to VU.sign.feat.
		app.getSharedPreferences(app.getPackageName(), 0).edit().putInt(app.getString(R.string.KEY_VU_INITIALIZATION_STEP), 9).commit();
		File folder = new File(app.getFilesDir(), "VoiceUnlock");
		folder.mkdirs();
		Files.write(new File(folder, "VU_firma.feat").toPath(), new byte[] {1, 2});
		wizard = Host.start(LoadingActivity.class).get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(MainActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
		// Length 2 shows the content moved unchanged.
		assertEquals(2, new File(folder, "VU.sign.feat").length());
		// The old file goes at once, so a later start does not copy it over a newer voiceprint
		assertFalse(new File(folder, "VU_firma.feat").exists());

		// With the created flag set, start opens NewSignActivity for a result and the activity
		// stays open instead of finishing.
		settings.setCreated(true);
		wizard = Host.start(LoadingActivity.class).get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(NewSignActivity.class.getName(), shadowOf(wizard).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertFalse(wizard.isFinishing());
	}

	File freeFile(String name, byte[] content) throws Exception {
		// The free version's answer points at files here, in the external files folder.
		File file = new File(app.getExternalFilesDir(null), name);
		Files.write(file.toPath(), content);
		return file;
	}

	/**
	 * With a package of the free version's name installed, step 2 (import) no longer skips itself;
	 * two OKs reach it.
	 */
	void installFreeVersion() {
		PackageInfo free = new PackageInfo();
		free.packageName = "es.develappers.dtec.voiceunlock";
		shadowOf(app.getPackageManager()).installPackage(free);
		wizard = Host.start(LoadingActivity.class).get();
		ok();
		ok();
		assertEquals(step(2), title());
	}

	@Test
	public void importTakesTheFreeVersionsVoiceprintAndSettings() throws Exception {
		installFreeVersion();
		ok();
		// The first OK on the import step only asks for external storage; the second, after both
		// grants, broadcasts REQUEST_VU_PARAMS and disables both buttons until the answer comes.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(wizard).getLastRequestedPermission().requestedPermissions[0]);
		Host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Host.grant(Manifest.permission.RECORD_AUDIO);
		ok();
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "es.develappers.dtec.voiceunlock.free.REQUEST_VU_PARAMS".equals(i.getAction())));
		assertFalse(wizard.btnOk.isEnabled() || wizard.btnKo.isEnabled());

		// The free version's answer: a voiceprint it made and its settings
		RecordingTest.enrol();
		File folder = new File(app.getFilesDir(), "VoiceUnlock");
		// Files from a real enrolment are copied as the free version's, then the signature is
		// deleted, so only the import can bring it back.
		File sig = freeFile("free.sig", Files.readAllBytes(new File(folder, "demosig.mp3").toPath()));
		File feats = freeFile("free.feat", Files.readAllBytes(new File(folder, "VU.sign.feat").toPath()));
		Host.bioVox.deleteSignature();
		Intent answer = new Intent("es.develappers.dtec.voiceunlock.premium.RESULT_VU_PARAMS")
				.putExtra("SIG_FILE", sig.getPath()).putExtra("SIGN_FEATS_FILE", feats.getPath())
				.putExtra("SIGN_CREATION_DATE", 1234L).putExtra("MAX_SIL_VOLUME", 0.01f)
				.putExtra("MIC_CALIBRADO", true).putExtra("ATENUAR_MIC", true)
				.putExtra("FALLBACK_PASSWORD", "9876").putExtra("SECURITY_LEVEL", 70);
		// Only a sender that holds the signature permission, as the free version does, is heard
		app.sendBroadcast(answer);
		shadowOf(Looper.getMainLooper()).idle();
		// Without the permission granted the answer is ignored: the files stay and the password
		// remains empty.
		assertTrue(sig.exists() && feats.exists());
		assertEquals("", settings.getFallbackPassword());
		Host.grant(Constants.PERMISSION_VU_PARAMS);
		app.sendBroadcast(answer);
		shadowOf(Looper.getMainLooper()).idle();
		// Once heard, the sent files are deleted and kept as .cons copies in the app's folder, and
		// every extra is adopted.
		assertFalse(sig.exists() || feats.exists());
		assertTrue(new File(folder, "VU.sign.cons").exists() && new File(folder, "VU.sign.feat.cons").exists());
		assertEquals(1, Host.bioVox.numOfSignatures());
		assertEquals(1234L, settings.signCreationDate());
		assertTrue(settings.micCalibrado() && settings.atenuarMicActivado());
		assertEquals("9876", settings.getFallbackPassword());
		assertEquals(70, Host.bioVox.currentSecurityLevel());
		// Calibration, voiceprint and password are there: the wizard moves on to the home step
		assertEquals(step(6), title());
	}

	@Test
	public void anAnswerWithoutTheVoiceprintIsRefused() throws Exception {
		installFreeVersion();
		// An answer with only SIG_FILE is refused with a toast, deletes the file it was given and
		// leaves the wizard on step 3.
		File sig = freeFile("free.sig", new byte[] {1});
		Host.grant(Constants.PERMISSION_VU_PARAMS);
		app.sendBroadcast(new Intent("es.develappers.dtec.voiceunlock.premium.RESULT_VU_PARAMS").putExtra("SIG_FILE", sig.getPath()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.txt_toast_cannot_import_signature), ShadowToast.getTextOfLatestToast());
		assertFalse(sig.exists());
		assertEquals(step(3), title());
	}
}
