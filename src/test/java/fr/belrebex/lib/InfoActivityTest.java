/*
 * Drives InfoActivity under Robolectric and checks what its WebView page, its link handling and
 * its share, report and store calls produce. Each test builds a fresh activity with setup(), then
 * reads results back through shadows: the HTML last loaded into the page, the next activity
 * started, the latest alert dialog or the broadcasts sent. Store.current is a static that every
 * test shares. The market helper changes it, and the @After method puts it back to Google, so
 * tests that expect Google links depend on that reset.
 */
package fr.belrebex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The info page: its placeholders, change log and the calls its links make, and the store links.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

	/**
	 * The Robolectric application of the running test. Its shadow records started activities and
	 * broadcasts, and its package manager takes the fake resolvers that the tests install.
	 */
	private final Application application = RuntimeEnvironment.getApplication();

	/**
	 * Runs after every test, so a test that switches Store.current to another store can't leak
	 * that store into the next test's expected links.
	 */
	@After
	public void googleStore() {
		Store.current = Store.Type.Google;
	}

	/**
	 * Takes the first child of the content frame as the page. This holds only while InfoActivity
	 * sets a WebView as its whole content view; any other layout makes the cast fail.
	 */
	private static WebView page(InfoActivity activity) {
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void pageFillsItsPlaceholdersAndShowsTheChangeLog() {
		InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
		WebView view = page(activity);
		// The page is loaded with a base URL, so relative links and images resolve against the
		// info asset folder; the HTML is read from the shadow's record of that load.
		String html = shadowOf(view).getLastLoadDataWithBaseURL().data;
		assertEquals("file:///android_asset/info/", shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
		// No [token] of lower-case letters and underscores may survive, which shows that each
		// placeholder in the template was replaced; (?s) lets .* cross line breaks.
		assertFalse(html, html.matches("(?s).*\\[[a-z_]+\\].*"));
		assertTrue(html, html.contains("<h1>Cozmic Zoom Lite</h1>"));
		assertTrue(html, html.contains("Version 1.0 (1) &copy; 20"));
		assertTrue(html, html.contains("<br>Distributor: Google</p>"));
		assertTrue(html, html.contains("Activity.market('cozmic-zoom')\">Get Cozmic Zoom</a>"));
		// Typographic characters, a left double quote and a minus sign after a line break, must
		// reach the HTML as those characters.
		assertTrue(html, html.contains("\u201c") && html.contains("<br>\u2212 "));

		// The client claims the changelog: link (it returns true) and loads the change log with
		// plain loadData, so the log is read from getLastLoadData rather than from the base-URL
		// load.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "changelog:"));
		String changeLog = shadowOf(view).getLastLoadData().data;
		assertTrue(changeLog, changeLog.contains("<center><b>Cozmic Zoom Lite</b></center><b>1.0</b><br><ul>\n<li>The zoom"));

		// A web link is handed on as a VIEW intent that carries the same URL. Until
		// checkActivities is turned on, nothing checks that an app resolves it.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://www.studio.example/");
		assertEquals("https://www.studio.example/", shadowOf(activity).getNextStartedActivity().getDataString());
		// From here on, starting an activity that no app resolves throws. The geo link, which
		// nothing resolves, must still be claimed, with no activity started and no exception
		// escaping.
		shadowOf(application).checkActivities(true);
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "geo:0,0?q=Moon"));
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void sendReportMailsTheLogToTheSupport() throws Exception {
		// A fake mail app answering SEND of message/rfc822, the intent that sendReport is expected
		// to offer.
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "com.example.mail";
		mail.activityInfo.name = "Compose";
		shadowOf(application.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), mail);
		InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
		// sendReport wraps the mail in a chooser; the log is attached as an EXTRA_STREAM file URI
		// whose path the test opens directly.
		activity.sendReport();

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mailIntent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@vendor.example", mailIntent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Cozmic Zoom Lite 1.0 support", mailIntent.getStringExtra(Intent.EXTRA_SUBJECT));
		File log = new File(((Uri) mailIntent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The attachment is gzip-compressed text holding the store name and a line about the app's
		// process start.
		String text = StreamUtils.readText(new GZIPInputStream(new FileInputStream(log)), null);
		assertTrue(text, text.contains("store=Google\n"));
		assertTrue(text, text.contains("I ActivityManager: Start proc for activity fr.belrebex.cozmic_zoom.lite"));
	}

	@Test
	public void translateRecommendAndShareCallsOfThePage() {
		InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
		// translate shows its dialog at once; ShadowAlertDialog keeps the latest dialog shown,
		// which is how the test reaches it.
		activity.translate();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Translate", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith("language?\nPlease send an e-mail to support@vendor.example"));

		activity.recommend("Cozmic Zoom Lite");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals("Recommend", chooser.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals("A zoom through the sizes of things, from galaxies to atoms:\nCozmic Zoom Lite\nhttps://play.google.com/store/apps/developer?id=ExampleStudio",
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		// The key is mapped to a package name, so cozmic-zoom-lite makes the share text end with
		// the lite app's id.
		activity.facebookShare("cozmic-zoom-lite", "Cozmic Zoom Lite");
		assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).endsWith("&id=fr.belrebex.cozmic_zoom.lite"));
	}

	/**
	 * Sets the store, builds a new activity and calls market with the key. It returns the data URI
	 * of the activity the application started, or null when market started none.
	 */
	private String market(Store.Type store, String key) {
		Store.current = store;
		InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
		activity.market(key);
		// Reading consumes the recorded start, so each call returns only the start that its own
		// market call made.
		Intent intent = shadowOf(application).getNextStartedActivity();
		return intent == null ? null : intent.getDataString();
	}

	@Test
	public void marketOpensEachStoreElseItsWebSite() {
		// Keys map to packages: cozmic-zoom gives the full app's id, and an unknown key falls back
		// to a publisher search.
		assertEquals("market://details?id=fr.belrebex.cozmic_zoom.full", market(Store.Type.Google, "cozmic-zoom"));
		assertEquals("market://search?q=pub:Belrebex", market(Store.Type.Google, "unknown"));
		assertEquals("amzn://apps/android?p=fr.belrebex.cozmic_zoom.lite", market(Store.Type.Amazon, "cozmic-zoom-lite"));
		assertEquals("samsungapps://ProductDetail/fr.belrebex.cozmic_zoom.lite", market(Store.Type.Samsung, "cozmic-zoom-lite"));
		// For Samsung, a key with no product there opens the seller page instead.
		assertEquals("samsungapps://SellerDetail/vas3dzezh7", market(Store.Type.Samsung, "star-words"));
		// For Fuhu no activity starts; market sends a SHOWAPP broadcast that carries the package
		// id, read back as the first broadcast recorded.
		assertEquals(null, market(Store.Type.Fuhu, "cozmic-zoom"));
		Intent broadcast = shadowOf(application).getBroadcastIntents().get(0);
		assertEquals("com.fuhu.appzone.SHOWAPP", broadcast.getAction());
		assertEquals("fr.belrebex.cozmic_zoom.full", broadcast.getStringExtra("id"));

		// No store app answers: only a browser does
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		web.addDataScheme("https");
		ComponentName browser = new ComponentName("com.example.browser", "Browser");
		shadowOf(application.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(application.getPackageManager()).addIntentFilterForActivity(browser, web);
		// With checkActivities on, the store-scheme URIs above no longer resolve. market must then
		// fall back to the store's web page over http or https, which the browser filter accepts.
		shadowOf(application).checkActivities(true);
		assertEquals("https://play.google.com/store/apps/details?id=fr.belrebex.cozmic_zoom.full", market(Store.Type.Google, "cozmic-zoom"));
		// A null key gives the developer page rather than one app's page.
		assertEquals("https://play.google.com/store/apps/developer?id=Belrebex", market(Store.Type.Google, null));
		assertEquals("http://apps.samsung.com/venus/topApps/getSellerList.as?sellerId=vas3dzezh7", market(Store.Type.Samsung, "cozmic-zoom"));
		assertEquals("http://m.slideme.org/user/belrebex", market(Store.Type.SlideMe, "cozmic-zoom"));
		// Mobiroo falls back to the same web details page as Google.
		assertEquals("https://play.google.com/store/apps/details?id=fr.belrebex.cozmic_zoom.full", market(Store.Type.Mobiroo, "cozmic-zoom"));
	}
}
