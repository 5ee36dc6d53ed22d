/*
 * Stand-in for the com.adsmogo aggregation host (an ad service, not rebuilt here):
 * the base of its network adapters. What an adapter reports to the host is logged under the
 * tag "AdsMogoHost".
 */
package com.adsmogo.adapters;

import android.util.Log;

import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.model.obj.Ration;

import java.lang.ref.WeakReference;

public abstract class AdsMogoAdapter {

	public static final String TAG = "AdsMogoHost";

	protected final WeakReference<AdsMogoConfigInterface> adsMogoConfigInterfaceReference;
	private final Ration ration;

	public AdsMogoAdapter(AdsMogoConfigInterface adsMogoConfigInterface, Ration ration) {
		this.adsMogoConfigInterfaceReference = new WeakReference<AdsMogoConfigInterface>(adsMogoConfigInterface);
		this.ration = ration;
	}

	public Ration getRation() {
		return ration;
	}

	public abstract void handle();

	public abstract void finish();

	public abstract Ration click();

	public abstract void requestTimeOut();

	public void showInterstitialAd() {
		Log.i(TAG, "showInterstitialAd");
	}

	protected void startFullTimer() {
		Log.i(TAG, "startFullTimer");
	}

	protected void sendInterstitialRequestResult(boolean success) {
		Log.i(TAG, "sendInterstitialRequestResult " + success);
	}

	protected void sendInterstitialShowSucceed() {
		Log.i(TAG, "sendInterstitialShowSucceed");
	}

	protected void sendInterstitialCloseed(boolean close) {
		Log.i(TAG, "sendInterstitialCloseed " + close);
	}

	protected void sendInterstitialClickCount() {
		Log.i(TAG, "sendInterstitialClickCount");
	}
}
