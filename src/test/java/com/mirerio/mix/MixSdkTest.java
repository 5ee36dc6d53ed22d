package com.mirerio.mix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.mirerio.mix.server.AdServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

public class MixSdkTest extends MixTestBase {

	@Test
	public void initialiseMakesTheCacheFolderAndEmptiesOneOfFiveMegabytes() throws Exception {
		MIXView.initWithID("k1", host);
		File dir = cacheDir("k1", -1);
		assertTrue(dir.isDirectory());

		File small = new File(dir, "small");
		new RandomAccessFile(small, "rw").setLength(5242879);
		restartProcess();
		MIXView.initWithID("k1", host);
		assertTrue(small.exists());

		new RandomAccessFile(new File(dir, "more"), "rw").setLength(1);
		restartProcess();
		MIXView.initWithID("k1", host);
		assertFalse(small.exists());
	}

	// A cache folder the running app made is not checked again; a new process checks it.
	private static void restartProcess() throws Exception {
		Field created = AdCache.class.getDeclaredField("dirCreated");
		created.setAccessible(true);
		created.set(null, false);
	}

	@Test
	public void preloadCachesTheImagesAndThePage() throws Exception {
		preloaded("k1");
		File dir = cacheDir("k1", 1);
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(dir, "a.png").toPath()));
		assertArrayEquals(new byte[] { 4, 5 }, Files.readAllBytes(new File(dir, "b.png").toPath()));
		String body = new String(Files.readAllBytes(
				bodyFile("k1").toPath()));
		assertEquals("<img src=\"file://" + dir + "/a.png\"><img src=\"file://" + dir + "/b.png\">", body);
		assertTrue(requested("/open?type=header&key=k1&placement=default&test=0&"));

		// A download cut off partway leaves no file to be taken as cached.
		try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket socket = cut.accept()) {
					socket.getInputStream().read(new byte[4096]);
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\na\r\nabc".getBytes());
				} catch (Exception e) {
				}
			}).start();
			assertEquals("", AdCache.downloadResource("http://127.0.0.1:" + cut.getLocalPort() + "/c.png", "c.png"));
		}
		assertFalse(new File(dir, "c.png").exists());
	}

	@Test
	public void preloadFailsWithoutAnAdOrAServer() {
		server.setAd(null);
		MIXView view = MIXView.initWithID("k1", host);
		MIXView.setListener(recorder);
		view.preloadAd("default");
		awaitEvent("mixViewDidFailtoLoadAd:default");

		events.clear();
		server.stop();
		view.preloadAd("other");
		awaitEvent("mixViewDidFailtoLoadAd:other");
	}

	@Test
	public void aRaisedTemplateVersionEmptiesTheCache() {
		MIXView view = preloaded("k1");
		AdServer.Ad ad = ad();
		ad.tpVersion = 2;
		server.setAd(ad);
		events.clear();
		view.preloadAd("default");
		awaitEvent("mixViewPreloadSucceed:default");
		assertFalse(new File(cacheDir("k1", 1), "a.png").exists());
		assertTrue(new File(cacheDir("k1", 2), "a.png").exists());
	}

	@Test
	public void readyOnlyWhileEveryCachedFileIsThere() throws Exception {
		MIXView view = MIXView.initWithID("k1", host);
		assertFalse(view.adIsReady("default"));
		preloaded("k1");
		view = MIXView.instance;
		assertTrue(view.adIsReady("default"));
		for (String name : new String[] { "a.png", "b.png" }) {
			File image = new File(cacheDir("k1", 1), name);
			File moved = new File(image.getPath() + ".moved");
			assertTrue(image.renameTo(moved));
			assertFalse(name, view.adIsReady("default"));
			assertTrue(moved.renameTo(image));
			assertTrue(view.adIsReady("default"));
		}
	}

	@Test
	public void showOpensThePreloadedPageWithoutANewRequest() throws Exception {
		AdServer.Ad ad = ad();
		ad.html = "x" + "\u00e9".repeat(3000) + ad.html; // a character across the reader's 4096 bytes
		server.setAd(ad);
		preloaded("k1");
		int requests = server.requests().size();
		MIXViewActivity screen = show(host, "default");
		String page = new String(Files.readAllBytes(
				bodyFile("k1").toPath()));
		WebView webView = webView(screen);
		assertEquals(page, shadowOf(webView).getLastLoadDataWithBaseURL().data);
		assertEquals(requests, server.requests().size());
		assertTrue(MIXView.adShowing);
		assertEquals(View.GONE, webView.getVisibility());
		shadowOf(webView).getWebViewClient().onPageFinished(webView, server.url());
		assertEquals(View.VISIBLE, webView.getVisibility());
	}

	@Test
	public void showWithoutAPreloadRequestsTheAdDirectly() {
		MIXView.initWithID("k1", host);
		MIXViewActivity screen = show(host, "default");
		assertTrue(requested("/ad?key=k1&placement=default&"));
		assertEquals("<img src=\"" + server.url() + "res/a.png\"><img src=\"" + server.url() + "res/b.png\">",
				shadowOf(webView(screen)).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void showWithNoAdReportsIt() {
		server.setAd(null);
		MIXView.initWithID("k1", host);
		MIXView.setListener(recorder);
		MIXView.showAd(host, "default");
		awaitEvent("mixViewDidFailtoShowAd:default");
		assertTrue(events.contains("mixViewNoAdWillPresent:default"));
		await("the fail report", () -> requested("/fail?key=k1&placement=default&")
				&& server.requests().get(server.requests().size() - 1).endsWith("&type=1&G-ErrorNum=404"));

		events.clear();
		server.stop();
		MIXView.showAd(host, "default");
		awaitEvent("mixViewDidFailtoShowAd:default");
		assertTrue(events.contains("mixViewNoAdWillPresent:default"));
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	@Test
	public void impressionIsReportedWithTheDeviceDetails() throws Exception {
		preloaded("k1");
		MIXViewActivity screen = show(host, "default");
		impression(screen);
		awaitEvent("mixViewDidShowAd:default");
		await("the impression", () -> requested("/show?id=7&width="));
		String request = requestTo("/show?");
		assertTrue(request, request.matches("/show\\?id=7&width=\\d+&height=\\d+&os_lang=\\w+&os_ver=[^&]+&jailbreak=false"));
	}

	@Test
	public void clickTracksAndRedirects() throws Exception {
		preloaded("k1");
		MIXViewActivity screen = show(host, "default");
		external(screen).download(clickUrls());
		awaitEvent("mixViewDidClickedAd:default");
		await("the click tracking", () -> requested("/click?id=3&width="));
		assertTrue(requestTo("/click?").contains("&pre=0&jailbreak=false"));
		assertEquals(server.url() + "land?u=" + URLEncoder.encode(AdEnvironment.getDeviceUuid(), "UTF-8") + "&o=1001",
				shadowOf(webView(screen)).getLastLoadedUrl());
	}

	@Test
	public void clickAsksFirstWhenTheAdSaysSo() throws Exception {
		AdServer.Ad ad = ad();
		ad.doubleCheck = "1";
		ad.mobileCheck = "1";
		server.setAd(ad);
		preloaded("k1");
		MIXViewActivity screen = show(host, "default");

		external(screen).download(clickUrls());
		await("the confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(events.contains("mixViewDidClickedAd:default"));

		ShadowAlertDialog.reset();
		external(screen).download(clickUrls());
		await("the confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog network = ShadowAlertDialog.getLatestAlertDialog();
		ConnectivityManager connectivity = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
		assertEquals(ConnectivityManager.TYPE_MOBILE, connectivity.getActiveNetworkInfo().getType());
		assertTrue(network != dialog && network.isShowing());
		assertFalse(events.contains("mixViewDidClickedAd:default"));
		network.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitEvent("mixViewDidClickedAd:default");

		ShadowAlertDialog.reset();
		events.clear();
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		external(screen).download(clickUrls());
		await("the confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitEvent("mixViewDidClickedAd:default");
	}

	@Test
	public void aDownloadIsSavedAndInstalled() throws Exception {
		AdServer.Ad ad = ad();
		ad.resources.put("app.apk", new byte[] { 9, 8, 7 });
		server.setAd(ad);
		preloaded("k1");
		MIXViewActivity screen = show(host, "default");
		shadowOf(webView(screen)).getDownloadListener().onDownloadStart(server.url() + "res/app.apk",
				"agent", "", "application/vnd.android.package-archive", 3);
		Intent[] install = new Intent[1];
		await("the install", () -> (install[0] = shadowOf(screen).getNextStartedActivity()) != null);
		File apk = new File(Environment.getExternalStorageDirectory(), "GuoHeMIX/download/app.apk");
		assertArrayEquals(new byte[] { 9, 8, 7 }, Files.readAllBytes(apk.toPath()));
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertEquals(apk.getPath(), install[0].getData().getPath());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void closeReportsTheTimeShownOnce() throws Exception {
		preloaded("k1");
		MIXViewActivity screen = show(host, "default");
		impression(screen);
		awaitEvent("mixViewDidShowAd:default");
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		awaitEvent("mixViewDidClosed:default");
		await("the time shown", () -> requested("/imp?oid=1001&time="));
		assertTrue(screen.isFinishing());
		assertFalse(MIXView.adShowing);

		external(screen).close();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, events.stream().filter(e -> e.startsWith("mixViewDidClosed")).count());
		assertNotNull(requestTo("/imp?"));
	}

	@Test
	public void thePageClosesTheAd() {
		preloaded("k1");
		MIXViewActivity screen = show(host, "default");
		external(screen).close();
		awaitEvent("mixViewDidClosed:default");
		assertTrue(screen.isFinishing());

		// Before Android 4.2 a page's script could reach any public method through the object.
		int sdk = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
		try {
			MIXViewActivity.initWebView(host);
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		WebView old = ReflectionHelpers.getStaticField(MIXViewActivity.class, "adWebView");
		assertNull(shadowOf(old).getJavascriptInterface("external"));
	}
}
