package com.galtedex.coshipdialer.mms.view.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows an animated GIF (a still picture too) at a given size. In a message it plays; in the
 * emoticon panel it shows its first frame (the cover) and plays while it is pressed.
 */
public class GifView extends View {
	private static final String TAG = "GifView";
	private static final int FRAME_DELAY_MS = 40;

	/** How the picture is shown while it is not playing. */
	public enum GifImageType {
		/** Nothing until the picture is read. */
		WAIT_FINISH,
		/** Frames as they come. */
		SYNC_DECODER,
		/** The first frame. */
		COVER
	}

	private Movie mMovie;
	private Bitmap mStill;
	private GifImageType mType = GifImageType.SYNC_DECODER;
	private boolean mIconLayout;
	private boolean mPlaying;
	private long mStart;
	private int mShowWidth;
	private int mShowHeight;
	private String mDebugName;

	private final Runnable mNextFrame = new Runnable() {
		@Override
		public void run() {
			invalidate();
		}
	};

	public GifView(Context context) {
		super(context);
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Reads the picture from the stream, which is closed afterwards. */
	public void setGifImage(InputStream is) {
		byte[] data;
		try {
			data = readAll(is);
		} catch (IOException e) {
			Log.e(TAG, "cannot read gif " + mDebugName + ": " + e);
			data = new byte[0];
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				Log.w(TAG, "close: " + e);
			}
		}
		setData(data);
	}

	/** Reads the picture from a drawable or raw resource. */
	public void setGifImage(int resId) {
		setGifImage(getResources().openRawResource(resId));
	}

	private void setData(byte[] data) {
		stopPlaying();
		mMovie = data.length == 0 ? null : Movie.decodeByteArray(data, 0, data.length);
		if (mMovie != null && mMovie.duration() <= 0 && mMovie.width() <= 0) {
			mMovie = null;
		}
		mStill = mMovie == null && data.length > 0 ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
		requestLayout();
		if (!mIconLayout && mType != GifImageType.COVER) {
			startPlaying();
		}
		invalidate();
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	public void setGifImageType(GifImageType type) {
		mType = type;
	}

	/** In the emoticon panel the picture shows its cover and plays only while pressed. */
	public void setIconLayoutFlag(boolean inIconLayout) {
		mIconLayout = inIconLayout;
	}

	/** The size the picture is drawn at, in pixels. */
	public void setShowDimension(int width, int height) {
		mShowWidth = width;
		mShowHeight = height;
		requestLayout();
	}

	/** A name for the log, e.g. the file shown. */
	public void setdebugName(String name) {
		mDebugName = name;
	}

	/** Stops and shows the first frame. */
	public void showCover() {
		stopPlaying();
		invalidate();
	}

	/** Plays from the first frame. */
	public void showAnimation() {
		startPlaying();
		invalidate();
	}

	/** Stops and lets the picture go, e.g. when a list row is recycled. */
	public void stop2() {
		stopPlaying();
		mMovie = null;
		mStill = null;
	}

	private void startPlaying() {
		if (mMovie != null && mMovie.duration() > 0) {
			mPlaying = true;
			mStart = 0;
		}
	}

	private void stopPlaying() {
		mPlaying = false;
		removeCallbacks(mNextFrame);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mIconLayout) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				showAnimation();
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				showCover();
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		removeCallbacks(mNextFrame);
	}

	private int pictureWidth() {
		return mMovie != null ? mMovie.width() : mStill != null ? mStill.getWidth() : 0;
	}

	private int pictureHeight() {
		return mMovie != null ? mMovie.height() : mStill != null ? mStill.getHeight() : 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = mShowWidth > 0 ? mShowWidth : pictureWidth();
		int h = mShowHeight > 0 ? mShowHeight : pictureHeight();
		setMeasuredDimension(resolveSize(w + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(h + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int pw = pictureWidth();
		int ph = pictureHeight();
		if (pw <= 0 || ph <= 0) {
			return;
		}
		int aw = getWidth() - getPaddingLeft() - getPaddingRight();
		int ah = getHeight() - getPaddingTop() - getPaddingBottom();
		float scale = Math.min((float) aw / pw, (float) ah / ph);
		canvas.save();
		canvas.translate(getPaddingLeft() + (aw - pw * scale) / 2, getPaddingTop() + (ah - ph * scale) / 2);
		canvas.scale(scale, scale);
		if (mMovie != null) {
			int time = 0;
			if (mPlaying) {
				long now = android.os.SystemClock.uptimeMillis();
				if (mStart == 0) {
					mStart = now;
				}
				time = (int) ((now - mStart) % mMovie.duration());
			}
			mMovie.setTime(time);
			mMovie.draw(canvas, 0, 0);
		} else {
			canvas.drawBitmap(mStill, 0, 0, null);
		}
		canvas.restore();
		if (mPlaying) {
			postDelayed(mNextFrame, FRAME_DELAY_MS);
		}
	}
}
