/*
 * Connects the MIX SDK's interstitial ads to the adapter framework. initAdapter creates a MIXView,
 * preloads the "default" placement and registers itself as the listener. The SDK callbacks pass
 * clicks, closes, failures and successful preloads on to the base class. A Handler built in
 * handle() controls display: message 0, sent 500 ms after handle(), marks the ad as received;
 * message 1, sent 500 ms after showInstl, shows the ad only if it was received. handle() must run
 * before showInstl, which uses the handler field.
 */
package com.galribex.screen.interstitial.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.mirerio.mix.MIXView;
import com.mirerio.mix.MIXViewListener;
import com.galribex.AdapterRegistry;
import com.galribex.adapters.AdViewAdapter;
import com.galribex.manager.AdViewManager;
import com.galribex.util.AdViewUtil;
import com.galribex.util.obj.Ration;

public class MixAdapter extends AdViewAdapter implements MIXViewListener{
	
	private Context activity;
	
	private MIXView mixview;

	private boolean isRecieved=false;
	
	private Handler handler;
	
	private String key;

	private static int networkType() {
		return 15;
	}

	// Registers this adapter only when the MIX SDK is on the classpath
	public static void load(AdapterRegistry registry) {
		try {
			// Class.forName throws rather than returning null when the class is absent, so the
			// catch is the path taken without the SDK.
			if (Class.forName("com.mirerio.mix.MIXViewListener") != null) {
				// For example, the registry key becomes "15_instl".
				registry.register(networkType() + "_instl", MixAdapter.class);
			}
			return;
		} catch (ClassNotFoundException e) {
			return;
		}
	}

	@Override
	public void initAdapter(Context context, AdViewManager adViewManager, Ration ration) {
		super.initAdapter(context, adViewManager, ration);
		
		key = ration.adViewKey;
		
		// The context stored for this key must be an Activity, or this cast throws
		// ClassCastException.
		activity = (Activity) AdViewManager.getAdRationContext(key);
		
		mixview = MIXView.initWithID(ration.key, context);
		// This is the same placement that show() checks and displays.
		mixview.preloadAd("default");
		mixview.setListener(this);
	}
	
	public void handle() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 0) {
					isRecieved = true;
					if(isShow){
						// Clearing both flags stops a later message 1 from showing the ad a second
						// time.
						isRecieved = false;
						isShow = false;
						show();
					}
				}else if(msg.what == 1){
					if(isRecieved){
						isRecieved = false;
						show();
					}
				}
			}
		};
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 0;
				handler.sendMessage(message);
			}
		}, 500L);
	}
	
	public void clean() {
	}

	@Override
	public void mixViewDidClickedAd(String placement) {
		Log.i("GHMIX", "mixViewDidClickedAd :" + placement);
		AdViewUtil.logInfo("mixViewDidClickedAd");
		super.onAdClick(activity,key,ration);
	}

	@Override
	public void mixViewDidClosed(String placement) {
		// Preloads the closed placement again so the next show can find an ad ready.
		mixview.preloadAd(placement);
		Log.i("GHMIX", "mixViewDidClosed :" + placement);
		super.onAdClosed(activity,key,ration);
	}

	@Override
	public void mixViewDidFailtoShowAd(String placement) {

		AdViewUtil.logInfo("Mix failure, ErrorCode="+placement);
		super.onAdFailed(activity,key,ration);
	}

	@Override
	public void mixViewDidShowAd(String placement) {
		AdViewUtil.logInfo("mixViewDidShowAd "+placement);
	}

	@Override
	public void mixViewDidFailtoLoadAd(String placement) {
		
		AdViewUtil.logInfo("mixViewDidFailtoLoadAd "+placement);
		super.onAdFailed(activity,key,ration);
	}

	@Override
	public void mixViewNoAdWillPresent(String placement) {

		AdViewUtil.logInfo("mixViewNoAdWillPresent "+placement);
	}

	@Override
	public void mixViewPreloadSucceed(String placement) {
		AdViewUtil.logInfo("mixViewPreloadSucceed "+placement);
		super.onAdRecieved(activity,key,ration);
	}

	@Override
	public void showInstl(Context context) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		}, 500L);
		super.showInstl(context);
	}
	
	public void show() {
		if(mixview.adIsReady("default")){
			mixview.showAd((Activity)activity, "default");
			super.onAdDisplyed(activity,key,ration);
			return;
		} else {
			Log.i("MIXDEMO", "Interstitial Ad is not ready");
			// When no ad is ready, this starts a new preload and reports no failure.
			mixview.preloadAd("default");
		}
	}

}
