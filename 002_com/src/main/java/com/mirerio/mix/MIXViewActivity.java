/*
 * Full-screen activity that displays a MIX ad in one WebView held statically, together with static
 * state shared across calls. initWebView creates that WebView, loadContent fills it with ad HTML,
 * and onCreate moves it into this activity's layout. Script actions reach startImpression,
 * handleDownloadRequest and closeAd through MixActionHandler. A download request may pass through
 * up to two confirmation dialogs before handleRedirect reports the click and loads the target.
 * startImpression marks an impression pending, and the first later click or close sends one timing
 * report for it. Results go to the listener registered on MIXView.
 */
package com.mirerio.mix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashSet;

public class MIXViewActivity extends Activity {
	
	/**
	 * Set in onCreate; used as the dialog context and finished by closeAd.
	 */
	protected static MIXViewActivity instance;
	/**
	 * One WebView shared by every instance, so a reload or close affects whatever activity
	 * currently hosts it.
	 */
	private static WebView adWebView;
	protected static String failUrl = null;
	protected static String trackUrl = null;
	protected static String placement = null;
	protected static String oid = null;
	protected static String confirmDownload = null;
	protected static String confirmNetworkDownload = null;
	/**
	 * True from startImpression until the next reportPendingImpression, so each impression yields
	 * at most one timing report.
	 */
	private static boolean impressionPending = false;
	static long impressionTime = 0;
	/**
	 * Reset in onCreate, so each shown activity can close once even when both the back key and
	 * script request a close.
	 */
	private static boolean closed = false;
	private AlertDialog dialog = null;
	protected static HashSet pendingUrls = new HashSet();
	private RelativeLayout contentLayout;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
			instance = this;
			closed = false;
			contentLayout = new RelativeLayout(this);
			contentLayout.setBackgroundColor(Color.BLACK);
			// Alpha 0 makes the black background fully transparent behind the ad.
			contentLayout.getBackground().setAlpha(0);
			contentLayout.setLayoutParams(new FrameLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.FILL_PARENT));
			if (adWebView != null) {
				// A view may have only one parent, and addView on an attached child throws
				// IllegalStateException, so the WebView is detached from any earlier layout first.
				if (adWebView.getParent() != null) {
					ViewGroup parentView = (ViewGroup)adWebView.getParent();
					parentView.removeAllViews();
				}
				
				RelativeLayout.LayoutParams adsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
				adsParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				contentLayout.addView(adWebView, adsParams);
				
				logState("showad", adWebView);
			}		
			setContentView(contentLayout);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	

	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Repeat count 0 makes a held back key close the ad once rather than on every repeat.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			closeAd();
		}

		return super.onKeyDown(keyCode, event);
	}

	
	
	/**
	 * Loads the ad HTML into the shared WebView; on failure reports the error and notifies the listener.
	 */
	protected static boolean loadContent(String response) {
		try{	
			if (adWebView != null) {
				adWebView.setVisibility(View.GONE);
				// The base URL from AdConfig lets relative links and resources in the HTML
				// resolve.
				adWebView.loadDataWithBaseURL(AdConfig.getBaseUrl(),response , "text/html", "UTF-8", null);
				logState("loadContent", adWebView);
				return true;
			} else {
				Logger.warn("Generate MIXWebView error.");
				return false;
			}
		}catch(Exception e)
		{
			Logger.error("Load ad content to MIXWebView exception."+e.toString());
			//send an error report of type 2.
			try
			 {
				// URLEncoder encodes spaces as '+', so the replaceAll turns a value such as "a b"
				// into "a%20b" rather than "a+b".
				String errorUrl = failUrl + "&type=2&G-ErrorNum=&&width="
						+ AdEnvironment.getScreenWidth() + "&height="
						+ AdEnvironment.getScreenHeight()
						+ "&os_lang="
						+ URLEncoder.encode(AdEnvironment.getLanguage(), "UTF-8")
								.replaceAll("\\+", "%20") + "&os_ver="
						+ URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8").replaceAll("\\+", "%20");				
				new ReportThread(null, errorUrl).start();
			 }catch(UnsupportedEncodingException ex)
			 {
				 
			 }
			 if(MIXView.getListener()!=null)
			  MIXView.getListener().mixViewDidFailtoShowAd(placement);
			 return false;
		}
	}

	protected static void initWebView(Context ctx) {
		WebView webView = new WebView(ctx);
		webView.setWebViewClient(new AdWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		Logger.debug("enable the javaScriptEnable");
		// The "external" bridge is registered only on API 17 and above, where script can reach
		// only methods annotated with @JavascriptInterface.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webView.addJavascriptInterface(new JsObject(), "external");
		}
		webView.setHorizontalScrollBarEnabled(false);
		webView.setHorizontalScrollbarOverlay(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setVerticalScrollbarOverlay(false);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setPluginsEnabled(true);
		// Cached resources are used even if expired, and the network is used only when nothing is
		// cached.
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setDownloadListener(new AdDownloadListener(ctx));
		adWebView = webView;
		logState("init", adWebView);
	}

	private static void logState(String type,WebView wv) {
		Logger.debug("type :"+type+" height: " + wv.getHeight() + " Width: " + wv.getWidth());
		
	}

	protected static void startImpression(String url) {
		Logger.debug("impAdpage functin");
		impressionTime = new Date().getTime();
		// startImpression sends its own report through ImpressionTask; the pending flag only arms
		// the later timing report.
		impressionPending = true;
		ImpressionTask impressionTask = new ImpressionTask(url);
		impressionTask.start();
	}

	protected static void handleDownloadRequest(final String urls) {
		// Only the exact string "1" turns on the confirmation dialog; null or any other value goes
		// straight to the network check.
		if ("1".equals(confirmDownload)) {
			AlertDialog.Builder b = new AlertDialog.Builder(instance);
			b.setMessage("确认下载吗？");
			b.setTitle("提示");
			b.setPositiveButton("确认", new ConfirmDownloadListener(urls));
			b.setNegativeButton("取消", new CancelDownloadListener());
			b.create().show();
		}else{
			startDownloadCheck(urls);
		}
	}
	public static void startDownloadCheck(final String urls)
	{
		// A second prompt appears only when network confirmation is "1" and the device is on
		// mobile data; otherwise the redirect runs directly.
		if("1".equals(confirmNetworkDownload) && AdEnvironment.isMobileConnected())
		{
			AlertDialog.Builder b = new AlertDialog.Builder(instance);
			b.setMessage("当前正在使用2G/3G网络可能会产生流量费用，是否继续下载？");
			b.setTitle("提示");
			b.setPositiveButton("继续下载", new ConfirmNetworkListener(urls));
			b.setNegativeButton("取消下载", new CancelNetworkListener());
			b.create().show();
		}else{
			handleRedirect(urls);
		}
	}

	// urls holds the encoded target URL and the encoded tracking URL, separated by '/'
	protected static void handleRedirect(String urls) {
		try
		{
		// Closing out a pending impression here sends its timing report before the click is
		// reported.
		reportPendingImpression();
		String[] splits = urls.split("/");
		String dUrl = URLDecoder.decode(splits[0], "UTF-8");
		// This local variable shadows the static trackUrl, so the click report uses the per-click
		// URL.
		String trackUrl = URLDecoder.decode(splits[1], "UTF-8");
		Logger.debug("urls", urls);
		Logger.debug("trackUrl", trackUrl);
		Logger.debug("gotoUrl", dUrl);
		if (trackUrl != null) {
			
			StringBuilder url = new StringBuilder();
			// Appends screen size, language, OS version, pre=0 and the rooted flag to the click
			// tracking URL.
			url.append(trackUrl).append("&width=")
					.append(AdEnvironment.getScreenWidth()).append("&height=")
					.append(AdEnvironment.getScreenHeight()).append("&os_lang=")
					.append(URLEncoder.encode(AdEnvironment.getLanguage(), "UTF-8").replaceAll("\\+", "%20"))
					.append("&os_ver=")
					.append(URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8").replaceAll("\\+", "%20"))
					.append("&pre=0")
					.append("&jailbreak=")
					.append(AdEnvironment.isRooted());
			new ReportThread(null, url.toString()).start();
		}
		if(MIXView.getListener()!=null)
			MIXView.getListener().mixViewDidClickedAd(placement);	
		// Fills the {UUID} placeholder with the encoded device UUID and {OID} with the static oid.
		dUrl = dUrl.replace("{UUID}", URLEncoder.encode(AdEnvironment.getDeviceUuid(),"UTF-8").replaceAll("\\+", "%20")).replace("{OID}", oid);
		if(dUrl==null) return;
		Logger.debug(dUrl);
		// The click target opens inside the same ad WebView, not in an external browser.
		adWebView.loadUrl(dUrl);
		}catch(UnsupportedEncodingException ex)
		{
			return;
		}

	}

	protected static void closeAd() {
		// Later calls do nothing until onCreate resets the flag.
		if (!closed) {
			closed = true;
			reportPendingImpression();
			if(MIXView.getListener()!=null)
				MIXView.getListener().mixViewDidClosed(placement);	
			if (instance != null)
			{
				// Loading an empty page clears the ad content before the activity finishes and
				// MIXView is marked as no longer showing.
				adWebView.loadData("", "text/html", "UTF-8");
				MIXView.adShowing = false;	
				instance.finish();
			}
			Logger.debug("ad close.");
		}
	}

	private static void reportPendingImpression() {

		// If trackUrl is null, the flag is still cleared but no timing report is sent.
		if (impressionPending) {
			long currTime = new Date().getTime();
			if(trackUrl != null){
			ImpressionTimeTask impressionTimeTask = new ImpressionTimeTask(currTime);		
			impressionTimeTask.start();
			}
			impressionPending = false;
		}
	}

	protected final void installApk(String appName, File file) {
		try {
			Logger.debug("ready to install :" + appName);
			Intent intent = new Intent();
			// NEW_TASK lets the installer start as its own task; the ad closes once the install
			// screen is launched, and any failure is silently ignored.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			startActivity(intent);
			closeAd();
		} catch (Exception e) {
			return;
		}
	}
}
