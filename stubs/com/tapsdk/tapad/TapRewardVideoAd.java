// Stand-in for the TapADN ad SDK's rewarded video: a blank ad that plays for five seconds.
package com.tapsdk.tapad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class TapRewardVideoAd {
	public interface RewardAdInteractionListener {
		void onAdShow(TapRewardVideoAd ad);

		void onAdValidShow(TapRewardVideoAd ad);

		void onAdClick(TapRewardVideoAd ad);

		void onVideoComplete(TapRewardVideoAd ad);

		void onVideoError(TapRewardVideoAd ad);

		void onSkippedVideo(TapRewardVideoAd ad);

		void onRewardVerify(TapRewardVideoAd ad, boolean valid, int amount, String rewardName, int code,
				String message);

		void onAdClose(TapRewardVideoAd ad);
	}

	private final AdRequest request;
	private final String outcome;
	private RewardAdInteractionListener listener;
	private boolean disposed;

	TapRewardVideoAd(AdRequest request, String outcome) {
		this.request = request;
		this.outcome = outcome;
	}

	public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
		this.listener = listener;
	}

	public boolean isValid() {
		return !disposed;
	}

	public void dispose() {
		disposed = true;
	}

	/** Plays to its end and grants the request's reward, unless the test asked for a skip or a video error. */
	public void showRewardVideoAd(Activity activity) {
		Handler main = new Handler(Looper.getMainLooper());
		main.post(() -> {
			listener.onAdShow(this);
			listener.onAdValidShow(this);
		});
		main.postDelayed(() -> {
			if (outcome.equals("video error")) {
				listener.onVideoError(this);
				return;
			}
			if (outcome.equals("skipped")) {
				listener.onSkippedVideo(this);
			} else {
				listener.onVideoComplete(this);
				listener.onRewardVerify(this, true, request.rewardAmount, request.rewardName, 0, "");
			}
			listener.onAdClose(this);
		}, 5_000);
	}
}
