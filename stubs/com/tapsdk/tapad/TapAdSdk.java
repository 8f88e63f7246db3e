// Stand-in for the TapADN ad SDK's entry point: an ad service, not rebuilt here; no network.
package com.tapsdk.tapad;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class TapAdSdk {
	/** The media-wide settings put so far, kept so a test can read them back. */
	public static final Map<String, String> settings = new HashMap<>();
	private static boolean initialized;

	private TapAdSdk() {
	}

	public static void init(Context context, TapAdConfig config) {
		initialized = true;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static void putMediaGlobalSettings(String key, String value) {
		settings.put(key, value);
	}
}
