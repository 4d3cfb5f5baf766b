package fr.belrebex.cozmic_zoom;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's toasts have no view; on a device, an app that targets an API below 30 gets a
 * text toast whose view holds the text in android.R.id.message, as this shadow gives it.
 */
@Implements(Toast.class)
public class LegacyToastShadow extends ShadowToast {

	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		Toast toast = ShadowToast.makeText(context, text, duration);
		TextView message = new TextView(context);
		message.setId(android.R.id.message);
		message.setText(text);
		FrameLayout view = new FrameLayout(context);
		view.addView(message);
		toast.setView(view);
		return toast;
	}
}
