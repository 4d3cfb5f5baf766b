/*
 * Runs LicenseChecker's key dialog end to end against the local LicenseServer, which the class
 * starts on port 80 and which refuses every verification. enterKey opens the dialog, types a key
 * and confirms it, then polls until a new dialog replaces the key dialog and returns that error
 * dialog. The two tests check its message for a twelve-character key and for a short one. The done
 * flag records whether the checker ever reported success.
 */
package fr.belrebex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import fr.belrebex.host.LicenseServer;

/**
 * The licence check from its key dialog to the licence server's stand-in, which refuses every key.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {

	private static HttpServer server;
	/**
	 * Set only by the callback. Each test runs on a fresh instance, so the flag starts false.
	 */
	private boolean done;

	@BeforeClass
	public static void startLicenseServer() throws Exception {
		server = LicenseServer.start(80);
	}

	@AfterClass
	public static void stopLicenseServer() {
		server.stop(0);
	}

	private AlertDialog enterKey(Activity activity, String key) {
		LicenseChecker.checkLicense(activity, new LicenseChecker.LicenseCallback() {
			@Override
			public void onDone() {
				done = true;
			}
		});
		AlertDialog keyDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(keyDialog.isShowing());
		assertEquals("Licence", shadowOf(keyDialog).getTitle().toString());
		((EditText) shadowOf(keyDialog).getView()).setText(key);
		keyDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Polls up to 100 times, 50 ms apart, idling the main looper each time so work posted back
		// to it can replace the dialog. After about five seconds the assertions below fail.
		for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == keyDialog; i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(keyDialog, error);
		assertEquals("Error", shadowOf(error).getTitle().toString());
		return error;
	}

	@Test
	public void keyOfTwelveIsRefusedByTheServer() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AlertDialog error = enterKey(activity, "ABCD-EFGH-IJ");
		String message = shadowOf(error).getMessage().toString();
		// The error must come from the server's answer, not from a missing connection.
		assertFalse(message, message.equals(activity.getString(AppResources.StringRes.error_internet_not_available)));
		// The stand-in's answer carries no key's signature, so it can't be decrypted
		assertTrue(message, message.startsWith("javax.crypto.") || message.startsWith("java.lang.IllegalArgumentException"));
		assertFalse(done);
		// Confirming the error finishes the activity without ever reporting success.
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertFalse(done);
	}

	@Test
	public void keyOfOtherLengthIsNotFound() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AlertDialog error = enterKey(activity, "ABC");
		// A key whose length isn't twelve is rejected as unknown, and success is never reported.
		assertEquals("This licence key is unknown.", shadowOf(error).getMessage().toString());
		assertFalse(done);
	}
}
