package com.galtedex.coshipdialer.mms.pic;

/**
 * The loader of the folder covers, with a cache of its own so the pictures of a folder do not
 * push the covers out.
 */
public class NativeImageLoaderForDir extends NativeImageLoader {
	private static NativeImageLoaderForDir sInstance;

	private NativeImageLoaderForDir(int maxBytes) {
		super(maxBytes);
	}

	public static synchronized NativeImageLoaderForDir getInstance() {
		if (sInstance == null) {
			sInstance = new NativeImageLoaderForDir((int) (Runtime.getRuntime().maxMemory() / 16));
		}
		return sInstance;
	}
}
