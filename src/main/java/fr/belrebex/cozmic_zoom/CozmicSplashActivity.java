package fr.belrebex.cozmic_zoom;

import android.content.Intent;

import fr.belrebex.cozmic_zoom.lite.R;
import fr.belrebex.lib.SplashActivity;

/**
 * The launcher: shows the splash while its image fades in, then opens the zoom screen.
 */
public class CozmicSplashActivity extends SplashActivity {

	public CozmicSplashActivity() {
		super(R.drawable.splash_image, R.drawable.splash_logo, R.anim.splash_fade, 0, 2026);
	}

	@Override
	protected boolean shouldShowSplash() {
		return true;
	}

	@Override
	protected void onSplashFinished() {
		startActivity(new Intent(this, CozmicZoomActivity.class));
	}
}
