/*
 * Stand-in for the com.galribex aggregation host (an ad service, not rebuilt here): its log.
 */
package com.galribex.util;

import android.util.Log;

public class AdViewUtil {

	public static void logInfo(String message) {
		Log.i("AdViewUtil", message);
	}
}
