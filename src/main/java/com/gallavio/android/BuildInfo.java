package com.gallavio.android;

/**
 * These are compile-time constants that get inlined into the classes that use them, so any change
 * needs those classes rebuilt too.
 */
public class BuildInfo {

	// If true activate unit testing code
	public static final boolean UNIT_TEST = false;

	// If true test recording is activated
	public static final boolean TEST_RECORDING_ENABLED = false;

	// App version
	public static final String VERSION = "9.0.1 (debug)";

	// App package name
	public static final String PACKAGE_NAME = "com.gallavio.androidsync";

	// This is the day stamp when the build has been done
	public static final String DATE = "20121018";

	// This is the build mode; it could be debug or release
	public static final String MODE = "debug";
}
