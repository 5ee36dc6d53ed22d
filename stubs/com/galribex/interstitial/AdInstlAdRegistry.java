/*
 * Stand-in for the com.galribex.interstitial aggregation host (an ad service, not rebuilt here):
 * the registry of its ad networks' adapters, kept for the host to create them.
 */
package com.galribex.interstitial;

import java.util.HashMap;
import java.util.Map;

public class AdInstlAdRegistry {

	private final Map<Integer, Class> adapters = new HashMap<Integer, Class>();

	public void registerClass(int type, Class adapter) {
		adapters.put(type, adapter);
	}

	public Class get(int type) {
		return adapters.get(type);
	}
}
