/*
 * Connects an external interstitial ad SDK to the interstitial manager. load registers the adapter
 * under network type 15 only when the SDK's listener class can be found. initAdapter starts the
 * SDK with the ration key in test or live mode and sets this object as its listener, and handleAd
 * then shows the ad and reports an impression. SDK callbacks send close events to the manager's
 * dismiss, clicks to click reporting, and show failures to the manager's rotation.
 */
package com.galribex.interstitial.adapters;

import android.app.Activity;
import android.content.Context;

import com.mirerio.mix.MIXView;
import com.mirerio.mix.MIXViewListener;
import com.galribex.interstitial.AdInstlAdRegistry;
import com.galribex.interstitial.AdInstlManager;
import com.galribex.interstitial.AdInstlReportManager;
import com.galribex.interstitial.AdInstlTargeting;
import com.galribex.interstitial.d.d;
import com.galribex.interstitial.e.b;

public class MixAdapter extends AdInstlAdapter implements MIXViewListener {

	private static int networkType() {
		return 15;
	}

	/**
	 * Class.forName throws ClassNotFoundException when the SDK is absent, so the adapter is simply
	 * left unregistered.
	 */
	public static void load(AdInstlAdRegistry registry) {
		try {
			if (Class
					.forName("com.mirerio.mix.MIXViewListener") == null) {
				return;
			}
		} catch (ClassNotFoundException e) {
			return;
		}
		registry.registerClass(networkType(), MixAdapter.class);
	}

	private Context context;
	private AdInstlReportManager adReportManager;

	@Override
	public void initAdapter(AdInstlManager adInstlMgr, d ration) {
		// handleAd casts this context to Activity, so it must hold an Activity.
		this.context = adInstlMgr.activityReference;
		
		if (AdInstlTargeting.getRunMode() == AdInstlTargeting.RunMode.TEST) {
			MIXView.initWithID(ration.key, true, context);
    	}else{
    		MIXView.initWithID(ration.key, false, context);
    	}
		MIXView.setListener(this);
	}

	@Override
	public void handleAd() {
		MIXView.showAd((Activity) context, null);
		// The report manager is created on the first impression or click, whichever comes first,
		// and reused after that.
		if(adReportManager==null){
			adReportManager = new AdInstlReportManager(adInstlMgr);
		}
		adReportManager.reportImpression();

	}

	@Override
	public void clear() {

	}

	@Override
	public void mixViewDidClosed(String placement) {
		AdInstlManager adDirectInstl = (AdInstlManager) adInstlMgr.get();
		adDirectInstl.AdDismiss();
	}

	@Override
	public void mixViewDidClickedAd(String placement) {
		if(adReportManager==null){
			adReportManager = new AdInstlReportManager(adInstlMgr);
		}
		adReportManager.reportClick();

	}

	@Override
	public void mixViewDidShowAd(String placement) {

	}

	@Override
	public void mixViewNoAdWillPresent(String placement) {

	}

	@Override
	public void mixViewDidFailtoShowAd(String placement) {
		b.B("Mix failure, ErrorCode="+placement);
		// Without a manager reference, the failure is only logged.
		if (adInstlMgr == null) {
			return;
		}
		AdInstlManager adDirectInstl = (AdInstlManager) adInstlMgr.get();
		adDirectInstl.rotateThreadedPri();
	}

	@Override
	public void mixViewPreloadSucceed(String placement) {

	}

	@Override
	public void mixViewDidFailtoLoadAd(String placement) {

	}

}
