package com.mirerio.mix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galribex.AdapterRegistry;
import com.galribex.adapters.AdViewAdapter;
import com.galribex.interstitial.AdInstlAdRegistry;
import com.galribex.interstitial.AdInstlManager;
import com.galribex.interstitial.AdInstlTargeting;
import com.galribex.interstitial.d.d;
import com.galribex.manager.AdViewManager;
import com.galribex.util.obj.Ration;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;

/** Each adapter as its aggregation host loads and runs it. */
public class AdaptersTest extends MixTestBase {

	private com.galribex.screen.interstitial.adapters.MixAdapter screenAdapter() throws Exception {
		AdapterRegistry registry = new AdapterRegistry();
		com.galribex.screen.interstitial.adapters.MixAdapter.load(registry);
		com.galribex.screen.interstitial.adapters.MixAdapter adapter =
				(com.galribex.screen.interstitial.adapters.MixAdapter) registry.get("15_instl").newInstance();
		Ration ration = new Ration();
		ration.key = "k9";
		ration.adViewKey = "host";
		adapter.initAdapter(host, new AdViewManager(host, "host"), ration);
		return adapter;
	}

	@Test
	public void galribexScreenAdapterShowsThePreloadedAd() throws Exception {
		com.galribex.screen.interstitial.adapters.MixAdapter adapter = screenAdapter();
		awaitLog(AdViewAdapter.TAG, "onAdRecieved host");
		adapter.handle();
		adapter.showInstl(host);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		MIXViewActivity screen = opened(host);
		assertTrue(requested("/open?type=header&key=k9&placement=default&"));
		assertEquals(1, Collections.frequency(hostLog(AdViewAdapter.TAG), "onAdDisplyed host"));

		external(screen).download(clickUrls());
		awaitLog(AdViewAdapter.TAG, "onAdClick host");
		int headers = server.requests().size();
		external(screen).close();
		awaitLog(AdViewAdapter.TAG, "onAdClosed host");
		await("the preload again", () -> server.requests().subList(headers, server.requests().size())
				.stream().anyMatch(r -> r.startsWith("/open?type=header")));
	}

	@Test
	public void galribexScreenAdapterPreloadsAgainWhenNotReady() throws Exception {
		server.setAd(null);
		com.galribex.screen.interstitial.adapters.MixAdapter adapter = screenAdapter();
		awaitLog(AdViewAdapter.TAG, "onAdFailed host");
		server.setAd(ad());
		adapter.handle();
		adapter.showInstl(host);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		awaitLog(AdViewAdapter.TAG, "onAdRecieved host");
		assertFalse(hostLog(AdViewAdapter.TAG).contains("onAdDisplyed host"));
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	private final AdInstlManager instlManager = new AdInstlManager();

	private com.galribex.interstitial.adapters.MixAdapter instlAdapter() throws Exception {
		AdInstlAdRegistry registry = new AdInstlAdRegistry();
		com.galribex.interstitial.adapters.MixAdapter.load(registry);
		com.galribex.interstitial.adapters.MixAdapter adapter =
				(com.galribex.interstitial.adapters.MixAdapter) registry.get(15).newInstance();
		instlManager.activityReference = host;
		adapter.adInstlMgr = new WeakReference<AdInstlManager>(instlManager);
		d ration = new d();
		ration.key = "k10";
		AdInstlTargeting.setRunMode(AdInstlTargeting.RunMode.TEST);
		adapter.initAdapter(instlManager, ration);
		return adapter;
	}

	@Test
	public void galribexInterstitialAdapterShowsTheAdInTestMode() throws Exception {
		instlAdapter().handleAd();
		assertTrue(hostLog(AdInstlManager.TAG).contains("reportImpression"));
		MIXViewActivity screen = opened(host);
		assertTrue(requested("/ad?key=k10&placement=&test=1&"));
		external(screen).download(clickUrls());
		awaitLog(AdInstlManager.TAG, "reportClick");
		external(screen).close();
		awaitLog(AdInstlManager.TAG, "AdDismiss");
	}

	@Test
	public void galribexInterstitialAdapterRotatesWithNoAd() throws Exception {
		server.setAd(null);
		instlAdapter().handleAd();
		awaitLog(AdInstlManager.TAG, "rotateThreadedPri");
		await("the fail report", () -> requested("/fail?key=k10&placement=&test=1&"));
	}
}
