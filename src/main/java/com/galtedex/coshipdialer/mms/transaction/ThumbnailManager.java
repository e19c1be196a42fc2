package com.galtedex.coshipdialer.mms.transaction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Makes the thumbnails of the pictures of stored messages in the background, and keeps the
 * newest ones.
 */
public class ThumbnailManager extends BackgroundLoaderManager<Bitmap> {
	private static final int THUMBNAIL_CACHE_SIZE = 50;
	/** Longest side of a thumbnail, in pixels. */
	private static final int THUMBNAIL_TARGET_SIZE = 320;

	public ThumbnailManager(Context context) {
		super(context, THUMBNAIL_CACHE_SIZE);
	}

	/**
	 * The thumbnail of the picture at uri, handed to callback on the main thread.
	 */
	public ItemLoadedFuture getThumbnail(Uri uri, ItemLoadedFuture.ItemLoadedCallback<Bitmap> callback) {
		if (uri == null) {
			throw new NullPointerException();
		}
		return request(uri, callback);
	}

	@Override
	protected Bitmap load(Uri uri) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(uri, options);
		int largest = Math.max(options.outWidth, options.outHeight);
		if (largest <= 0) {
			throw new IOException("no picture at " + uri);
		}
		int sampleSize = 1;
		while (largest / (sampleSize * 2) >= THUMBNAIL_TARGET_SIZE) {
			sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bitmap = decode(uri, options);
		if (bitmap == null) {
			throw new IOException("can't decode " + uri);
		}
		return bitmap;
	}

	private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
		InputStream input = mContext.getContentResolver().openInputStream(uri);
		if (input == null) {
			throw new IOException("no stream for " + uri);
		}
		try {
			return BitmapFactory.decodeStream(input, null, options);
		} finally {
			input.close();
		}
	}

	/** Forgets the thumbnail of uri. */
	public void removeThumbnail(Uri uri) {
		if (uri != null) {
			remove(uri);
		}
	}
}
