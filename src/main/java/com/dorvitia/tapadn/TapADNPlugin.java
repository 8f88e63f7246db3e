/*
 * Loads and shows reward video ads through the TapAd SDK for Godot, reporting progress as ad_event
 * signals with the user id, event type, verification flag and a code. showReward and showSupport
 * post to the main thread, where start claims the single current request, builds and initializes
 * the SDK on first use, and loads an ad for the reward or support space. The SDK's load and cached
 * callbacks are posted to attach and show, which use the RewardGate state in Request to pick one
 * ad, install its listener once and show it once. Every signal goes through send, and release
 * disposes the ad and frees the slot.
 */
package com.dorvitia.tapadn;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.TapRewardVideoAd;

import java.util.Collections;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

public final class TapADNPlugin extends GodotPlugin {
	/**
	 * Adds only the id from Godot; ad selection and the show and close state come from RewardGate.
	 */
	private static final class Request extends RewardGate<TapRewardVideoAd> {
		final String id;

		Request(String id) {
			this.id = id;
		}
	}

	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Tracks this plugin's setup separately from TapAdSdk.isInitialized, so after onMainDestroy a
	 * new TapAdNative is created while the process-wide SDK init is skipped.
	 */
	private boolean initialized;
	private TapAdNative nativeAds;
	private Request current;

	public TapADNPlugin(Godot godot) {
		super(godot);
	}

	@Override
	public String getPluginName() {
		return "TapADN";
	}

	@Override
	public Set<SignalInfo> getPluginSignals() {
		return Collections.singleton(
				new SignalInfo("ad_event", String.class, String.class, Boolean.class, Integer.class));
	}

	@UsedByGodot
	public boolean isConfigured() {
		return !BuildConfig.MEDIA_ID.isEmpty()
				&& !BuildConfig.MEDIA_NAME.isEmpty()
				&& !BuildConfig.MEDIA_KEY.isEmpty()
				&& !BuildConfig.SPACE_ID.isEmpty();
	}

	@UsedByGodot
	public void setPersonalized(boolean enabled) {
		main.post(() -> {
			// Before the first start the setting is dropped; start applies its own personalized
			// flag on every call anyway.
			if (initialized) {
				applyPersonalized(enabled);
			}
		});
	}

	private void applyPersonalized(boolean enabled) {
		TapAdSdk.putMediaGlobalSettings("personal_ads_type", enabled ? "1" : "0");
	}

	@UsedByGodot
	public void showReward(String userId, boolean allowed, boolean personalized) {
		main.post(() -> start(userId, allowed, personalized, false));
	}

	@UsedByGodot
	public void showSupport(String userId, boolean allowed, boolean personalized) {
		main.post(() -> start(userId, allowed, personalized, true));
	}

	private void start(String userId, boolean allowed, boolean personalized, boolean support) {
		Activity activity = getActivity();
		// Every refusal, including a request already active, emits error with code -1 and leaves
		// current unchanged.
		if (!allowed || !isConfigured() || userId.isEmpty() || activity == null || activity.isFinishing()
				|| activity.isDestroyed() || current != null) {
			emitSignal("ad_event", userId, "error", false, -1);
			return;
		}
		Request request = new Request(userId);
		// Claimed before loading, so a second showReward made during the load is refused.
		current = request;
		try {
			if (!initialized) {
				TapAdConfig config = new TapAdConfig.Builder()
						.withMediaId(Long.parseLong(BuildConfig.MEDIA_ID))
						.withMediaName(BuildConfig.MEDIA_NAME)
						.withMediaKey(BuildConfig.MEDIA_KEY)
						.enableDebug(BuildConfig.DEBUG)
						// Disable the shake interaction.
						.shakeEnabled(false)
						.withCustomController(new TapAdCustomController() {
							@Override
							public boolean alist() {
								return false;
							}

							@Override
							public boolean isCanUseLocation() {
								return false;
							}

							@Override
							public boolean isCanUseOaid() {
								return false;
							}

							@Override
							public boolean isCanUseBssid() {
								return false;
							}

							@Override
							public boolean isCanUseWifiState() {
								return false;
							}

							@Override
							public boolean isCanUseSsid() {
								return false;
							}

							@Override
							public boolean isCanUseAndroidId() {
								return false;
							}

							@Override
							public boolean isCanUseSensor() {
								return false;
							}

							@Override
							public boolean isCanUsePhoneState() {
								return false;
							}

							@Override
							public boolean isCanUsePhoneMacAddress() {
								return false;
							}

							@Override
							public boolean isCanUseWriteExternal() {
								return false;
							}
						})
						.build();
				applyPersonalized(personalized);
				// Initialize the SDK only once per process.
				if (!TapAdSdk.isInitialized()) {
					TapAdSdk.init(activity.getApplicationContext(), config);
				}
				initialized = true;
				nativeAds = TapAdManager.get().createAdNative(activity);
			} else {
				applyPersonalized(personalized);
			}
			AdRequest adRequest = new AdRequest.Builder()
					.withSpaceId(Long.parseLong(support ? BuildConfig.SUPPORT_SPACE_ID : BuildConfig.SPACE_ID))
					.withRewardName(support ? "支持作者" : "资质升至九成九")
					.withRewardAmount(1)
					.withUserId(userId)
					.withExtra1(userId)
					.build();
			nativeAds.loadRewardVideoAd(adRequest, new TapAdNative.RewardVideoAdListener() {
				@Override
				public void onError(int code, String ignored) {
					main.post(() -> send(request, "error", false, code));
				}

				@Override
				public void onRewardVideoAdLoad(TapRewardVideoAd ad) {
					// Hand every SDK callback over to the main thread.
					main.post(() -> attach(request, ad));
				}

				@Override
				public void onRewardVideoCached(TapRewardVideoAd ad) {
					main.post(() -> show(request, ad));
				}
			});
		} catch (RuntimeException error) {
			// A non-numeric media or space id throws NumberFormatException, a RuntimeException,
			// and is reported here as code -2 along with SDK exceptions.
			send(request, "error", false, -2);
		}
	}

	private void attach(Request request, TapRewardVideoAd ad) {
		// For a dead request every delivered ad is disposed except the one already being shown,
		// whose close callback releases it.
		if (request.cancelled || current != request) {
			if (!request.showIssued || request.ad != ad) {
				ad.dispose();
			}
			return;
		}
		// A load callback followed by a cached callback for the same instance returns 0, so the
		// listener below is installed once; a different ad after one was selected returns -1 and
		// is disposed.
		int selected = request.select(ad);
		if (selected < 0) {
			ad.dispose();
			return;
		}
		if (selected == 0) {
			return;
		}
		ad.setRewardAdInteractionListener(new TapRewardVideoAd.RewardAdInteractionListener() {
			@Override
			public void onAdShow(TapRewardVideoAd shown) {
				main.post(() -> send(request, "shown", false, 0));
			}

			@Override
			public void onVideoError(TapRewardVideoAd failed) {
				main.post(() -> {
					// Marks the request closed so that canRelease lets a later cancelRequest free
					// it.
					request.videoFailed();
					send(request, "error", false, -3);
				});
			}

			@Override
			public void onSkippedVideo(TapRewardVideoAd skipped) {
				main.post(() -> send(request, "skipped", false, 0));
			}

			@Override
			public void onRewardVerify(TapRewardVideoAd rewarded, boolean valid, int amount, String rewardName,
					int code, String message) {
				main.post(() -> send(request, "verified", valid, code));
			}

			@Override
			public void onAdClose(TapRewardVideoAd closed) {
				main.post(() -> {
					// Set first so that a cancel arriving during the delay can release the request
					// at once through canRelease.
					request.closed = true;
					if (request.cancelled) {
						release(request);
						return;
					}
					send(request, "closed", false, 0);
					// Release after a delay so late callbacks for this request can still reach Godot.
					main.postDelayed(() -> release(request), 12_000);
				});
			}

			@Override
			public void onVideoComplete(TapRewardVideoAd completed) {
			}

			@Override
			public void onAdClick(TapRewardVideoAd clicked) {
			}

			@Override
			public void onAdValidShow(TapRewardVideoAd shown) {
			}
		});
	}

	private void show(Request request, TapRewardVideoAd ad) {
		// Attaching first covers a cached callback that arrives before, or without, the load
		// callback; if attach kept a different ad, this one was disposed and the checks below
		// return.
		attach(request, ad);
		if (request.cancelled || current != request || request.showIssued || request.ad != ad) {
			return;
		}
		Activity activity = getActivity();
		if (activity == null || activity.isFinishing() || activity.isDestroyed() || !ad.isValid()) {
			send(request, "error", false, -4);
			return;
		}
		// beginShow sets showIssued, so a repeated cached callback cannot show the ad twice.
		if (!request.beginShow(ad)) {
			return;
		}
		try {
			ad.showRewardVideoAd(activity);
		} catch (RuntimeException error) {
			// A failed show counts as closed, so cancelRequest can release the request.
			request.closed = true;
			send(request, "error", false, -5);
		}
	}

	/**
	 * Codes are -1 for a refused start, -2 when setup or load threw, -3 for a video error, -4 when
	 * the ad can't be shown, -5 when showing threw, 0 for plain events, and otherwise the SDK's
	 * own code.
	 */
	private void send(Request request, String type, boolean verified, int code) {
		// Only the live, uncancelled request may signal Godot.
		if (!request.cancelled && current == request) {
			emitSignal("ad_event", request.id, type, verified, code);
		}
	}

	@UsedByGodot
	public void cancelRequest(String id) {
		main.post(() -> {
			// cancelled is set even while the ad is on screen, which silences later events in send
			// and makes onAdClose release at once.
			if (current != null && current.id.equals(id)) {
				current.cancelled = true;
				// An ad that is still showing is released by its close callback instead.
				if (current.canRelease()) {
					release(current);
				}
			}
		});
	}

	private void release(Request request) {
		// Also runs from the delayed close task; the current check keeps a late release from
		// clearing a newer request, though it still disposes its own ad.
		if (request.ad != null) {
			request.ad.dispose();
			request.ad = null;
		}
		if (current == request) {
			current = null;
		}
	}

	@Override
	public void onMainDestroy() {
		// Posted like the other entry points, so it runs after callbacks already queued on the
		// main thread; resetting initialized makes the next start create a new TapAdNative.
		main.post(() -> {
			if (current != null) {
				current.cancelled = true;
				release(current);
			}
			nativeAds = null;
			initialized = false;
		});
	}
}
