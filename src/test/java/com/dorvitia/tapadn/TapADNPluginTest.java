/*
 * Drives TapADNPlugin through ExampleHost against the stub ad SDK, whose ads load on the main
 * looper and play for five seconds. Each test checks the ad_event signals in order. after(n) moves
 * the clock forward and collects the new signals. Stub state such as settings, lastRequest and
 * loaders is static and outlives each test.
 */
package com.dorvitia.tapadn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapAdSdk;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TapADNPluginTest {
	private final ExampleHost host = new ExampleHost();
	private final TapADNPlugin ads = (TapADNPlugin) host.plugins.get("TapADN");

	public TapADNPluginTest() throws Exception {
		// settings is static, so clearing it lets the personalization test see null before this
		// plugin sets the SDK up.
		TapAdSdk.settings.clear();
	}

	/** Lets seconds pass, then takes the signals emitted so far. */
	private List<String> after(int seconds) throws Exception {
		host.looper.idleFor(Duration.ofSeconds(seconds));
		host.settle();
		List<String> signals = new ArrayList<>(host.signals);
		host.signals.clear();
		return signals;
	}

	private static String ad(String id, String type) {
		return "ad_event [" + id + ", " + type + ", false, 0]";
	}

	private static String error(String id, int code) {
		return "ad_event [" + id + ", error, false, " + code + "]";
	}

	private static List<String> played(String id) {
		// The stub shows the ad at once and verifies and closes it 5,000 ms later, so after(5)
		// covers a full play.
		return List.of(ad(id, "shown"), "ad_event [" + id + ", verified, true, 0]", ad(id, "closed"));
	}

	@Test
	public void showRewardPlaysARewardAdToItsClose() throws Exception {
		assertTrue(ads.isConfigured());
		ads.showReward("a", true, true);
		assertEquals(played("a"), after(5));
		assertEquals(Long.parseLong(BuildConfig.SPACE_ID), TapAdNative.lastRequest.spaceId);
		assertEquals("资质升至九成九", TapAdNative.lastRequest.rewardName);
	}

	@Test
	public void showSupportPlaysASupportAd() throws Exception {
		ads.showSupport("a", true, true);
		assertEquals(played("a"), after(5));
		assertEquals(Long.parseLong(BuildConfig.SUPPORT_SPACE_ID), TapAdNative.lastRequest.spaceId);
		assertEquals("支持作者", TapAdNative.lastRequest.rewardName);
	}

	@Test
	public void setPersonalizedTakesEffectOnceTheSdkIsSetUp() throws Exception {
		ads.setPersonalized(true);
		after(0);
		assertNull(TapAdSdk.settings.get("personal_ads_type"));
		// After a show whose last argument is false, the settings hold "0", and a later
		// setPersonalized(true) writes "1" at once.
		ads.showReward("a", true, false);
		after(0);
		assertEquals("0", TapAdSdk.settings.get("personal_ads_type"));
		ads.setPersonalized(true);
		after(0);
		assertEquals("1", TapAdSdk.settings.get("personal_ads_type"));
	}

	@Test
	public void cancelRequestSilencesItAndLetsTheNextRun() throws Exception {
		ads.showReward("a", true, true);
		ads.cancelRequest("a");
		ads.showReward("b", true, true);
		assertEquals(played("b"), after(5));
	}

	@Test
	public void refusalsLeaveTheRunningRequest() throws Exception {
		ads.showReward("a", false, true);
		ads.showReward("", true, true);
		ads.showReward("b", true, true);
		ads.showReward("c", true, true);
		// The refusals come first because they are emitted at once, while b's play takes five
		// seconds; c is refused because b is still running.
		List<String> expected = new ArrayList<>(List.of(error("a", -1), error("", -1), error("c", -1)));
		expected.addAll(played("b"));
		assertEquals(expected, after(5));
	}

	@Test
	public void sdkFailuresReachGodotAndACancelReleasesThem() throws Exception {
		TapAdNative.nextAd("load error", 7);
		ads.showReward("a", true, true);
		// The load error code 7 reaches Godot unchanged.
		assertEquals(List.of(error("a", 7)), after(0));
		ads.cancelRequest("a");
		TapAdNative.nextAd("skipped", 0);
		ads.showReward("b", true, true);
		assertEquals(List.of(ad("b", "shown"), ad("b", "skipped"), ad("b", "closed")), after(5));
		ads.cancelRequest("b");
		TapAdNative.nextAd("video error", 0);
		ads.showReward("c", true, true);
		// A skip emits no verified event, and a video error gives code -3 with no close; each
		// cancel frees the next request.
		assertEquals(List.of(ad("c", "shown"), error("c", -3)), after(5));
		ads.cancelRequest("c");
		ads.showReward("d", true, true);
		assertEquals(played("d"), after(5));
	}

	@Test
	public void aCancelWhilePlayingReleasesAtTheClose() throws Exception {
		ads.showReward("a", true, true);
		assertEquals(List.of(ad("a", "shown")), after(0));
		ads.cancelRequest("a");
		ads.showReward("b", true, true);
		// a still holds the request until its close, so b is refused with -1, while a's close
		// emits nothing.
		assertEquals(List.of(error("b", -1)), after(5));
		ads.showReward("b", true, true);
		assertEquals(played("b"), after(5));
	}

	@Test
	public void aClosedRequestIsReleasedTwelveSecondsLater() throws Exception {
		ads.showReward("a", true, true);
		// The close comes at about 5 s, and adding 12 s gives about 17 s, so at 16 s b is refused,
		// and after(1) reaches the release.
		assertEquals(played("a"), after(16));
		ads.showReward("b", true, true);
		assertEquals(List.of(error("b", -1)), after(1));
		ads.showReward("b", true, true);
		assertEquals(played("b"), after(5));
	}

	@Test
	public void destroySilencesTheRequestAndTheNextBuildsANewLoader() throws Exception {
		ads.showReward("a", true, true);
		after(0);
		int loaders = TapAdManager.loaders;
		ads.onMainDestroy();
		ads.showReward("b", true, true);
		assertEquals(played("b"), after(5));
		// A new loader after destroy raises the stub's static count by one.
		assertEquals(loaders + 1, TapAdManager.loaders);
	}
}
