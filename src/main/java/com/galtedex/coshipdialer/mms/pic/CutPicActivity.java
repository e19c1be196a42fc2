/*
 * Takes a picture path and a target size from the intent and shows it under a frame that has the
 * target's aspect ratio, where it can be dragged and pinch-zoomed. On confirm the framed area is
 * cropped, scaled to exactly width x height, saved as a PNG in a temp directory, and the file path
 * is returned. CropView keeps a single Matrix from bitmap to view coordinates. Each gesture
 * changes it, then keepCovered pulls it back so the picture fills the frame, and crop inverts the
 * same matrix to find the source pixels.
 */
package com.galtedex.coshipdialer.mms.pic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.mms.MessUtil;
import com.galtedex.coshipdialer.mms.transaction.MmsModule;
import com.galtedex.coshipdialer.mms.view.MessageBox;

import java.io.File;

/**
 * Crops the picture of the extra "path" to the proportions of "width" x "height": the user moves
 * and zooms the picture under a frame, and the part in the frame is saved at that size. The
 * saved file comes back as "save_file".
 */
public class CutPicActivity extends Activity {
	private static final String TEMP_DIR = MessUtil.PATH_SD_ROOT + "temp" + File.separator;

	private CropView mCropView;
	private int mWidth;
	private int mHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cut_pic_activity);
		String path = getIntent().getStringExtra("path");
		mWidth = getIntent().getIntExtra("width", 0);
		mHeight = getIntent().getIntExtra("height", 0);
		// A missing or non-positive size falls back to a NAIL_WID square.
		if (mWidth <= 0 || mHeight <= 0) {
			mWidth = mHeight = MessUtil.NAIL_WID;
		}
		MessUtil.getWHForAct(this);
		Bitmap bm = MessUtil.decodeBitmap(path);
		if (bm == null) {
			MessageBox.shortShow(this, R.string.mms_pic_show_error);
			finish();
			return;
		}
		// The rotation is applied before cropping, so the frame works on the picture as shown.
		bm = PicSelectActivity.rototeBm(bm, MmsModule.getDigree(path));
		// The ratio is width over height; for 400 x 300 it is about 1.33.
		mCropView = new CropView(this, bm, (float) mWidth / mHeight);
		((FrameLayout) findViewById(R.id.cut_content)).addView(mCropView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		Bitmap cut = mCropView.crop(mWidth, mHeight);
		String file = TEMP_DIR + System.currentTimeMillis() + ".png";
		// On a failed crop or save a message is shown and the screen stays open.
		if (cut == null || !MessUtil.saveMyBitmap(file, cut)) {
			MessageBox.shortShow(this, R.string.mms_makesmall_failed);
			return;
		}
		Intent data = new Intent();
		data.putExtra("save_file", file);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * The picture under a fixed frame. One finger moves it, two fingers zoom it; it always covers
	 * the frame.
	 */
	private static class CropView extends View {
		private final Bitmap mBitmap;
		private final float mRatio;
		private final Matrix mMatrix = new Matrix();
		private final RectF mFrame = new RectF();
		private final Paint mShade = new Paint();
		private final Paint mBorder = new Paint();
		private final ScaleGestureDetector mScaleDetector;
		private float mLastX;
		private float mLastY;
		private boolean mLaidOut;

		CropView(Context context, Bitmap bitmap, float ratio) {
			super(context);
			mBitmap = bitmap;
			mRatio = ratio;
			mShade.setColor(0x99000000);
			mBorder.setColor(Color.WHITE);
			mBorder.setStyle(Paint.Style.STROKE);
			mBorder.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
			mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(),
							detector.getFocusY());
					keepCovered();
					invalidate();
					return true;
				}
			});
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// The frame takes 80% of the width at the target ratio, or 80% of the height if that
			// is too tall. For a 1000 x 800 view at ratio 1: fw = 800 and fh = 800 > 640, so fh =
			// 640 and fw = 640.
			float fw = w * 0.8f;
			float fh = fw / mRatio;
			if (fh > h * 0.8f) {
				fh = h * 0.8f;
				fw = fh * mRatio;
			}
			mFrame.set((w - fw) / 2, (h - fh) / 2, (w + fw) / 2, (h + fh) / 2);
			// The initial fit runs only on the first layout; later size changes keep the user's
			// placement and only clamp it again.
			if (!mLaidOut) {
				// The larger of the two scales makes the picture cover the frame on both axes,
				// centred in the view.
				float scale = Math.max(mFrame.width() / mBitmap.getWidth(), mFrame.height() / mBitmap.getHeight());
				mMatrix.setScale(scale, scale);
				mMatrix.postTranslate((w - mBitmap.getWidth() * scale) / 2, (h - mBitmap.getHeight() * scale) / 2);
				mLaidOut = true;
			}
			keepCovered();
		}

		/** Zooms and moves the picture back so that it fills the frame. */
		private void keepCovered() {
			RectF img = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
			mMatrix.mapRect(img);
			// If the picture is smaller than the frame on either axis, it is zoomed about the
			// frame centre by the larger factor needed, and then its bounds are mapped again.
			if (img.width() < mFrame.width() || img.height() < mFrame.height()) {
				float s = Math.max(mFrame.width() / img.width(), mFrame.height() / img.height());
				mMatrix.postScale(s, s, mFrame.centerX(), mFrame.centerY());
				img.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
				mMatrix.mapRect(img);
			}
			float dx = 0;
			float dy = 0;
			// Once covered, each axis can have a gap on one side only, so a single shift per axis
			// closes it.
			if (img.left > mFrame.left) {
				dx = mFrame.left - img.left;
			} else if (img.right < mFrame.right) {
				dx = mFrame.right - img.right;
			}
			if (img.top > mFrame.top) {
				dy = mFrame.top - img.top;
			} else if (img.bottom < mFrame.bottom) {
				dy = mFrame.bottom - img.bottom;
			}
			mMatrix.postTranslate(dx, dy);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// The scale detector sees every event; a drag moves the picture only when no pinch is
			// in progress and one finger is down.
			mScaleDetector.onTouchEvent(event);
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mLastX = event.getX();
				mLastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
					mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
					keepCovered();
					invalidate();
				}
				// The last position is updated even during a pinch, so a drag that follows does
				// not jump.
				mLastX = event.getX();
				mLastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// When a finger lifts, tracking moves to a remaining one (index 1 if the first
				// lifted, else 0), so the next move does not jump.
				int keep = event.getActionIndex() == 0 ? 1 : 0;
				mLastX = event.getX(keep);
				mLastY = event.getY(keep);
				break;
			default:
				break;
			}
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawBitmap(mBitmap, mMatrix, null);
			// Four rectangles shade everything around the frame and leave the frame itself clear.
			canvas.drawRect(0, 0, getWidth(), mFrame.top, mShade);
			canvas.drawRect(0, mFrame.bottom, getWidth(), getHeight(), mShade);
			canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom, mShade);
			canvas.drawRect(mFrame.right, mFrame.top, getWidth(), mFrame.bottom, mShade);
			canvas.drawRect(mFrame, mBorder);
		}

		/** The part of the picture inside the frame, at width x height. */
		Bitmap crop(int width, int height) {
			Matrix inverse = new Matrix();
			// Returns null before the first layout or when the matrix cannot be inverted.
			if (!mLaidOut || !mMatrix.invert(inverse)) {
				return null;
			}
			RectF src = new RectF(mFrame);
			// The inverse maps the frame into bitmap pixels, which are then rounded and clamped to
			// the bitmap's bounds.
			inverse.mapRect(src);
			Rect r = new Rect(Math.max(0, Math.round(src.left)), Math.max(0, Math.round(src.top)),
					Math.min(mBitmap.getWidth(), Math.round(src.right)), Math.min(mBitmap.getHeight(), Math.round(src.bottom)));
			if (r.width() <= 0 || r.height() <= 0) {
				return null;
			}
			Bitmap part = Bitmap.createBitmap(mBitmap, r.left, r.top, r.width(), r.height());
			// The region has nearly the frame's ratio, so scaling to width x height distorts it
			// only by rounding.
			return Bitmap.createScaledBitmap(part, width, height, true);
		}
	}
}
