package com.mirerio.mix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class MIXView {

	protected static MIXView instance;
	protected static boolean adShowing = false;
	static String key;
	static boolean testMode;
	private static MIXViewListener listener;
	private final AdEnvironment environment = new AdEnvironment();

	public static MIXView initWithID(String key, Context context) {
		return initWithID(key, false, context);
	}

	public static MIXView initWithID(String key, boolean testMode, Context context) {
		AdEnvironment.init(context);
		AdCache.init(context, key);
		MIXView.key = key;
		MIXView.testMode = testMode;
		instance = new MIXView();
		return instance;
	}

	public static void setListener(MIXViewListener listener) {
		MIXView.listener = listener;
	}

	public static MIXViewListener getListener() {
		return listener;
	}

	public void preloadAd(final String placement) {
		new Thread() {
			@Override
			public void run() {
				environment.startPreload(placement);
			}
		}.start();
	}

	public boolean adIsReady(String placement) {
		return environment.isAdReady(placement);
	}

	public static void showAd(final Activity activity, final String placement) {
		new Thread() {
			@Override
			public void run() {
				final AdResponse ad = instance.environment.waitForAd(placement);
				if (ad == null) {
					if (listener != null) {
						listener.mixViewDidFailtoShowAd(placement);
					}
					return;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MIXViewActivity.placement = placement;
						MIXViewActivity.oid = ad.adId;
						MIXViewActivity.failUrl = ad.failUrl;
						MIXViewActivity.trackUrl = ad.impInfoUrl;
						MIXViewActivity.confirmDownload = ad.doubleCheck;
						MIXViewActivity.confirmNetworkDownload = ad.mobileCheck;
						MIXViewActivity.initWebView(activity);
						if (MIXViewActivity.loadContent(ad.content)) {
							adShowing = true;
							activity.startActivity(new Intent(activity, MIXViewActivity.class));
						}
					}
				});
			}
		}.start();
	}
}
