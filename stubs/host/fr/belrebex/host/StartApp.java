/*
 * Host stand-in: Android itself is not here, so this starts the app under Robolectric as a device
 * would. It opens the manifest's launcher activity, runs its splash to the end, opens the activity
 * that the splash started, prints the texts that this screen shows and writes a screenshot of it
 * to target/zoom-screen.png. Run by `mvn -q -Pstart test`.
 */
package fr.belrebex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity splash = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
		System.out.println("Splash: " + texts(splash.getWindow().getDecorView()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		Intent next = shadowOf(splash).getNextStartedActivity();
		// From here frames come only as the clock goes, so the swipe hint's endless animation can run
		ShadowChoreographer.setPaused(true);
		Activity screen = Robolectric.buildActivity(activityClass(next), next).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View view = screen.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// The first frames start the image decoding threads; later ones draw the decoded images
		for (int i = 0; i < 20; i++) {
			view.draw(new Canvas(shot));
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		view.draw(new Canvas(shot));
		OutputStream out = new FileOutputStream("target/zoom-screen.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println(screen.getClass().getSimpleName() + ": " + texts(view));
		System.out.println("Screenshot: target/zoom-screen.png");
	}

	private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
		return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
	}

	private static String texts(View view) {
		if (view instanceof TextView && view.isShown())
			return "[" + ((TextView) view).getText() + "] ";
		StringBuilder texts = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.append(texts(((ViewGroup) view).getChildAt(i)));
		return texts.toString();
	}
}
