/*
 * Drives ShowActivity through the media URIs it receives, either opened directly with an
 * ACTION_VIEW intent or reached by tapping a point on the zoom screen through ZoomScreenCase.
 * Helpers report which of the three content views is visible, read the VideoView's URI, fake the
 * active network, install a YouTube package and open the info dialog's page. The checks cover how
 * a URI picks the web, video or YouTube view, the credit toast and action bar, stream choice by
 * network speed, failure toasts, and the search dialog that a link in the info text opens.
 */
package fr.belrebex.cozmic_zoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import fr.belrebex.cozmic_zoom.lite.R;

/**
 * The media screen opened from the zoom data's points: pictures, videos, YouTube streams, the
 * info dialog and its search links.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = LegacyToastShadow.class)
public class ShowActivityTest extends ZoomScreenCase {

	private static ShowActivity open(String uri) {
		// The intent goes straight to ShowActivity with no zoom screen, and the idle lets work
		// posted on the main looper run.
		ShowActivity show = Robolectric.buildActivity(ShowActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get();
		idle(100);
		return show;
	}

	private static String shown(ShowActivity show) {
		// Gives the entry name of the first visible view among the three, or null when none is
		// shown.
		for (int id : new int[] { R.id.youtube, R.id.video, R.id.web })
			if (show.findViewById(id).getVisibility() == View.VISIBLE)
				return show.getResources().getResourceEntryName(id);
		return null;
	}

	private static String videoUri(ShowActivity show) {
		return shadowOf((VideoView) show.findViewById(R.id.video)).getVideoURIString();
	}

	private static void network(int type, int subtype) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The next ShowActivity sees this as its active connection; the stream choice goes by its
		// type and subtype.
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
	}

	private static void installYouTube() {
		PackageInfo youTube = new PackageInfo();
		youTube.packageName = "com.google.android.youtube";
		// Registering the package is enough for ShowActivity to treat the YouTube app as present.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(youTube);
	}

	/** The page of the media screen's info dialog, opened from the action bar item. */
	private static WebView infoDialogPage(ShowActivity show) {
		shadowOf(show).clickMenuItem(R.id.info);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The dialog's content holds the WebView as its first child.
		return (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void pictureShowsInWebViewWithCreditAndInfo() throws InterruptedException {
		ShowActivity show = openPoint(1e7f, 400, 300);
		assertEquals("web", shown(show));
		// A point with info shows the action bar, which carries the info item, and hides the info
		// button.
		assertEquals(View.GONE, show.findViewById(R.id.button_info).getVisibility());
		WebView web = (WebView) show.findViewById(R.id.web);
		// The picture is wrapped in an img page loaded against the media folder, so its bare file
		// name resolves.
		assertEquals("file:///android_asset/media/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<img src=\"blue_marble.png\""));
		assertEquals("Credit: Placeholder picture, Studio.example", ShadowToast.getTextOfLatestToast());
		assertTrue(show.getActionBar().isShowing());

		String page = shadowOf(infoDialogPage(show)).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("The whole lit face of the <a onclick=\"z.open('Earth',0)\">Earth</a>"));
		assertTrue(page, page.contains("Credit: Placeholder picture, Studio.example</p>"));
	}

	@Test
	public void videoWithoutInfoPlaysInVideoViewWithoutBar() throws InterruptedException {
		ShowActivity show = openPoint(1e7f, 750, 800);
		assertEquals("video", shown(show));
		assertEquals("file:///android_asset/video/orbit.mp4", videoUri(show));
		assertFalse(show.getActionBar().isShowing());
		// No credit means no toast, and no info means no action bar.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void fileExtensionChoosesPictureOrVideo() {
		// Only the extension decides, case-insensitively and ignoring a query. png and gif go to
		// the web view, while jpeg, a missing extension and mp4 go to the video view.
		assertEquals("web", shown(open("file:///android_asset/media/BLUE_MARBLE.PNG")));
		assertEquals("web", shown(open("http://host.example/a/b.gif?size=2")));
		assertEquals("video", shown(open("file:///android_asset/media/blue_marble.jpeg")));
		assertEquals("video", shown(open("file:///android_asset/video/orbit")));
		assertEquals("video", shown(open("file:///android_asset/video/orbit.mp4")));
		// A percent-encoded name still yields its folder as the base URL.
		WebView web = (WebView) open("file:///android_asset/media/blue%20marble.png").findViewById(R.id.web);
		assertEquals("file:///android_asset/media/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
	}

	@Test
	public void youTubeVideoPlaysInPlayerWhenTheAppIsThere() throws InterruptedException {
		installYouTube();
		ShowActivity show = openPoint(1e13f, 760, 300);
		assertEquals("youtube", shown(show));
		// The view shows the video id and start time. The data's point starts at 30000 ms, and a
		// URI without a start gives 0.
		assertEquals("kQ3vLm8xZp0 @ 30000 ms", ((TextView) show.findViewById(R.id.youtube)).getText().toString());
		assertNotEquals(View.VISIBLE, show.findViewById(R.id.progress).getVisibility());
		assertEquals("abc @ 0 ms", ((TextView) open("youtube://abc/").findViewById(R.id.youtube)).getText().toString());
	}

	/** Waits for the stream's resolution in the background, and its result on screen. */
	private static ShowActivity resolved(ShowActivity show) throws InterruptedException {
		// Polls up to 100 times, 50 ms of real time each, which gives the background resolution
		// about 5 s. It stops as soon as a video URI or a toast appears.
		for (int i = 0; i < 100 && videoUri(show) == null && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(50);
			idle(10);
		}
		return show;
	}

	@Test
	public void youTubeVideoStreamsByNetworkSpeedWithoutTheApp() throws InterruptedException {
		// With no YouTube package the stream is resolved and played in the VideoView.
		network(ConnectivityManager.TYPE_WIFI, 0);
		ShowActivity show = resolved(openPoint(1e13f, 760, 300));
		assertEquals("video", shown(show));
		assertEquals("file:///android_asset/video/orbit.mp4", videoUri(show));

		// Wi-Fi and LTE both get the normal stream, and EDGE gets the low one.
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
		assertEquals("file:///android_asset/video/orbit.mp4", videoUri(resolved(open("youtube://kQ3vLm8xZp0/"))));
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
		assertEquals("file:///android_asset/video/orbit_low.mp4", videoUri(resolved(open("youtube://kQ3vLm8xZp0/"))));
	}

	@Test
	public void unknownYouTubeVideoToastsInternetNotAvailable() throws InterruptedException {
		ShowActivity show = resolved(open("youtube://noSuchVideo/?start=5"));
		assertNull(videoUri(show));
		// The toast joins the internet message with the exception text, and no video is set.
		assertEquals("The internet is not available.\njava.io.IOException: no stream 17 for video noSuchVideo", ShadowToast.getTextOfLatestToast());
	}

	private static String[] engines(AlertDialog dialog) {
		// Reads each item's text from the dialog list, in order.
		ListAdapter adapter = dialog.getListView().getAdapter();
		String[] names = new String[adapter.getCount()];
		for (int i = 0; i < names.length; i++)
			names[i] = adapter.getItem(i).toString();
		return names;
	}

	@Test
	public void infoLinkOpensSearchDialogThatStaysLimited() throws InterruptedException {
		ShowActivity show = openPoint(1e7f, 400, 300);
		SearchDialog search = (SearchDialog) shadowOf(infoDialogPage(show)).getJavascriptInterface("z");

		// Calling the page's z interface directly stands for a tap on a link. Number 0 offers all
		// five engines.
		search.open("Earth", 0);
		idle(10);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Earth", shadowOf(dialog).getTitle().toString());
		assertEquals("[Web, Wikipedia, Encyclopedia of Science, World of Science, How Stuff Works]", java.util.Arrays.toString(engines(dialog)));

		search.open("Sun", 1);
		idle(10);
		// The second call refills the same dialog, so reading it again shows only two engines for
		// number 1.
		assertEquals("[Web, Wikipedia]", java.util.Arrays.toString(engines(dialog)));
		// Choosing the second engine shows the feature_limited toast and starts no activity.
		shadowOf(dialog).clickOnItem(1);
		idle(10);
		assertEquals(show.getString(R.string.feature_limited), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(show).getNextStartedActivity());
	}
}
