/*
 * Stand-in for the com.galribex aggregation host (an ad service, not rebuilt here): the settings
 * of one network, as the host hands them to its adapter.
 */
package com.galribex.util.obj;

public class Ration {

	/** The network's own key (the SDK's key). */
	public String key;
	/** The host's key. */
	public String adViewKey;
}
