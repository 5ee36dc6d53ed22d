/*
 * Connects a MIXView interstitial to the AdsMogo adapter callbacks. handle() resolves the activity
 * and config center through weak references and gives up silently if either is gone. For ad type
 * 128 only, it reads the unit ID and placement tag from the ration key's JSON, creates the
 * MIXView, registers a listener that turns SDK events into sendInterstitial* reports, and starts a
 * preload. showInterstitialAd later reuses the mixView and adTag fields set there, so handle must
 * have run first.
 */
package com.adsmogo.adapters.sdk;

import android.app.Activity;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.L;
import com.mirerio.mix.MIXView;
import com.mirerio.mix.MIXViewListener;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Mix interstitial adapter
 *
 */
public class MixInterstitialAdapter extends AdsMogoAdapter {

	private AdsMogoConfigInterface adsMogoConfigInterface;
	private AdsMogoConfigCenter configCenter;
	private MIXView mixView;
	private String adTag = "";

	public MixInterstitialAdapter(AdsMogoConfigInterface adsMogoConfigInterface, Ration ration) {
		super(adsMogoConfigInterface, ration);

	}


	@Override
	public void handle() {

		// Each early return in this chain leaves without sending any request result.
		adsMogoConfigInterface = adsMogoConfigInterfaceReference.get();
		if(adsMogoConfigInterface == null){
			return;
		}
		WeakReference<Activity> activityReference = adsMogoConfigInterface
				.getActivityReference();
		if(activityReference == null){
			return;
		}
		Activity activity = activityReference.get();
		if(activity == null){
			return ;
		}
		configCenter = adsMogoConfigInterface.getAdsMogoConfigCenter();
		if (configCenter == null) {
			return;
		}
			
			switch(configCenter.getAdType()){
			case 128:
				//try to start the inner timer
				try {
					startFullTimer();
					// The ration key must be a JSON object holding both "adUnitId" and "place"; if
					// either is absent, getString throws and the catch below reports a failed
					// request.
					JSONObject jsonObject = new JSONObject(getRation().key);
					String adUnitId = jsonObject.getString("adUnitId");
					// Stored in a field because showInterstitialAd must check readiness and show
					// using the same placement tag that was preloaded.
					adTag = jsonObject.getString("place");
					mixView = MIXView.initWithID(adUnitId, activity);
					// The outcome of the preload arrives only through these callbacks. Success
					// maps to a successful request, and no-ad, load failure and show failure all
					// map to a failed request.
					mixView.setListener(new MIXViewListener() {
						
						@Override
						public void mixViewPreloadSucceed(String tag) {
							L.d_developer("AdsMOGO SDK", "Mix mixViewPreloadSucceed");	
							sendInterstitialRequestResult(true);
						}
						
						@Override
						public void mixViewNoAdWillPresent(String tag) {
							L.e("AdsMOGO SDK", "Mix mixViewNoAdWillPresent "+tag);	
							sendInterstitialRequestResult(false);
						}
						
						@Override
						public void mixViewDidShowAd(String tag) {
							L.i("AdsMOGO SDK", "Mix mixViewDidShowAd");	
							sendInterstitialShowSucceed();
						}
						
						@Override
						public void mixViewDidFailtoShowAd(String tag) {
							L.e("AdsMOGO SDK", "Mix mixViewDidFailtoLoadAd");	
							sendInterstitialRequestResult(false);
						}
						
						@Override
						public void mixViewDidFailtoLoadAd(String tag) {
							L.e("AdsMOGO SDK", "Mix mixViewDidFailtoLoadAd");	
							sendInterstitialRequestResult(false);
						}
						
						@Override
						public void mixViewDidClosed(String tag) {
							L.i("AdsMOGO SDK", "Mix mixViewDidClosed");	
							sendInterstitialCloseed(false);
						}
						
						@Override
						public void mixViewDidClickedAd(String tag) {
							L.i("AdsMOGO SDK", "Mix mixViewDidClickedAd");	
							sendInterstitialClickCount();
						}
					});
					mixView.preloadAd(adTag);
				} catch (Exception e) {
					sendInterstitialRequestResult(false);
					L.e("AdsMOGO SDK", "MIX err:"+e);	
				}
				break;
			default:
				// Any ad type other than 128 fails at once, without touching the SDK.
				L.e("AdsMOGO SDK", "nonsupport type");	
				sendInterstitialRequestResult(false);
				break;
			}
	}

	@Override
	public void finish() {
		L.d("AdsMOGO SDK", "Mix finish");	
	}

	@Override
	public Ration click() {
		// No follow-up ration is offered on click.
		return null;
	}
	
	@Override
	public void requestTimeOut() {
		L.e("AdsMOGO SDK", "MIX time out");
		sendInterstitialRequestResult(false);
	}
	
	/**
	 * full screen ad 
	 */
	@Override
	public void showInterstitialAd() {
		WeakReference<Activity> activityReference = adsMogoConfigInterface
				.getActivityReference();
		if(activityReference == null){
			return;
		}
		Activity activity = activityReference.get();
		if(activity == null||activity.isFinishing()){
			return ;
		}
		super.showInterstitialAd();
		// If handle never created the view, or the tag is not ready yet, the show attempt is
		// reported as a failed request instead.
		if(mixView != null && mixView.adIsReady(adTag)){
			mixView.showAd(activity, adTag);	
		}else 
			sendInterstitialRequestResult(false);
	}
	

}
