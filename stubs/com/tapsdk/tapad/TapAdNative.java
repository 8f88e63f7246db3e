// Stand-in for the TapADN ad SDK's ad loader: no network; it answers later, on the main looper.
package com.tapsdk.tapad;

import android.os.Handler;
import android.os.Looper;

public class TapAdNative {
	public interface RewardVideoAdListener {
		void onError(int code, String message);

		void onRewardVideoAdLoad(TapRewardVideoAd ad);

		void onRewardVideoCached(TapRewardVideoAd ad);
	}

	/** The last request asked for, so a test can see it. */
	public static AdRequest lastRequest;
	private static String nextOutcome = "played";
	private static int nextCode;

	/** Tests only: the next ad is "skipped", hits a "video error", or fails to load ("load error") with code. */
	public static void nextAd(String outcome, int code) {
		nextOutcome = outcome;
		nextCode = code;
	}

	public void loadRewardVideoAd(AdRequest request, RewardVideoAdListener listener) {
		lastRequest = request;
		String outcome = nextOutcome;
		int code = nextCode;
		nextOutcome = "played";
		new Handler(Looper.getMainLooper()).post(() -> {
			if (!TapAdSdk.isInitialized()) {
				listener.onError(-1, "SDK not initialized");
			} else if (outcome.equals("load error")) {
				listener.onError(code, "no ad");
			} else {
				TapRewardVideoAd ad = new TapRewardVideoAd(request, outcome);
				listener.onRewardVideoAdLoad(ad);
				listener.onRewardVideoCached(ad);
			}
		});
	}
}
