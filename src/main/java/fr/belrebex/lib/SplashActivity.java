/*
 * Shows a launch screen with an image, a logo and a credit line, then hands control to a subclass
 * when the screen ends. onCreate hides the action bar and asks shouldShowSplash whether to show
 * anything; if not, finishSplash runs at once. Otherwise showSplash fills the splash layout and
 * starts the animations, and their end callback calls finishSplash. The finished flag makes finish
 * and onSplashFinished run at most once per instance.
 */
package fr.belrebex.lib;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

public abstract class SplashActivity extends Activity implements AnimationListener {

	private int imageAnimResId;
	private int logoAnimResId;
	private int logoResId;
	
	private int imageResId;
	private int startYear;
	
	private boolean finished;
	
	/**
	 * Passing 0 for an animation id skips that animation, because createAnimation returns null for
	 * 0.
	 */
	public SplashActivity(int imageResId, int logoResId, 
			int imageAnimResId, int logoAnimResId,
			int startYear) {
		
		this.imageResId = imageResId;
		this.logoResId = logoResId;
		this.imageAnimResId = imageAnimResId;
		this.logoAnimResId = logoAnimResId;
		this.startYear = startYear;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			
			ActionBar ab = getActionBar();
			
			if (ab != null) 
				ab.hide();
		}
		
		if (shouldShowSplash()) {
			
			showSplash();
			
		} else {
			
			finishSplash();
		}
	}

	@Override
	public void onAnimationEnd(Animation a) {
		
		finishSplash();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		// Do nothing
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// Do nothing
	}
	
	protected void showSplash() {
		
		setContentView(AppResources.LayoutRes.splash);
		
		ImageView imageView = (ImageView) findViewById(AppResources.IdRes.splash_image);
		ImageView logoView = (ImageView) findViewById(AppResources.IdRes.splash_logo);
		TextView textView = (TextView) findViewById(AppResources.IdRes.splash_text);
		
		try {
			
			imageView.setImageResource(imageResId);
			logoView.setImageResource(logoResId);
			
		} catch (Exception e) {
			
			CrashReporter.reportException(e);
			
			// An image resource that cannot be set ends the splash at once, after reporting,
			// instead of leaving a half-built screen.
			finishSplash();
			
			return;
		}
		
		Calendar c = Calendar.getInstance();
		
		int currentYear = c.get(Calendar.YEAR);
		
		String siteName = "Studio.example";
		
    	// Equal years give the single year; otherwise the text reads start year, a dash, then the
    	// current year.
    	String copyright = currentYear == startYear ? 
    			String.valueOf(currentYear) : startYear + "-" + currentYear;
    	
    	textView.setText(String.format("%s %s \u00a9 %s %s", 
    			AppUtils.getAppName(this), 
    			AppUtils.getVersionName(this), 
    			copyright, 
    			siteName));
		
		Animation imageAnim = createAnimation(imageAnimResId);
        Animation logoAnim = createAnimation(logoAnimResId);
        
		// When both animations run, each end calls finishSplash; the first call does the work and
		// the second returns at the finished check.
		if (imageAnim != null) imageView.startAnimation(imageAnim);
		if (logoAnim != null) logoView.startAnimation(logoAnim);
	}
	
	private Animation createAnimation(int resid) {
		
		if (resid == 0) return null;
		
		Animation anim = AnimationUtils.loadAnimation(this, resid);
        
        anim.setAnimationListener(this);
        
        return anim;
	}

	private synchronized void finishSplash() {
		
		if (finished) return;
		
		finished = true;
		
		finish();

		// finish runs first, so the subclass hook is called while the activity is already
		// finishing.
		onSplashFinished();
	}

	protected abstract boolean shouldShowSplash();

	protected abstract void onSplashFinished();

}
