package fr.belrebex.cozmic_zoom;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import fr.belrebex.cozmic_zoom.lite.R;

/**
 * Opens the zoom screen and drives it with the clock, frames and touches.
 */
public abstract class ZoomScreenCase {

	protected ActivityController<CozmicZoomActivity> controller;
	protected CozmicZoomActivity activity;
	protected ZoomView zoom;
	protected TextView distance;

	protected void openZoomScreen() {
		// Frames come as the clock goes, so the swipe hint's endless animation can run
		ShadowChoreographer.setPaused(true);
		controller = Robolectric.buildActivity(CozmicZoomActivity.class).setup();
		activity = controller.get();
		zoom = (ZoomView) activity.findViewById(R.id.zoom);
		distance = (TextView) activity.findViewById(R.id.distance);
		idle(1000);
	}

	protected static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Draws the zoom until the images around the distance are decoded, and gives the last frame. */
	protected Bitmap show(float meters) throws InterruptedException {
		zoom.setMeters(meters);
		Bitmap frame = Bitmap.createBitmap(zoom.getWidth(), zoom.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 10; i++) {
			zoom.draw(new Canvas(frame));
			Thread.sleep(100);
			idle(20);
		}
		zoom.draw(new Canvas(frame));
		return frame;
	}

	protected void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		idle(10);
	}

	/** Taps the icon of a point at x, y of an image shown at its own distance. */
	protected void tapIcon(int x, int y) {
		float scale = Math.max(zoom.getWidth(), zoom.getHeight()) / 1024f;
		float tx = zoom.getWidth() / 2 + (x - 512) * scale - 16;
		float ty = zoom.getHeight() / 2 + (y - 512) * scale - 4;
		touch(zoom, MotionEvent.ACTION_DOWN, tx, ty);
		touch(zoom, MotionEvent.ACTION_UP, tx, ty);
	}

	/** Opens the media screen of a point of the zoom data, as a tap on its icon does. */
	protected ShowActivity openPoint(float meters, int x, int y) throws InterruptedException {
		openZoomScreen();
		show(meters);
		tapIcon(x, y);
		ShowActivity show = Robolectric.buildActivity(ShowActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		idle(100);
		return show;
	}
}
