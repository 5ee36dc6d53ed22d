package com.mirerio.mix;

import java.net.URLEncoder;

import org.junit.Test;

/**
 * What an app does with the SDK, against the stand-in ad server started by MixTestBase.
 * Run by the README's example command; the plain test run skips it.
 */
public class MixExample extends MixTestBase {

	private static void print(String callback, String placement) {
		System.out.println("callback " + callback + "(" + placement + ")");
	}

	@Test
	public void app() throws Exception {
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

	private static String webViewPage(MIXViewActivity screen) {
		return org.robolectric.Shadows.shadowOf(webView(screen)).getLastLoadDataWithBaseURL().data;
	}
}
