package com.galtedex.coshipdialer.phone.compatibility;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Reports pinch steps to a CompatibilityScaleGestureListener, through the platform's
 * ScaleGestureDetector: feed it the touch events with onTouchEvent.
 */
public class CompatibilityScaleGestureDetector extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	private final ScaleGestureDetector detector;
	private CompatibilityScaleGestureListener listener;

	public CompatibilityScaleGestureDetector(Context context) {
		detector = new ScaleGestureDetector(context, this);
	}

	public void setOnScaleListener(CompatibilityScaleGestureListener newListener) {
		listener = newListener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	/** The scale factor of the current step, e.g. 1.1 for a 10% spread of the fingers. */
	public float getScaleFactor() {
		return detector.getScaleFactor();
	}

	@Override
	public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
		return listener != null && listener.onScale(this);
	}
}
