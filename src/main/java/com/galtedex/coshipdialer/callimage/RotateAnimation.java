package com.galtedex.coshipdialer.callimage;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * A page flip about the vertical axis through (centerX, centerY): the view turns away to 90
 * degrees while it moves back in depth, then comes round from the other side to face the
 * viewer again, so the contents swapped at the halfway point are not mirrored. Forward turns
 * left to right, the other way right to left. The listener is told the interpolated time of
 * every frame.
 */
public class RotateAnimation extends Animation {
	/** Told the interpolated time (0 to 1) of every frame of the animation. */
	public interface InterpolatedTimeListener {
		public void interpolatedTime(float interpolatedTime);
	}

	private static final long DURATION = 800;
	/** How far back the view moves at the halfway point. */
	private static final float DEPTH_Z = 310.0f;

	private final float mCenterX;
	private final float mCenterY;
	private final boolean mForward;
	private Camera mCamera;
	private InterpolatedTimeListener mListener;

	public RotateAnimation(float centerX, float centerY, boolean forward) {
		mCenterX = centerX;
		mCenterY = centerY;
		mForward = forward;
		setDuration(DURATION);
		setInterpolator(new AccelerateDecelerateInterpolator());
	}

	public void setInterpolatedTimeListener(InterpolatedTimeListener listener) {
		mListener = listener;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		mCamera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		if (mListener != null) {
			mListener.interpolatedTime(interpolatedTime);
		}
		// 0 to 180 degrees over the whole animation; past 90 the far side is shown turned back
		// by 180 degrees, so it arrives facing the viewer.
		float degrees = 180.0f * interpolatedTime;
		if (interpolatedTime > 0.5f) {
			degrees -= 180.0f;
		}
		if (!mForward) {
			degrees = -degrees;
		}
		// Deepest at the halfway point, flat again at both ends.
		final float depth = DEPTH_Z * (1.0f - Math.abs(2.0f * interpolatedTime - 1.0f));

		final Matrix matrix = t.getMatrix();
		mCamera.save();
		mCamera.translate(0.0f, 0.0f, depth);
		mCamera.rotateY(degrees);
		mCamera.getMatrix(matrix);
		mCamera.restore();

		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}
}
