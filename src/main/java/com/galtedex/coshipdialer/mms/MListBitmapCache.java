package com.galtedex.coshipdialer.mms;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Thumbnails of a message list, by file path, up to an eighth of the memory the app may use.
 */
public class MListBitmapCache {
	private final LruCache<String, Bitmap> mCache;

	private MListBitmapCache(int maxBytes) {
		mCache = new LruCache<String, Bitmap>(maxBytes) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	public static MListBitmapCache createCache() {
		return new MListBitmapCache((int) (Runtime.getRuntime().maxMemory() / 8));
	}

	public Bitmap get(String path) {
		return path == null ? null : mCache.get(path);
	}

	public void put(String path, Bitmap bm) {
		if (path != null && bm != null) {
			mCache.put(path, bm);
		}
	}

	/** Drops every thumbnail. */
	public void clean() {
		mCache.evictAll();
	}
}
