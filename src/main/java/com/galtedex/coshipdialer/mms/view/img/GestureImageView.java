/*
 * Draws its drawable through mMatrix, which starts at the fit scale (the whole image, centred) and
 * is then changed by pinches, double taps and drags. fitView sets mFitScale on each new drawable
 * or size change. That value is the lowest zoom allowed, and MAX_SCALE times it is the highest.
 * keepInside runs after each pinch, double-tap zoom and drag, so the image is centred where it is
 * smaller than the view and leaves no edge gap where it is larger. While zoomed or pinching, the
 * view asks its parent not to intercept touches.
 */
package com.galtedex.coshipdialer.mms.view.img;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that fits the view and can be zoomed with two fingers or a double tap (up to four
 * times) and moved while zoomed. Unzoomed, swipes are left to the parent, e.g. a pager.
 */
public class GestureImageView extends ImageView {
	private static final float MAX_SCALE = 4f;
	private static final float DOUBLE_TAP_SCALE = 2f;

	private final Matrix mMatrix = new Matrix();
	private float mFitScale = 1f;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public GestureImageView(Context context) {
		super(context);
		init(context);
	}

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// The matrix scale type makes the view draw with exactly the matrix passed to
		// setImageMatrix.
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (!isZoomed()) {
					// Returning false leaves an unzoomed drag unused, so the parent can take it.
					return false;
				}
				mMatrix.postTranslate(-distanceX, -distanceY);
				keepInside();
				setImageMatrix(mMatrix);
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (isZoomed()) {
					// Double tap toggles: when zoomed it goes back to fit, otherwise it zooms 2x
					// around the tap point.
					fitView();
				} else {
					zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
				}
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitView();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitView();
	}

	/** Shows the whole image, centred. */
	private void fitView() {
		Drawable d = getDrawable();
		// Without a drawable, a laid-out size or a positive intrinsic size, no fit can be
		// computed, and the previous matrix stays.
		if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0
				|| d.getIntrinsicHeight() <= 0) {
			return;
		}
		float dw = d.getIntrinsicWidth();
		float dh = d.getIntrinsicHeight();
		// The smaller ratio fits the whole image. For example, 1000x500 in a 500x500 view gives
		// 0.5, leaving 125 px above and below.
		mFitScale = Math.min(getWidth() / dw, getHeight() / dh);
		mMatrix.setScale(mFitScale, mFitScale);
		mMatrix.postTranslate((getWidth() - dw * mFitScale) / 2, (getHeight() - dh * mFitScale) / 2);
		setImageMatrix(mMatrix);
	}

	private float currentScale() {
		float[] v = new float[9];
		mMatrix.getValues(v);
		// Reads only the x scale; every scale applied here is uniform, so it stands for both axes.
		return v[Matrix.MSCALE_X];
	}

	private boolean isZoomed() {
		// The 1% margin keeps float rounding after zooming back to fit from counting as zoomed.
		return currentScale() > mFitScale * 1.01f;
	}

	private void zoomBy(float factor, float x, float y) {
		// Clamps the resulting scale between fit and 4 times fit, then applies only the ratio
		// needed. At fit 0.5 and current 1.8, a factor of 1.5 targets 2.0, so f = 2.0 / 1.8.
		float target = Math.max(mFitScale, Math.min(mFitScale * MAX_SCALE, currentScale() * factor));
		float f = target / currentScale();
		mMatrix.postScale(f, f, x, y);
		keepInside();
		setImageMatrix(mMatrix);
	}

	/** Centres the image where it is smaller than the view, else keeps the view filled. */
	private void keepInside() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mMatrix.mapRect(r);
		float dx = 0;
		float dy = 0;
		// Per axis: a side smaller than the view is centred. A side larger than the view must
		// cover it, so a gap at one edge is closed by shifting that edge flush.
		if (r.width() <= getWidth()) {
			dx = (getWidth() - r.width()) / 2 - r.left;
		} else if (r.left > 0) {
			dx = -r.left;
		} else if (r.right < getWidth()) {
			dx = getWidth() - r.right;
		}
		if (r.height() <= getHeight()) {
			dy = (getHeight() - r.height()) / 2 - r.top;
		} else if (r.top > 0) {
			dy = -r.top;
		} else if (r.bottom < getHeight()) {
			dy = getHeight() - r.bottom;
		}
		mMatrix.postTranslate(dx, dy);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		if (getParent() != null) {
			// Recomputed on every event, so the parent gets swipes back once the zoom returns to
			// fit.
			getParent().requestDisallowInterceptTouchEvent(isZoomed() || mScaleDetector.isInProgress());
		}
		return true;
	}
}
