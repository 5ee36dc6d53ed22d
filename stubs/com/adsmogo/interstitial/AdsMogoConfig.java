/*
 * Stand-in for the com.adsmogo aggregation host (an ad service, not rebuilt here):
 * the plain AdsMogoConfigInterface that the host fills and hands in.
 */
package com.adsmogo.interstitial;

import android.app.Activity;

import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;

import java.lang.ref.WeakReference;

public class AdsMogoConfig implements AdsMogoConfigInterface {

	private final WeakReference<Activity> activityReference;
	private final AdsMogoConfigCenter configCenter;

	public AdsMogoConfig(Activity activity, AdsMogoConfigCenter configCenter) {
		this.activityReference = new WeakReference<Activity>(activity);
		this.configCenter = configCenter;
	}

	@Override
	public WeakReference<Activity> getActivityReference() {
		return activityReference;
	}

	@Override
	public AdsMogoConfigCenter getAdsMogoConfigCenter() {
		return configCenter;
	}
}
