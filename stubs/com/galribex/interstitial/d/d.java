/*
 * Stand-in for the com.galribex.interstitial aggregation host (an ad service, not rebuilt here):
 * the settings of one network, as the host hands them to its adapter.
 */
package com.galribex.interstitial.d;

public class d {

	/** The network's own key (the SDK's key). */
	public String key;
}
