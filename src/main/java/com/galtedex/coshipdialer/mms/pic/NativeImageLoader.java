package com.galtedex.coshipdialer.mms.pic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads small copies of gallery pictures in the background and keeps them in memory. A call
 * returns the cached copy, or null and hands the copy to the callback on the main thread once
 * loaded.
 */
public class NativeImageLoader {
	private static NativeImageLoader sInstance;

	private final LruCache<String, Bitmap> mCache;
	private final ExecutorService mPool = Executors.newFixedThreadPool(2);
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public interface NativeImageCallBack {
		void onImageLoader(Bitmap bitmap, String path);
	}

	protected NativeImageLoader(int maxBytes) {
		mCache = new LruCache<String, Bitmap>(maxBytes) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	public static synchronized NativeImageLoader getInstance() {
		if (sInstance == null) {
			sInstance = new NativeImageLoader((int) (Runtime.getRuntime().maxMemory() / 8));
		}
		return sInstance;
	}

	/**
	 * A copy of the picture about the size of point (the whole picture when point is null).
	 */
	public Bitmap loadNativeImage(String path, Point point, NativeImageCallBack callBack) {
		return loadNativeImage(path, point, 0, callBack);
	}

	/**
	 * As loadNativeImage, the copy turned by degree so that it stands upright.
	 */
	public Bitmap loadNativeImage(final String path, final Point point, final int degree,
			final NativeImageCallBack callBack) {
		if (path == null) {
			return null;
		}
		Bitmap bitmap = mCache.get(path);
		if (bitmap != null) {
			return bitmap;
		}
		mPool.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bm = decodeThumbnail(path, point == null ? 0 : point.x, point == null ? 0 : point.y, degree);
				if (bm != null) {
					mCache.put(path, bm);
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (callBack != null) {
							callBack.onImageLoader(bm, path);
						}
					}
				});
			}
		});
		return null;
	}

	private static Bitmap decodeThumbnail(String path, int width, int height, int degree) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		if (width > 0 && height > 0) {
			while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
				sample *= 2;
			}
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap bm = BitmapFactory.decodeFile(path, opts);
		if (bm == null || degree % 360 == 0) {
			return bm;
		}
		Matrix m = new Matrix();
		m.postRotate(degree);
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
	}
}
