package fr.belrebex.lib.support.view.gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Pinch detection through android.view.ScaleGestureDetector, reporting to a listener that
 * receives this detector.
 */
public class ScaleDetector {

	public interface OnScaleListener {
		boolean onScale(ScaleDetector detector);

		boolean onScaleBegin(ScaleDetector detector);

		void onScaleEnd(ScaleDetector detector);
	}

	private ScaleGestureDetector detector;

	public ScaleDetector(Context context, final OnScaleListener listener) {
		detector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				return listener.onScale(ScaleDetector.this);
			}

			@Override
			public boolean onScaleBegin(ScaleGestureDetector d) {
				return listener.onScaleBegin(ScaleDetector.this);
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector d) {
				listener.onScaleEnd(ScaleDetector.this);
			}
		});
	}

	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	public float getScaleFactor() {
		return detector.getScaleFactor();
	}
}
