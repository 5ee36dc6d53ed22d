/*
 * Stand-in for the com.adsmogo aggregation host (an ad service, not rebuilt here):
 * the settings of one network, as the host hands them to its adapter.
 */
package com.adsmogo.model.obj;

public class Ration {

	/** The network's own settings. */
	public String key;
}
