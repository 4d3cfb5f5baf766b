/*
 * Draws a white triangle at the centre of the view and animates it as a looping swipe hint turned
 * to a given angle; any touch stops the animation and hides the view. The animation is built in
 * onSizeChanged once the size is non-zero. setAngle only rebuilds and reshows it after that first
 * build; before then it just stores the angle for later use.
 */
package fr.belrebex.cozmic_zoom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class SwipeAnimationView extends View {
	
	private Path path;
	private Paint paint;
	private Animation animation;
	private int angle;

	public SwipeAnimationView(Context context, AttributeSet att) {
		super(context, att);
		path = new Path();
		paint = new Paint();
		paint.setColor(Color.WHITE);
		setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				clearAnimation();
				setVisibility(GONE);
				// Returning false leaves the touch unconsumed after the hint is dismissed.
				return false;
			}
		});
	}
	
	public SwipeAnimationView(Context context) {
		this(context, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		path.rewind();
		int centerX = getWidth() / 2;
		int centerY = getHeight() / 2;
		// mid is a third of the smaller half-size. For 600x400 the centre is (300,200) and mid is
		// 66, so the base runs from (234,233) to (366,233) and the apex is at (300,167), pointing
		// up at angle 0.
		int mid = Math.min(centerX, centerY) / 3;
		
		path.moveTo(centerX - mid, centerY + mid/2);
		path.lineTo(centerX + mid, centerY + mid/2);
		path.lineTo(centerX, centerY - mid/2);
		path.close();
		
		canvas.drawPath(path, paint);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != 0 && h != 0) {
			animation = createAnimation(angle);
			startAnimation(animation);
		}
	}
	
	public void setAngle(int angle) {
		this.angle = angle;
		if (animation != null) {
			animation = createAnimation(angle);
			startAnimation(animation);
			setVisibility(VISIBLE);
		}
	}
	
	private Animation createAnimation(int angle) {
		// The distance is a sixth of the smaller side: 400 px gives 66, so the triangle travels
		// from 66 px below the centre to 66 px above it while growing from quarter to full size.
		int distance = Math.min(getWidth(), getHeight()) / 6;
		long duration = 1500;
		
		ScaleAnimation scale = new ScaleAnimation(0.25f, 1, 0.25f, 1, getWidth() / 2, getHeight() / 2);
		scale.setDuration(duration);
		scale.setRepeatCount(Animation.INFINITE);
		
		Animation translate = new TranslateAnimation(0, 0, distance, -distance);
		translate.setDuration(duration);
		translate.setRepeatCount(Animation.INFINITE);
		
		// Alpha and rotate have equal start and end values, so they hold half opacity and a fixed
		// angle about the centre instead of animating.
		Animation alpha = new AlphaAnimation(0.5f, 0.5f);
		
		Animation rotate = new RotateAnimation(angle, angle, getWidth() / 2, getHeight() / 2);
		
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(scale);
		set.addAnimation(translate);
		set.addAnimation(alpha);
		set.addAnimation(rotate);
				
		return set;
	}
}
