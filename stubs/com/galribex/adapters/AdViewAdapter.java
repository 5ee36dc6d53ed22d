/*
 * Stand-in for the com.galribex aggregation host (an ad service, not rebuilt here): the base of
 * its network adapters. What an adapter reports to the host is logged under the tag "AdViewHost".
 */
package com.galribex.adapters;

import android.content.Context;
import android.util.Log;

import com.galribex.manager.AdViewManager;
import com.galribex.util.obj.Ration;

public abstract class AdViewAdapter {

	public static final String TAG = "AdViewHost";

	protected Ration ration;
	/** Set when the host asks to show the ad; the adapter consumes it. */
	protected boolean isShow;

	public void initAdapter(Context context, AdViewManager adViewManager, Ration ration) {
		this.ration = ration;
	}

	public void showInstl(Context context) {
		isShow = true;
	}

	public void onAdClick(Context context, String key, Ration ration) {
		Log.i(TAG, "onAdClick " + key);
	}

	public void onAdClosed(Context context, String key, Ration ration) {
		Log.i(TAG, "onAdClosed " + key);
	}

	public void onAdFailed(Context context, String key, Ration ration) {
		Log.i(TAG, "onAdFailed " + key);
	}

	public void onAdRecieved(Context context, String key, Ration ration) {
		Log.i(TAG, "onAdRecieved " + key);
	}

	public void onAdDisplyed(Context context, String key, Ration ration) {
		Log.i(TAG, "onAdDisplyed " + key);
	}
}
