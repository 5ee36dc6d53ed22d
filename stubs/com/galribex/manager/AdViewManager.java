/*
 * Stand-in for the com.galribex aggregation host (an ad service, not rebuilt here): its manager,
 * which knows the host's activity for each of the host's keys.
 */
package com.galribex.manager;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class AdViewManager {

	private static final Map<String, Context> contexts = new HashMap<String, Context>();

	public AdViewManager(Context context, String key) {
		contexts.put(key, context);
	}

	public static Context getAdRationContext(String key) {
		return contexts.get(key);
	}
}
