/*
 * Robolectric tests that drive MainActivity and InfoActivity through the shared Host helper, then
 * check the intents they start, the dialogs they show and what VUSettings reports. setUp binds the
 * services before each test, and every screen is opened with Host.start after that. The rating
 * tests reach the main screen as a user would: they read notification 1327, which VUSettings
 * posts, and launch the intent saved in its content PendingIntent. Dialog buttons are clicked
 * through ShadowAlertDialog, and the main looper is idled afterwards so posted work has run before
 * the asserts.
 */
package es.mivelin.voiceunlock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen, its rating prompt and feedback menu, and the info pages. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	Application app;
	/**
	 * Built on the same Application the screens run in, so the tests can set up and read the
	 * rating and unlock state the screens act on.
	 */
	VUSettings settings;
	NotificationManager notifications;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		settings = new VUSettings(app);
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Runs before every test and ahead of any Host.start, because every test here opens
		// screens.
		Host.bindServices();
	}

	/**
	 * Opens MainActivity with the intent the rating notification would fire. It throws a
	 * NullPointerException if notification 1327 is not posted, so callers first make VUSettings
	 * post it.
	 */
	MainActivity ratingPrompt() {
		Notification prompt = shadowOf(notifications).getNotification(1327);
		Intent open = shadowOf(prompt.contentIntent).getSavedIntent();
		MainActivity main = Host.start(MainActivity.class, open).get();
		return main;
	}

	/**
	 * Clicks a button of the newest AlertDialog and then idles the main looper. Any work the click
	 * handler posts, such as finishing the screen or cancelling the notification, has then run
	 * before the caller asserts.
	 */
	void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void everyTenthUnlockAsksForARating() {
		// Nine unlocks are one short of the prompt and post nothing. The tenth unlock posts
		// notification 1327.
		for (int i = 0; i < 9; i++)
			settings.addNUnlocks();
		assertNull(shadowOf(notifications).getNotification(1327));
		settings.addNUnlocks();
		assertNotNull(shadowOf(notifications).getNotification(1327));

		MainActivity main = ratingPrompt();
		assertEquals(app.getString(R.string.txt_rating_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Dark words on the light dialog
		assertEquals(app.getColor(R.color.black), ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).getCurrentTextColor());
		// The neutral answer leaves the app unrated, closes the screen and removes the
		// notification.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertFalse(settings.appHasBeenRated());
		assertTrue(main.isFinishing());
		assertNull(shadowOf(notifications).getNotification(1327));

		// AskForRating posts the prompt straight away, without counting ten unlocks.
		settings.AskForRating();
		main = ratingPrompt();
		// The negative answer still counts as rated, so a further full round of ten unlocks posts
		// nothing.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(settings.appHasBeenRated());
		assertTrue(main.isFinishing());
		for (int i = 0; i < 10; i++)
			settings.addNUnlocks();
		assertNull(shadowOf(notifications).getNotification(1327));
	}

	@Test
	public void rateNowOpensTheStoreOrElseTheWebPage() {
		settings.AskForRating();
		MainActivity main = ratingPrompt();
		// The positive answer starts a market-scheme intent and marks the app rated, but the
		// screen stays open.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("market", shadowOf(main).getNextStartedActivity().getData().getScheme());
		assertTrue(settings.appHasBeenRated());
		assertFalse(main.isFinishing());

		// No store app: the web page of the store
		shadowOf(app).checkActivities(true);
		// checkActivities(true) makes startActivity fail for any intent with no resolver. Only
		// this web intent gets one below, so the market intent no longer resolves and the screen
		// has to fall back to the http page.
		Intent web = VUSettings.rateIntentForUrl(app, "http://play.google.com/store/apps/details", "#details-reviews");
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
		// Delivered through onNewIntent, MSG_RATE_APP shows the rating dialog again on the screen
		// that is already running.
		main.onNewIntent(new Intent().putExtra(VUSettings.MSG_RATE_APP, true));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("http", shadowOf(main).getNextStartedActivity().getData().getScheme());
	}

	@Test
	public void mainScreenButtonsLogoAndFeedbackMenu() {
		MainActivity main = Host.start(MainActivity.class).get();
		main.findViewById(R.id.btn_info).performClick();
		assertEquals(InfoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.img_dtec).performClick();
		Intent website = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, website.getAction());
		assertEquals(app.getString(R.string.txt_website), website.getDataString());

		// Write-settings access is refused through AppOps. The settings button then sends the user
		// to the system page for granting it and shows a toast instead.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		main.findViewById(R.id.btn_settings).performClick();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		assertEquals(app.getString(R.string.txt_toast_write_settings_permissions_needs_to_be_granted), ShadowToast.getTextOfLatestToast());

		main.findViewById(R.id.btn_feedback).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The feedback menu has three entries: item 0 rates the app, item 1 opens the info pages
		// at index 1, and item 2 sends mail.
		assertEquals(3, menu.getListView().getAdapter().getCount());
		shadowOf(menu).clickOnItem(1);
		Intent benefits = shadowOf(main).getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), benefits.getComponent().getClassName());
		assertEquals(1, benefits.getIntExtra(InfoActivity.KEY_INFO_INDEX, 0));

		main.findViewById(R.id.btn_feedback).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// The SENDTO intent is carried inside the started intent's EXTRA_INTENT, so it is read
		// from there.
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// For a mailto URI, the scheme-specific part is the bare address.
		assertEquals(app.getString(R.string.txt_dtec_support_mail), mail.getData().getSchemeSpecificPart());

		main.findViewById(R.id.btn_feedback).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("market", shadowOf(main).getNextStartedActivity().getData().getScheme());
		assertTrue(settings.appHasBeenRated());
	}

	@Test
	public void infoShowsFivePagesFromTheChosenOne() {
		// Starts on page 4. recreate() then checks that the page index survives a configuration
		// change.
		ActivityController<InfoActivity> controller = Host.start(InfoActivity.class,
				new Intent(app, InfoActivity.class).putExtra(InfoActivity.KEY_INFO_INDEX, 4));
		// Rotation: the pages come back from the saved state
		controller.recreate();
		InfoActivity info = controller.get();
		ViewPager pager = info.findViewById(R.id.div_pager);
		// There are five pages, so index 4 is the last one, the about page.
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals(4, pager.getCurrentItem());
		assertEquals(app.getString(R.string.txt_premium_benefits_title), pager.getAdapter().getPageTitle(1));
		assertEquals(app.getString(R.string.txt_about_title), pager.getAdapter().getPageTitle(4));
		assertEquals("Version: 1.0", ((TextView) info.findViewById(R.id.txt_product_version)).getText().toString());
		assertEquals("Build: 1", ((TextView) info.findViewById(R.id.txt_product_build)).getText().toString());

		// Without KEY_INFO_INDEX, the pager opens on page 0.
		info = Host.start(InfoActivity.class).get();
		assertEquals(0, ((ViewPager) info.findViewById(R.id.div_pager)).getCurrentItem());
	}
}
