package com.mirerio.mix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mirerio.mix.server.AdServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Runs each test against a fresh stand-in ad server, as an app's activity. */
@RunWith(RobolectricTestRunner.class)
public abstract class MixTestBase {

	protected AdServer server;
	protected Activity host;
	/** Each listener callback as "name:placement". */
	protected final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Records each listener call as "method:firstArgument" and returns null, so every callback
	 * must take at least one argument, because args is null for a method with none.
	 */
	protected final MIXViewListener recorder = (MIXViewListener) Proxy.newProxyInstance(
			MIXViewListener.class.getClassLoader(), new Class[] { MIXViewListener.class },
			(proxy, method, args) -> {
				events.add(method.getName() + ":" + args[0]);
				return null;
			});

	@Before
	public void startServer() throws Exception {
		// The cache paths below live under external storage, so it is marked mounted before the
		// server or activity exists.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = new AdServer();
		server.setAd(ad());
		// The SDK finds the server through this property, so it is set before the host activity
		// and any MIXView in a test.
		System.setProperty("mix.server", server.url());
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() {
		// The listener is static, so it is cleared here to keep this test's recorder from hearing
		// the next test.
		MIXView.setListener(null);
		server.stop();
	}

	/** An ad with two images. */
	protected static AdServer.Ad ad() {
		AdServer.Ad ad = new AdServer.Ad();
		ad.html = "<img src=\"[[[a.png]]]\"><img src=\"[[[b.png]]]\">";
		ad.resources.put("a.png", new byte[] { 1, 2, 3 });
		ad.resources.put("b.png", new byte[] { 4, 5 });
		return ad;
	}

	protected static File cacheDir(String key, int tpVersion) {
		// Key "k" and version 1 give GuoHeMIX/cache/k/1 under external storage.
		return new File(Environment.getExternalStorageDirectory(), "GuoHeMIX/cache/" + key + "/" + tpVersion);
	}

	/** The cached page of the ad(). */
	protected static File bodyFile(String key) throws Exception {
		// The parse uses the default time zone, so the name holds local-time milliseconds, as in
		// MIX_1001_<millis>.body for id "1001".
		long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(ad().updateTime).getTime();
		return new File(cacheDir(key, 1), "MIX_" + ad().id + "_" + time + ".body");
	}

	/** Idles the UI thread until the condition holds. */
	protected void await(String what, BooleanSupplier condition) {
		// The limit is 10 seconds of wall time. Each round runs pending main-thread work, then
		// sleeps 20 ms so server and background threads can progress.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// The events are copied because callbacks may still be adding to the list.
		fail("timed out waiting for " + what + "; events " + new ArrayList<String>(events)
				+ "; requests " + server.requests());
	}

	protected void awaitEvent(String event) {
		await(event, () -> events.contains(event));
	}

	protected boolean requested(String prefix) {
		return requestTo(prefix) != null;
	}

	/**
	 * Returns the first match in arrival order. Requests are kept as the raw request URI, such as
	 * "/open?type=header", so a prefix starts with "/".
	 */
	protected String requestTo(String prefix) {
		for (String request : server.requests()) {
			if (request.startsWith(prefix)) {
				return request;
			}
		}
		return null;
	}

	/** What the page's script hands to external.download: the target and the tracking url. */
	protected String clickUrls() throws Exception {
		// Each URL is encoded on its own, so the joining "/" is the only unencoded slash. The
		// braces of {UUID} and {OID} are encoded too.
		return URLEncoder.encode(server.url() + "land?u={UUID}&o={OID}", "UTF-8") + "/"
				+ URLEncoder.encode(server.url() + "click?id=3", "UTF-8");
	}

	protected MIXView preloaded(String key) {
		MIXView view = MIXView.initWithID(key, host);
		MIXView.setListener(recorder);
		view.preloadAd("default");
		awaitEvent("mixViewPreloadSucceed:default");
		return view;
	}

	/** Shows the ad from the given activity and opens the ad screen it starts. */
	protected MIXViewActivity show(Activity from, String placement) {
		MIXView.showAd(from, placement);
		return opened(from);
	}

	/** Opens the ad screen that the activity starts. */
	protected MIXViewActivity opened(Activity from) {
		Intent[] started = new Intent[1];
		// The array lets the lambda hand the intent out. getNextStartedActivity removes the intent
		// it returns, so a later call sees only newer ones.
		await("the ad screen", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		return Robolectric.buildActivity(MIXViewActivity.class, started[0]).setup().get();
	}

	/** Waits until the host has been told this. */
	protected void awaitLog(String tag, String message) {
		// This matches only a whole message; List.contains uses equals, not a substring match.
		await(tag + " " + message, () -> hostLog(tag).contains(message));
	}

	protected static List<String> hostLog(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** What the page's script calls once it is shown. */
	protected void impression(Activity screen) throws Exception {
		external(screen).impression(URLEncoder.encode(server.url() + "show?id=7", "UTF-8"));
	}

	protected static WebView webView(Activity screen) {
		ViewGroup content = screen.findViewById(android.R.id.content);
		// This assumes the WebView is the first child of the content view's first child; any other
		// layout breaks the casts.
		return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	protected static JsObject external(Activity screen) {
		return (JsObject) shadowOf(webView(screen)).getJavascriptInterface("external");
	}
}
