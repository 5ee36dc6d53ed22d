package com.mirerio.mix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.adapters.sdk.MixInterstitialAdapter;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.interstitial.AdsMogoConfig;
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

	/** The host keeps its config; the adapter holds it weakly. */
	private AdsMogoConfig mogoConfig;

	private MixInterstitialAdapter mogoAdapter(int adType, String key) {
		com.adsmogo.model.obj.Ration ration = new com.adsmogo.model.obj.Ration();
		ration.key = key;
		mogoConfig = new AdsMogoConfig(host, new AdsMogoConfigCenter(adType));
		MixInterstitialAdapter adapter = new MixInterstitialAdapter(mogoConfig, ration);
		adapter.handle();
		return adapter;
	}

	private static final String MOGO_KEY = "{\"adUnitId\": \"k11\", \"place\": \"p11\"}";

	@Test
	public void adsMogoAdapterShowsThePreloadedAd() throws Exception {
		MixInterstitialAdapter adapter = mogoAdapter(128, MOGO_KEY);
		awaitLog(AdsMogoAdapter.TAG, "sendInterstitialRequestResult true");
		assertTrue(requested("/open?type=header&key=k11&placement=p11&"));
		adapter.showInterstitialAd();
		MIXViewActivity screen = opened(host);
		impression(screen);
		awaitLog(AdsMogoAdapter.TAG, "sendInterstitialShowSucceed");
		external(screen).download(clickUrls());
		awaitLog(AdsMogoAdapter.TAG, "sendInterstitialClickCount");
		external(screen).close();
		awaitLog(AdsMogoAdapter.TAG, "sendInterstitialCloseed false");
	}

	@Test
	public void adsMogoAdapterReportsEachFailure() throws Exception {
		String failed = "sendInterstitialRequestResult false";
		mogoAdapter(2, MOGO_KEY);
		assertEquals(1, Collections.frequency(hostLog(AdsMogoAdapter.TAG), failed));
		mogoAdapter(128, "k11");
		assertEquals(2, Collections.frequency(hostLog(AdsMogoAdapter.TAG), failed));

		server.setAd(null);
		MixInterstitialAdapter adapter = mogoAdapter(128, MOGO_KEY);
		await("the failed load", () -> Collections.frequency(hostLog(AdsMogoAdapter.TAG), failed) == 3);
		adapter.showInterstitialAd();
		assertEquals(4, Collections.frequency(hostLog(AdsMogoAdapter.TAG), failed));
		adapter.requestTimeOut();
		assertEquals(5, Collections.frequency(hostLog(AdsMogoAdapter.TAG), failed));
		assertNull(shadowOf(host).getNextStartedActivity());
	}
}
