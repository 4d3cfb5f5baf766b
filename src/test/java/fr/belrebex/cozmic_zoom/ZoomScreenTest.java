/*
 * Opens the zoom screen through ZoomScreenCase and checks it end to end. The checks cover the
 * splash handing over to it, drags, flings and pinches changing the distance and its text, and
 * taps on media and text points. They also cover the grey veil outside the lite range, the swipe
 * direction setting, colour decoding, memory on a large heap, the swipe hint and the options menu.
 * Touches are synthetic MotionEvents dispatched to the views, with the main looper idled after
 * each so gesture handling and animations advance.
 */
package fr.belrebex.cozmic_zoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import fr.belrebex.cozmic_zoom.lite.R;
import fr.belrebex.lib.AppResources;
import fr.belrebex.lib.InfoActivity;

/**
 * The zoom screen as the launcher opens it: its data, gestures, points, lite range, settings,
 * swipe hint and about dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZoomScreenTest extends ZoomScreenCase {

	private void drag(float x0, float y0, float x1, float y1) {
		touch(zoom, MotionEvent.ACTION_DOWN, x0, y0);
		// The finger moves to the midpoint and then to the end, as a real drag would.
		touch(zoom, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
		touch(zoom, MotionEvent.ACTION_MOVE, x1, y1);
		// Held still before the finger lifts, so no fling follows
		idle(500);
		touch(zoom, MotionEvent.ACTION_MOVE, x1, y1);
		touch(zoom, MotionEvent.ACTION_UP, x1, y1);
		// Lets the view settle before the test reads the distance.
		idle(1000);
	}

	private void touch2(int action, float y0, float y1) {
		// Both pointers share x = 160 and differ only in y, so only their vertical spread changes
		// between events.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 160;
			coords[i].y = i == 0 ? y0 : y1;
		}
		long now = SystemClock.uptimeMillis();
		// One event carries both pointers, ids 0 and 1; for the second finger's down the action
		// also holds that pointer's index.
		zoom.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		idle(10);
	}

	@Test
	public void launcherEndsInZoomScreen() {
		CozmicSplashActivity splash = Robolectric.buildActivity(CozmicSplashActivity.class).setup().get();
		assertTrue(((TextView) splash.findViewById(AppResources.IdRes.splash_text)).getText().toString()
				.matches("Cozmic Zoom Lite 1\\.0 \u00a9 2026(-\\d+)? Studio\\.example"));
		// After the splash time the launcher has started the zoom screen and finished itself.
		idle(3000);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(CozmicZoomActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void dragChangesTheDistanceWithinTheImages() {
		openZoomScreen();
		// The zoom data holds seven images and starts at 1e7 m, worded here in the default English
		// locale.
		assertEquals(7, zoom.getImageCount());
		assertEquals("10,000 km (1.00\u00d7107m)", distance.getText().toString());
		drag(100, 300, 100, 100);
		// A 200 px upward drag multiplies the distance by 2^0.4, about 1.3195, so 1e7 m becomes
		// about 13,195 km. That makes 500 px one doubling.
		assertEquals(1e7f * (float) Math.pow(2, 0.4), zoom.getMeters(), 1e3f);
		assertEquals("13,195 km (1.32\u00d7107m)", distance.getText().toString());
		// Dragging far past either end stops at the data's bounds, 0.8e-10 m below and 1e21 m
		// above.
		drag(100, 100, 100, 100000);
		assertEquals(0.8e-10f, zoom.getMeters(), 1e-16f);
		drag(100, 100000, 100, 100);
		assertEquals(1e21f, zoom.getMeters(), 1e14f);
		assertEquals("105,700 light years (1.00\u00d71021m)", distance.getText().toString());
	}

	@Test
	public void flingAndPinchChangeTheDistance() {
		openZoomScreen();
		touch(zoom, MotionEvent.ACTION_DOWN, 100, 300);
		touch(zoom, MotionEvent.ACTION_MOVE, 100, 250);
		touch(zoom, MotionEvent.ACTION_MOVE, 100, 200);
		// Released without holding still, so the motion carries on after the finger lifts.
		touch(zoom, MotionEvent.ACTION_UP, 100, 200);
		idle(5000);
		// A 100 px drag alone would give a factor of 2^0.2, so the fling must go at least 10%
		// beyond that.
		assertTrue(zoom.getMeters() > 1e7f * (float) Math.pow(2, 0.2) * 1.1f);

		float meters = zoom.getMeters();
		touch(zoom, MotionEvent.ACTION_DOWN, 160, 100);
		// The second finger goes down 200 px from the first, then the pair spreads to 400 px.
		// Spreading the fingers must lower the distance by more than 20%.
		touch2(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300);
		touch2(MotionEvent.ACTION_MOVE, 50, 350);
		touch2(MotionEvent.ACTION_MOVE, 0, 400);
		assertTrue(zoom.getMeters() < meters * 0.8f);
		// The text follows a pinch just as it follows a drag.
		assertEquals(DistanceFormatter.describeDistance(activity.getResources(), zoom.getMeters()).toString(), distance.getText().toString());
	}

	@Test
	public void mediaIconOpensShowActivityWithThePoint() throws InterruptedException {
		openZoomScreen();
		show(1e7f);
		// At 1e7 m the first image shows at its own distance, and the media point at 400, 300 is
		// tapped on its icon.
		tapIcon(400, 300);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShowActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("file:///android_asset/media/blue_marble.png", intent.getDataString());
		// The point arrives as a serializable extra with its name and credit resources intact.
		ZoomView.PointInfo point = (ZoomView.PointInfo) intent.getSerializableExtra("EXTRA_INFO");
		assertEquals(R.string.pt_blue_marble, point.nameRes);
		assertEquals(R.string.credit_blue_marble, point.creditRes);
	}

	@Test
	public void textPointOpensInfoDialogWithLinks() throws InterruptedException {
		openZoomScreen();
		show(1e7f);
		tapIcon(600, 600);
		// A point without media starts nothing. It shows a dialog whose page has the language and
		// the brace links.
		assertNull(shadowOf(activity).getNextStartedActivity());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		String html = shadowOf((android.webkit.WebView) shadowOf(dialog).getView()).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<html lang=\"en\">"));
		assertTrue(html, html.contains("The <a onclick=\"z.open('Earth',0)\">Earth</a> turns"));
		assertTrue(html, html.contains("<a onclick=\"z.open('Sun',1)\">Sun</a>"));
	}

	@Test
	public void pointOfChildImageOpensTheChildPoint() throws InterruptedException {
		openZoomScreen();
		show(1e13f);
		// The solar image names the earth image's point, which shows near the centre
		tapIcon(512, 512);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.pt_earth), shadowOf(dialog).getTitle().toString());
	}

	/** Whether the frame's corner is under the lite version's grey veil. */
	private static boolean dimmed(Bitmap frame) {
		// Pure black is the empty background, so only a dark but non-black corner counts as
		// veiled.
		int pixel = frame.getPixel(2, 2);
		return pixel != Color.BLACK && Color.red(pixel) < 0x40 && Color.green(pixel) < 0x40 && Color.blue(pixel) < 0x40;
	}

	@Test
	public void liteRangeDimsTheZoomOutsideIt() throws InterruptedException {
		openZoomScreen();
		// The lite range runs from about 1e3 m to about 1e14 m. Within 1% inside either end the
		// view is clear, and 1% outside it is veiled.
		assertFalse(dimmed(show(1e7f)));
		assertTrue(dimmed(show(1e17f)));
		assertFalse(dimmed(show(0.99e14f)));
		assertTrue(dimmed(show(1.01e14f)));
		assertFalse(dimmed(show(1.01e3f)));
		assertTrue(dimmed(show(0.99e3f)));

		// Under the veil the points are hidden, and a tap where one lies opens nothing
		assertTrue(dimmed(show(1e17f)));
		tapIcon(620, 600);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	private float hintAngle() {
		Animation animation = activity.findViewById(R.id.swipe).getAnimation();
		Transformation transformation = new Transformation();
		animation.getTransformation(SystemClock.uptimeMillis(), transformation);
		float[] values = new float[9];
		transformation.getMatrix().getValues(values);
		// Gives the rotation angle of the animation's matrix, taken from its skew-y and scale-x
		// entries.
		return (float) Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]));
	}

	@Test
	public void swipeDirectionSettingTurnsGestureAndHint() {
		openZoomScreen();
		// The default direction is down, and the hint is turned 180 degrees to match.
		assertEquals(ZoomView.DIRECTION_DOWN, zoom.getGestureDirection());
		assertEquals(180, Math.abs(hintAngle()), 0.1f);

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListPreference direction = (ListPreference) settings.findPreference(settings.getString(R.string.pref_swipe_direction));
		// The list shows its chosen symbol as the summary and updates it when the value changes.
		assertEquals("\u25bd", direction.getSummary());
		direction.setValue("\u25c1");
		assertEquals("\u25c1", direction.getSummary());

		// Pausing and resuming runs onResume, which reads the new setting.
		controller.pause().resume();
		idle(100);
		assertEquals(ZoomView.DIRECTION_LEFT, zoom.getGestureDirection());
		assertEquals(-90, hintAngle(), 0.1f);
		// With the direction set to left, a 200 px rightward drag now gives the same 2^0.4 factor
		// that an upward drag gave before.
		drag(100, 100, 300, 100);
		assertEquals(1e7f * (float) Math.pow(2, 0.4), zoom.getMeters(), 1e3f);
	}

	@Test
	public void betterColoursSettingDecodesFullColour() throws InterruptedException {
		openZoomScreen();
		int earth = Color.rgb(40, 110, 220);
		assertFalse(SettingsActivity.getBooleanPref(activity, R.string.pref_colors_better));
		// By default the centre pixel of the earth image does not come out in its exact colour.
		assertNotEquals(earth, show(1e7f).getPixel(zoom.getWidth() / 2, zoom.getHeight() / 2));
		SettingsActivity.setBooleanPref(activity, R.string.pref_colors_better, true);
		// The screen is opened anew after the setting changes, and the exact colour then shows.
		openZoomScreen();
		assertEquals(earth, show(1e7f).getPixel(zoom.getWidth() / 2, zoom.getHeight() / 2));
	}

	@Test
	public void largeHeapDecodesOnlyTheImagesThereAre() throws InterruptedException {
		Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		final Throwable[] crash = new Throwable[1];
		// Errors thrown on other threads are recorded here instead of ending the run, and are
		// checked after the two draws.
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crash[0] = error);
		try {
			// 256 MB holds 32 images in RGB_565, more than the data's 7
			shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(256);
			openZoomScreen();
			show(1e7f);
			show(1e-10f);
			assertNull(crash[0]);
		} finally {
			// Restores the previous handler so later tests see the usual behaviour.
			Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
		}
	}

	@Test
	public void touchHidesTheSwipeHint() {
		openZoomScreen();
		View hint = activity.findViewById(R.id.swipe);
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertTrue(hint.getAnimation() != null);
		View content = activity.findViewById(android.R.id.content);
		// The touch goes to the content root, not to the zoom view, and it still hides the hint
		// and removes its animation.
		touch(content, MotionEvent.ACTION_DOWN, 100, 100);
		assertEquals(View.GONE, hint.getVisibility());
		assertNull(hint.getAnimation());
	}

	@Test
	public void menuOpensSettingsInfoPageAndAboutWithQuote() {
		openZoomScreen();
		shadowOf(activity).clickMenuItem(R.id.settings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.info_page);
		assertEquals(InfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		shadowOf(activity).clickMenuItem(R.id.about);
		String text = ((TextView) ShadowDialog.getLatestDialog().findViewById(AppResources.IdRes.about_text)).getText().toString();
		// The about text opens with name, version and version code, and names the current Store
		// type as the distributor.
		assertTrue(text, text.startsWith("Cozmic Zoom Lite \u2212 1.0 (1)"));
		assertTrue(text, text.contains("Distributor: Google"));
		String[] quotes = activity.getResources().getStringArray(R.array.quotes);
		boolean pair = false;
		// Quotes come in pairs of a quote and the line after it, so the loop steps by two and
		// expects an even count. At least one pair must appear in the form the about text gives
		// it.
		for (int i = 0; i < quotes.length; i += 2)
			pair |= text.contains("\u201c" + quotes[i] + "\u201d\n" + quotes[i + 1]);
		assertTrue(text, pair);
	}
}
