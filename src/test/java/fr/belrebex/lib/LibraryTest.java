/*
 * Exercises the library's static helpers the way callers use them: CrashReporter's gzipped log,
 * the Facebook, mail, tweet and text sharing calls, and the small AppUtils and StreamUtils
 * helpers. CrashReporter.enabled, CrashReporter.appContext and Store.current are process-wide
 * statics, and one test replaces the default uncaught exception handler. The @After method
 * therefore restores all four after each test. The sharing tests fake installed apps by adding
 * resolve info or intent filters to the shadow package manager, then read the resulting intents
 * back from the activity's shadow.
 */
package fr.belrebex.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The library's crash log, sharing calls and helpers, as callers call them.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	private final Application application = RuntimeEnvironment.getApplication();
	/**
	 * Captured when the test instance is created, before any test replaces it, so reset can put
	 * back the handler that was in place before.
	 */
	private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void reset() {
		Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
		CrashReporter.enabled = false;
		CrashReporter.appContext = null;
		Store.current = Store.Type.Google;
	}

	@Test
	public void enabledCrashReporterLeavesGzippedLogInExternalStorage() throws Exception {
		// External storage must report mounted for the reporter to write there; the log is
		// expected in the app's external files folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File log = new File(Environment.getExternalStorageDirectory(), "Android/data/fr.belrebex.cozmic_zoom.lite/files/log.gz");
		CrashReporter.appContext = application;
		// With enabled still false, reporting must write nothing, even though a context is set.
		CrashReporter.reportException(new IllegalStateException("disabled"));
		assertFalse(log.exists());

		CrashReporter.enabled = true;
		CrashReporter.reportException(new IllegalStateException("reported"));
		// The log is gzip text: key=value lines about the app, then a blank line, then the stack
		// trace.
		String text = StreamUtils.readText(new GZIPInputStream(new FileInputStream(log)), null);
		assertTrue(text, text.contains("package_name=fr.belrebex.cozmic_zoom.lite\n"));
		assertTrue(text, text.contains("version_code=1\n"));
		assertTrue(text, text.contains("\n\njava.lang.IllegalStateException: reported\n\tat "));

		final Throwable[] passedOn = new Throwable[1];
		// Stands in as the default handler and records the Throwable it receives.
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> passedOn[0] = error);
		OutOfMemoryError uncaught = new OutOfMemoryError("uncaught");
		// A CrashReporter used as the uncaught handler logs the error, then hands the very same
		// Throwable on to the default handler that was set before it.
		new CrashReporter().uncaughtException(Thread.currentThread(), uncaught);
		text = StreamUtils.readText(new GZIPInputStream(new FileInputStream(log)), null);
		assertTrue(text, text.contains("java.lang.OutOfMemoryError: uncaught"));
		assertSame(uncaught, passedOn[0]);

		// The log can't be written: the report still returns
		File written = new File(application.getFilesDir(), "log.gz");
		// The delete succeeds only because the earlier reports also left a log.gz in the internal
		// files folder. Putting a directory in its place makes writing fail, and the test passes
		// only if reportException still returns without throwing.
		assertTrue(written.delete() && written.mkdir());
		CrashReporter.reportException(new IllegalStateException("unwritable"));
	}

	/**
	 * Builds a fake resolver entry for a package with one activity named after it.
	 */
	private static ResolveInfo app(String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		return info;
	}

	@Test
	public void facebookShareUsesTheAppElseTheWebSharer() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// With checkActivities on, only intents that some registered activity answers can start.
		// The browser filter makes https links resolve while no Facebook app is present.
		shadowOf(application).checkActivities(true);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("https");
		ComponentName browser = new ComponentName("com.example.browser", "Browser");
		shadowOf(application.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(application.getPackageManager()).addIntentFilterForActivity(browser, web);
		// Without the app, the share goes to the web sharer. The store details URL and the title
		// are URL-encoded into its query, so & becomes %26 and a space becomes +.
		ShareUtils.shareOnFacebook(activity, "fr.belrebex.cozmic_zoom.lite", "Zoom & see");
		assertEquals("https://m.facebook.com/sharer.php?u=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fhl%3Den%26id%3Dfr.belrebex.cozmic_zoom.lite&t=Zoom+%26+see",
				shadowOf(activity).getNextStartedActivity().getDataString());

		ComponentName facebook = new ComponentName("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias");
		IntentFilter share = new IntentFilter(Intent.ACTION_SEND, "text/plain");
		share.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(application.getPackageManager()).addActivityIfNotPresent(facebook);
		shadowOf(application.getPackageManager()).addIntentFilterForActivity(facebook, share);
		// Once the Facebook app answers SEND of text/plain, the share targets its component
		// directly, and a null package shares the store's developer page.
		ShareUtils.shareOnFacebook(activity, null, "Zoom");
		Intent app = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.facebook.katana", app.getComponent().getPackageName());
		assertEquals("https://play.google.com/store/apps/developer?hl=en&id=ExampleStudio", app.getStringExtra(Intent.EXTRA_TEXT));

		// getStoreUrl follows Store.current: the developer page for Google, and an Amazon web link
		// once the store switches.
		assertEquals("https://play.google.com/store/apps/developer?id=ExampleStudio", ShareUtils.getStoreUrl());
		Store.current = Store.Type.Amazon;
		assertTrue(ShareUtils.getStoreUrl().startsWith("http://www.amazon.com/gp/mas/dl/android?p="));
	}

	@Test
	public void emailTweetAndShareTextOfferTheirApps() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// No app can send mail here, so sendEmail shows a toast naming the recipient instead of
		// starting anything.
		AppUtils.sendEmail(activity, "support@vendor.example", "Report", "", null, 1);
		assertEquals("Please send an e-mail to support@vendor.example", ShadowToast.getTextOfLatestToast());

		Intent sendText = new Intent(Intent.ACTION_SEND).setType("text/plain");
		// No app answers text/plain SEND yet, so tweet opens the web intent URL with text and url
		// query-encoded.
		AppUtils.tweet(activity, "Zoom", "https://www.studio.example/");
		assertEquals("https://twitter.com/intent/tweet?text=Zoom&url=https%3A%2F%2Fwww.studio.example%2F",
				shadowOf(activity).getNextStartedActivity().getDataString());

		// With two apps answering SEND of text/plain, tweet must target the tweet client, not the
		// notes app, inside a chooser. With a null url, the text is sent alone.
		shadowOf(application.getPackageManager()).addResolveInfoForIntent(sendText, app("com.example.tweetclient"));
		shadowOf(application.getPackageManager()).addResolveInfoForIntent(sendText, app("com.example.notes"));
		AppUtils.tweet(activity, "Zoom", null);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent tweet = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.example.tweetclient", tweet.getPackage());
		assertEquals("Zoom", tweet.getStringExtra(Intent.EXTRA_TEXT));

		AppUtils.shareText(activity, "Share", "Subject", "Text");
		chooser = shadowOf(activity).getNextStartedActivity();
		// With no mail or SMS app, the intent that shareText sends has no package set.
		assertEquals(null, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
		shadowOf(application.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:")), app("com.example.mail"));
		shadowOf(application.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("sms:")), app("com.example.sms"));
		// With both a mailto and an sms SENDTO handler, the chooser's main intent targets the SMS
		// app, and the mail app comes first among the extra initial intents.
		AppUtils.shareText(activity, "Share", "Subject", "Text");
		chooser = shadowOf(activity).getNextStartedActivity();
		Intent sms = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.example.sms", sms.getPackage());
		assertEquals("Text", sms.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("com.example.mail", ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getPackage());
	}

	/**
	 * Installs an active network of the given type and subtype, connected or not, then asks
	 * isFastNetwork about it.
	 */
	private boolean fast(int type, int subtype, boolean connected) {
		ConnectivityManager manager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, connected,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		return AppUtils.isFastNetwork(application);
	}

	@Test
	public void helpersFollowTheirRules() throws Exception {
		// readChangelog trims lines, drops the empty one and puts a bullet before the text line.
		// The version line gets a leading line break, so "1.2\n\n  New zoom \n" becomes "\n1.2\n•
		// New zoom\n".
		String changelog = AppUtils.readChangelog(new ByteArrayInputStream("1.2\n\n  New zoom \n".getBytes())).toString();
		assertEquals("\n1.2\n\u2022 New zoom\n", changelog);

		// Wi-Fi and LTE count as fast; EDGE, a disconnected Wi-Fi and Ethernet do not.
		assertTrue(fast(ConnectivityManager.TYPE_WIFI, 0, true));
		assertTrue(fast(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true));
		assertFalse(fast(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true));
		assertFalse(fast(ConnectivityManager.TYPE_WIFI, 0, false));
		assertFalse(fast(ConnectivityManager.TYPE_ETHERNET, 0, true));

		assertEquals(4, AppUtils.getBytesPerPixel(Bitmap.Config.ARGB_8888));
		assertEquals(2, AppUtils.getBytesPerPixel(Bitmap.Config.RGB_565));
		assertEquals(1, AppUtils.getBytesPerPixel(Bitmap.Config.ALPHA_8));
		// RGBA_F16 gives 0 here.
		assertEquals(0, AppUtils.getBytesPerPixel(Bitmap.Config.RGBA_F16));

		// Values of i wrap modulo 256 into signed bytes, so negative bytes are copied too.
		byte[] data = new byte[3000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		StreamUtils.copy(new ByteArrayInputStream(data), copy);
		assertArrayEquals(data, copy.toByteArray());
		// readText with a null charset must decode these UTF-8 bytes, accented letters included.
		assertEquals("zoom \u00e0 l'\u00e9chelle", StreamUtils.readText(new ByteArrayInputStream("zoom \u00e0 l'\u00e9chelle".getBytes("UTF-8")), null));

		// In {a|b|c}, searching from 3 up to 7 finds the | at 4. In {a}|b, an end of 3 leaves out
		// the | at index 3, giving -1.
		assertEquals(4, StreamUtils.indexOfChar("{a|b|c}", '|', 3, 7));
		assertEquals(-1, StreamUtils.indexOfChar("{a}|b", '|', 1, 3));

		// xor undoes itself with the same key. The key repeats along the text, so character 17 is
		// 's' xored with 'y', since 17 mod 3 is 2.
		String secret = StreamUtils.xor("galaxies and atoms", "key");
		assertFalse(secret.equals("galaxies and atoms"));
		assertEquals("galaxies and atoms", StreamUtils.xor(secret, "key"));
		assertEquals((char) ('s' ^ 'y'), secret.charAt(17));
		// md5 returns 32 lower-case hex digits.
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", StreamUtils.md5(""));

		assertEquals("1.0", AppUtils.getVersionName(application));
		assertEquals(1, AppUtils.getVersionCode(application));
		// The activity is only created, not set up; getSupportedLocales finds no locales for the
		// translate string here.
		assertEquals(0, AppUtils.getSupportedLocales(Robolectric.buildActivity(Activity.class).get(), AppResources.StringRes.translate).length);
	}
}
