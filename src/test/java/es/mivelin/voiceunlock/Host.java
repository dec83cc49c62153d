/*
 * Device side of a Robolectric run. The app's BioVoxService and KeyguardService are created once
 * and their binders registered with the shadow application, so bindService from an activity
 * connects to the same instances that tests call directly. The microphone is a ShadowAudioRecord
 * source reading a WAV, usually made with espeak-ng and sox. start drives an activity through its
 * lifecycle, idling the looper between steps, and waitFor polls the main looper so work posted
 * from background threads runs. The remaining helpers set device state and read the screen.
 */
package es.mivelin.voiceunlock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import es.mivelin.voiceunlock.activity.LockActivity;
import es.mivelin.voiceunlock.receiver.AdminReceiver;
import es.mivelin.voiceunlock.service.BioVoxService;
import es.mivelin.voiceunlock.service.KeyguardService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run under Robolectric: it creates the app's services and hands their
 * binders to bindService, feeds the microphone from a WAV and reads the screen.
 */
public class Host {
	/**
	 * Set by bindServices; tests call these instances directly.
	 */
	public static BioVoxService bioVox;
	public static KeyguardService keyguard;

	public static void bindServices() {
		Application app = RuntimeEnvironment.getApplication();
		bioVox = Robolectric.buildService(BioVoxService.class).create().get();
		keyguard = Robolectric.buildService(KeyguardService.class).create().get();
		// A bindService call with an Intent equal to this one connects to the given binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BioVoxService.class),
				new ComponentName(app, BioVoxService.class), bioVox.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, KeyguardService.class),
				new ComponentName(app, KeyguardService.class), keyguard.onBind(null));
	}

	/**
	 * Microphone input: the 16 kHz mono 16-bit samples of a WAV, then silence, delivered as a
	 * blocking read does, at speed times real time.
	 */
	public static void microphone(File wav, final int speed) throws IOException {
		final short[] samples = readWav(wav);
		// Applies to AudioRecord reads from here on. pos is shared by every read, so the WAV plays
		// once across takes and then gives silence.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int pos = 0;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				// Always fills size samples and returns size, whatever blocking says.
				for (int i = 0; i < size; i++)
					data[offset + i] = pos < samples.length ? samples[pos++] : 0;
				try {
					// Sleeps for the length of the read at the given speed: 1600 samples at speed
					// 20 take 1000 × 1600 / 16000 / 20 = 5 ms, and integer division makes it 0
					// above speed 100.
					Thread.sleep(1000L * size / 16000 / speed);
				} catch (InterruptedException e) {
					// An interrupt returns 0 samples, which grabar skips.
					return 0;
				}
				return size;
			}
		});
	}

	public static void microphone(File wav) throws IOException {
		microphone(wav, 20);
	}

	/** Speech made by espeak-ng, as a 16 kHz mono 16-bit WAV with silence around it. */
	public static File speech(String voice, double volume, String text) throws Exception {
		File dir = new File("target/speech");
		dir.mkdirs();
		// Cached under the hash of voice, volume and text, so a file made earlier is reused.
		File wav = new File(dir, (voice + volume + text).hashCode() + ".wav");
		if (!wav.exists()) {
			File raw = new File(dir, "raw.wav");
			// espeak-ng writes raw.wav. sox then converts it to 16 kHz mono 16-bit, scales it by
			// volume and pads it with 0.5 s of silence before and 1 s after.
			run("espeak-ng", "-v", voice, "-w", raw.getPath(), text);
			run("sox", raw.getPath(), "-r", "16000", "-c", "1", "-b", "16", wav.getPath(), "vol", "" + volume, "pad", "0.5", "1");
		}
		return wav;
	}

	private static void run(String... command) throws Exception {
		// inheritIO shows the tools' output in the test log, and a non-zero exit raises an
		// IOException naming the command.
		Process p = new ProcessBuilder(command).inheritIO().start();
		if (p.waitFor() != 0)
			throw new IOException(String.join(" ", command));
	}

	/**
	 * espeak-ng voices: in LockTest, OWNER is expected to unlock and OTHER to be rejected.
	 */
	public static final String OWNER = "en", OTHER = "en+f3";
	public static final String LONG_TEXT = "The quick brown fox jumps over the lazy dog. Please open the door, my voice is my password."
			+ " Seven three five nine two one four eight, and the weather today is sunny with a light breeze.";
	/**
	 * The text spoken in the lock tests.
	 */
	public static final String DIGITS = "four zero seven seven two nine one three";

	public static short[] readWav(File wav) throws IOException {
		try (RandomAccessFile f = new RandomAccessFile(wav, "r")) {
			byte[] all = new byte[(int) f.length()];
			f.readFully(all);
			ByteBuffer b = ByteBuffer.wrap(all).order(ByteOrder.LITTLE_ENDIAN);
			// Skips the 12-byte RIFF header, then walks chunks (4-byte id, 4-byte little-endian
			// size, body) until the data chunk. With a 16-byte fmt chunk at 12, data is found at
			// 12 + 8 + 16 = 36 and the samples start at 44.
			int pos = 12;
			while (!new String(all, pos, 4, "US-ASCII").equals("data"))
				pos += 8 + b.getInt(pos + 4);
			// The declared data size is capped by the bytes actually in the file, at two bytes per
			// sample. The format chunk is never read, so the file must already be 16-bit
			// little-endian.
			short[] samples = new short[Math.min(b.getInt(pos + 4), all.length - pos - 8) / 2];
			b.position(pos + 8);
			b.asShortBuffer().get(samples);
			return samples;
		}
	}

	/** Starts an activity as the system does, with the bound services connected before onResume. */
	public static <T extends Activity> ActivityController<T> start(Class<T> activity, Intent intent) {
		// Idling after postCreate delivers the service connections before resume.
		ActivityController<T> controller = Robolectric.buildActivity(activity, intent).create().start().postCreate(null);
		shadowOf(Looper.getMainLooper()).idle();
		controller.resume().visible();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	public static <T extends Activity> ActivityController<T> start(Class<T> activity) {
		return start(activity, new Intent(RuntimeEnvironment.getApplication(), activity));
	}

	/** What a user sets on the device: this app as default home, device admin, and a permission. */
	public static void chooseAsDefaultHome() {
		Application app = RuntimeEnvironment.getApplication();
		IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		// Makes LockActivity the preferred HOME activity.
		app.getPackageManager().addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, null,
				new ComponentName(app, LockActivity.class));
	}

	public static void grantDeviceAdmin() {
		Application app = RuntimeEnvironment.getApplication();
		// Makes AdminReceiver an active admin for the shadow DevicePolicyManager.
		shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
				.setActiveAdmin(new ComponentName(app, AdminReceiver.class));
	}

	public static void grant(String permission) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
	}

	/** Types into the password field of the dialog on top and presses OK where OK is enabled. */
	public static void typePassword(String text) {
		// Uses the most recent AlertDialog, so a dialog must be showing.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edt_modal_pwd)).setText(text);
		// If OK is disabled, the dialog stays open with the text typed.
		if (dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled())
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; false after the timeout. */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		// The looper is idled before each check, so even a condition that already holds runs it
		// once; checks come every 20 ms.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** The texts of the visible TextViews, one a line. */
	public static String visibleTexts(View v) {
		// A hidden or gone view hides its whole subtree, and empty texts are skipped.
		if (v.getVisibility() != View.VISIBLE)
			return "";
		StringBuilder s = new StringBuilder();
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			s.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s.append(visibleTexts(((ViewGroup) v).getChildAt(i)));
		return s.toString();
	}

	public static void screenshot(Activity activity, File png) throws IOException {
		View root = activity.getWindow().getDecorView();
		// At least 1 × 1 px, because createBitmap rejects a zero size, as on a view that has not
		// been laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			// Quality 100 has no effect for PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
