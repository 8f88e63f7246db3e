// Stand-in for the TapADN ad SDK's manager, which makes ad loaders.
package com.tapsdk.tapad;

import android.app.Activity;

public final class TapAdManager {
	public static TapAdManager get() {
		return new TapAdManager();
	}

	public TapAdNative createAdNative(Activity activity) {
		return new TapAdNative();
	}
}
