/*
 * Starts LoadingActivity under Robolectric with the app's services bound through Host, optionally
 * feeding the microphone from a WAV in real time. It then saves a picture of the screen and prints
 * the visible texts.
 */
package es.mivelin.voiceunlock;

import android.app.Activity;

import es.mivelin.voiceunlock.activity.LoadingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Starts the app as the launcher does, on Robolectric as the device: LoadingActivity with the
 * services bound, the microphone read from the WAV given as -Dwav=..., a PNG of the screen in
 * target/screen.png and the visible texts printed. Run with: mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	@Test
	public void launch() throws Exception {
		String wav = System.getProperty("wav");
		if (wav != null)
			Host.microphone(new File(wav), 1);
		// Bound before the activity is built, so its bindService calls find the binders.
		Host.bindServices();
		Activity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// The condition never holds, so this just runs the main looper for about 500 ms to let
		// posted work settle.
		Host.waitFor(() -> false, 500);
		// -Dscreen overrides the output path.
		File png = new File(System.getProperty("screen", "target/screen.png"));
		Host.screenshot(activity, png);
		System.out.println("Screen: " + png.getAbsolutePath());
		System.out.print(Host.visibleTexts(activity.getWindow().getDecorView()));
	}
}
