/*
 * Checks the crash reporting wired up by BaseApplication: an exception handed to ACRA's error
 * reporter ends in an ACTION_SEND mail activity addressed to the support address, with the
 * exception message in its text.
 */
package es.mivelin.voiceunlock.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import es.mivelin.voiceunlock.Host;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
	@Test
	public void aCrashIsReportedByEmail() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof BaseApplication);
		ACRA.getErrorReporter().handleException(new IllegalStateException("crash under test"));
		// The mail activity is polled for, up to 10000 ms, instead of being expected right after
		// handleException returns.
		assertTrue(Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("crash under test"));
	}
}
