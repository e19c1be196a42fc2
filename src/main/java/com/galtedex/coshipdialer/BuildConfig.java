package com.galtedex.coshipdialer;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
