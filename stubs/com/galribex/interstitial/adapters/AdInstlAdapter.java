/*
 * Stand-in for the com.galribex.interstitial aggregation host (an ad service, not rebuilt here):
 * the base of its network adapters.
 */
package com.galribex.interstitial.adapters;

import com.galribex.interstitial.AdInstlManager;
import com.galribex.interstitial.d.d;

import java.lang.ref.WeakReference;

public abstract class AdInstlAdapter {

	/** Set by the host when it creates the adapter. */
	public WeakReference<AdInstlManager> adInstlMgr;

	public abstract void initAdapter(AdInstlManager adInstlMgr, d ration);

	public abstract void handleAd();

	public abstract void clear();
}
