package android.galtedex.db;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
