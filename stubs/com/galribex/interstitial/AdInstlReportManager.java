/*
 * Stand-in for the com.galribex.interstitial aggregation host (an ad service, not rebuilt here):
 * its impression and click reports, logged under the tag "AdInstlHost".
 */
package com.galribex.interstitial;

import android.util.Log;

import java.lang.ref.WeakReference;

public class AdInstlReportManager {

	public AdInstlReportManager(WeakReference adInstlMgr) {
	}

	public void reportImpression() {
		Log.i(AdInstlManager.TAG, "reportImpression");
	}

	public void reportClick() {
		Log.i(AdInstlManager.TAG, "reportClick");
	}
}
