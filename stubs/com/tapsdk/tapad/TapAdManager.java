// Stand-in for the TapADN ad SDK's manager, which makes ad loaders.
package com.tapsdk.tapad;

import android.app.Activity;

public final class TapAdManager {
	/** How many loaders were made, so a test can see a new one. */
	public static int loaders;

	public static TapAdManager get() {
		return new TapAdManager();
	}

	public TapAdNative createAdNative(Activity activity) {
		loaders++;
		return new TapAdNative();
	}
}
