/*
 * Stand-in for the com.adsmogo aggregation host (an ad service, not rebuilt here):
 * its settings; ad type 128 is the full-screen ad.
 */
package com.adsmogo.controller.adsmogoconfigsource;

public class AdsMogoConfigCenter {

	private final int adType;

	public AdsMogoConfigCenter(int adType) {
		this.adType = adType;
	}

	public int getAdType() {
		return adType;
	}
}
