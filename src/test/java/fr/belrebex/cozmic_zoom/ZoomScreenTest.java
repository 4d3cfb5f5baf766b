package fr.belrebex.cozmic_zoom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZoomScreenTest {

	@Test
	public void launcherEndsInZoomScreen() {
		CozmicSplashActivity splash = Robolectric.buildActivity(CozmicSplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(CozmicZoomActivity.class.getName(), next.getComponent().getClassName());
	}
}
