package com.mirerio.mix;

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
import com.galribex.interstitial.adapters.AdInstlAdapter;
import com.galribex.interstitial.d.d;
import com.galribex.manager.AdViewManager;
import com.galribex.util.obj.Ration;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Collections;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * What an app does with the SDK, against the stand-in ad server started by MixTestBase.
 * Run by the README's example command; the plain test run skips it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MixExample extends MixTestBase {

	private static void print(String callback, String placement) {
		System.out.println("callback " + callback + "(" + placement + ")");
	}

	@Test
	public void example1App() throws Exception {
		System.out.println("== An app shows an ad");
		MIXView view = MIXView.initWithID("example-key", host);
		MIXView.setListener(new MIXViewListener() {
			public void mixViewPreloadSucceed(String placement) { print("mixViewPreloadSucceed", placement); }
			public void mixViewDidFailtoLoadAd(String placement) { print("mixViewDidFailtoLoadAd", placement); }
			public void mixViewNoAdWillPresent(String placement) { print("mixViewNoAdWillPresent", placement); }
			public void mixViewDidFailtoShowAd(String placement) { print("mixViewDidFailtoShowAd", placement); }
			public void mixViewDidShowAd(String placement) { print("mixViewDidShowAd", placement); }
			public void mixViewDidClickedAd(String placement) { print("mixViewDidClickedAd", placement); }
			public void mixViewDidClosed(String placement) { print("mixViewDidClosed", placement); }
		});
		System.out.println("adIsReady(default) before the preload: " + view.adIsReady("default"));
		view.preloadAd("default");
		await("the preload", () -> view.adIsReady("default"));
		System.out.println("adIsReady(default) after the preload: " + view.adIsReady("default"));

		MIXViewActivity screen = show(host, "default");
		System.out.println("ad screen opened, its page: " + webViewPage(screen));
		// What the page's script calls on its "external" object
		external(screen).impression(URLEncoder.encode(server.url() + "show?id=1", "UTF-8"));
		await("the impression", () -> requested("/show?"));
		external(screen).close();
		await("the time shown", () -> requested("/imp?"));
		System.out.println("ad screen finishing: " + screen.isFinishing());
		for (String request : server.requests()) {
			System.out.println("server got " + request);
		}
	}

	/** The com.galribex host loading the SDK through its screen adapter. */
	@Test
	public void example2GalribexScreenHost() throws Exception {
		System.out.println("== The com.galribex host, through its screen adapter");
		AdapterRegistry registry = new AdapterRegistry();
		com.galribex.screen.interstitial.adapters.MixAdapter.load(registry);
		AdViewAdapter adapter = (AdViewAdapter) registry.get("15_instl").newInstance();
		Ration ration = new Ration();
		ration.key = "example-key";
		ration.adViewKey = "host-key";
		adapter.initAdapter(host, new AdViewManager(host, "host-key"), ration);
		awaitLog(AdViewAdapter.TAG, "onAdRecieved host-key");
		((com.galribex.screen.interstitial.adapters.MixAdapter) adapter).handle();
		adapter.showInstl(host);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		external(opened(host)).close();
		awaitLog(AdViewAdapter.TAG, "onAdClosed host-key");
		// Closing preloads the next ad
		await("the next ad", () -> Collections.frequency(hostLog(AdViewAdapter.TAG), "onAdRecieved host-key") == 2);
		printHostLog(AdViewAdapter.TAG);
	}

	/** The com.galribex.interstitial host loading the SDK through its adapter. */
	@Test
	public void example3GalribexInterstitialHost() throws Exception {
		System.out.println("== The com.galribex.interstitial host, through its adapter");
		AdInstlAdRegistry registry = new AdInstlAdRegistry();
		com.galribex.interstitial.adapters.MixAdapter.load(registry);
		AdInstlAdapter adapter = (AdInstlAdapter) registry.get(15).newInstance();
		AdInstlManager manager = new AdInstlManager();
		manager.activityReference = host;
		adapter.adInstlMgr = new WeakReference<AdInstlManager>(manager);
		d ration = new d();
		ration.key = "example-key";
		adapter.initAdapter(manager, ration);
		adapter.handleAd();
		external(opened(host)).close();
		awaitLog(AdInstlManager.TAG, "AdDismiss");
		printHostLog(AdInstlManager.TAG);
	}

	/** The com.adsmogo host loading the SDK through its adapter. */
	@Test
	public void example4AdsMogoHost() throws Exception {
		System.out.println("== The com.adsmogo host, through its adapter");
		AdsMogoConfig config = new AdsMogoConfig(host, new AdsMogoConfigCenter(128));
		com.adsmogo.model.obj.Ration ration = new com.adsmogo.model.obj.Ration();
		ration.key = "{\"adUnitId\": \"example-key\", \"place\": \"default\"}";
		AdsMogoAdapter adapter = new MixInterstitialAdapter(config, ration);
		adapter.handle();
		awaitLog(AdsMogoAdapter.TAG, "sendInterstitialRequestResult true");
		adapter.showInterstitialAd();
		external(opened(host)).close();
		awaitLog(AdsMogoAdapter.TAG, "sendInterstitialCloseed false");
		printHostLog(AdsMogoAdapter.TAG);
	}

	private static void printHostLog(String tag) {
		for (String message : hostLog(tag)) {
			System.out.println("host got " + message);
		}
	}

	private static String webViewPage(MIXViewActivity screen) {
		return shadowOf(webView(screen)).getLastLoadDataWithBaseURL().data;
	}
}
