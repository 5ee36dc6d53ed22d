/*
 * Stand-in for the com.galribex.interstitial aggregation host (an ad service, not rebuilt here):
 * its log.
 */
package com.galribex.interstitial.e;

import android.util.Log;

public class b {

	public static void B(String message) {
		Log.i("AdInstl", message);
	}
}
