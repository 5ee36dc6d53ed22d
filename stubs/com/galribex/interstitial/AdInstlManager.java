/*
 * Stand-in for the com.galribex.interstitial aggregation host (an ad service, not rebuilt here):
 * its manager. What an adapter reports to it is logged under the tag "AdInstlHost".
 */
package com.galribex.interstitial;

import android.content.Context;
import android.util.Log;

public class AdInstlManager {

	public static final String TAG = "AdInstlHost";

	/** The host's activity. */
	public Context activityReference;

	public void AdDismiss() {
		Log.i(TAG, "AdDismiss");
	}

	public void rotateThreadedPri() {
		Log.i(TAG, "rotateThreadedPri");
	}
}
