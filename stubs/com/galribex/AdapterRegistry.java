/*
 * Stand-in for the com.galribex aggregation host (an ad service, not rebuilt here): the registry
 * of its ad networks' adapters, kept for the host to create them.
 */
package com.galribex;

import java.util.HashMap;
import java.util.Map;

public class AdapterRegistry {

	private final Map<String, Class> adapters = new HashMap<String, Class>();

	public void register(String key, Class adapter) {
		adapters.put(key, adapter);
	}

	public Class get(String key) {
		return adapters.get(key);
	}
}
