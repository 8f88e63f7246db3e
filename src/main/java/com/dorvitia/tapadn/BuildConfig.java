package com.dorvitia.tapadn;

/** Compile-time plugin configuration. */
public final class BuildConfig {
	public static final String LIBRARY_PACKAGE_NAME = "com.dorvitia.tapadn";
	public static final boolean DEBUG = false;
	public static final String BUILD_TYPE = "release";
	public static final String MEDIA_ID = "1000";
	public static final String MEDIA_NAME = "\u86ca\u754c\u6c38\u751f";
	public static final String MEDIA_KEY = "YOUR_MEDIA_KEY";
	public static final String SPACE_ID = "1001";
	public static final String SUPPORT_SPACE_ID = "1002";
}
