/*
 * Stand-in for the com.adsmogo aggregation host (an ad service, not rebuilt here):
 * what the host hands its adapters: its activity and its settings.
 */
package com.adsmogo.interstitial;

import android.app.Activity;

import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;

import java.lang.ref.WeakReference;

public interface AdsMogoConfigInterface {

	WeakReference<Activity> getActivityReference();

	AdsMogoConfigCenter getAdsMogoConfigCenter();
}
