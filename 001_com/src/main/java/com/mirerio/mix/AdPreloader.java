package com.mirerio.mix;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Fetches the ad header for one placement ahead of display and, when needed, its body. Only the
 * header fields are kept here; the body lives in AdCache.
 */
final class AdPreloader{
	
	private boolean loading = false;
	
	private boolean ready = false;
	private boolean failed;
	
	private String placement;
	private String adId = null;
	private String actId = null;
	private long updateTime;
	private String doubleCheck;
	private String mobileCheck;
	private String downUrl;
	private String failUrl;
	private String impInfoUrl;
	

	
	protected AdPreloader(String placement){
		this.placement = placement;
	}
	
	protected final boolean isReady(){
		return ready;
	}
	
	/**
	 * Runs synchronously on the caller's thread. The do/while(false) only lets the loading guard
	 * break out. loading is cleared at the end, so a second call during a run returns without
	 * doing anything.
	 */
	protected final void preload(){
		do {
			if(loading){
				break;
			}
			failed = false;
			loading = true;
			
			// 0 means the body is already cached and the body request is skipped; 1 means the body
			// must be fetched.
			int headerStatus = -1; //-1 : null; 0:has cache1:no cache
			
			AdResponse preloadAd = new AdResponse(placement);
			String headerUrl = AdUrls.getOpenAdUrl(true, placement, null);
			HttpResponse headerResponse = AdEnvironment.requestUrl(headerUrl, true);
			if (headerResponse == null) {
				Logger.warn("Couldn't get ad header,due to network problem. @" + placement);
				failed = true;
				headerStatus = 1;
			}else{
				Logger.info("Get ad header successfully. @" + placement);
				int headerRet = preloadAd.parseHeaders(headerResponse);
			
				// This is checked before headerRet, so a header parse that throws before G-PluType
				// is read is reported as no material rather than as a parse failure.
				if(preloadAd.pluType.equals("-1")){
					//en:No material received.
					Logger.warn("No material received. @" + placement);
					failed = true;
					headerStatus = 1;
				}else if(headerRet == -1){
					//en:Ad header parse failed.
					Logger.warn("Ad Header parse failed. @" + placement);
					failed = true;
					headerStatus = 1;
				}else if(headerRet == 1){
					//en:tp has changed.All the cache has been cleared,and the cache for this ad is invalid. 
					adId = preloadAd.adId;
					actId = preloadAd.actId;
					updateTime = preloadAd.updateTime;
					doubleCheck = preloadAd.doubleCheck;
					mobileCheck = preloadAd.mobileCheck;
					downUrl = preloadAd.downUrl;
					failUrl = preloadAd.failUrl;
					impInfoUrl = preloadAd.impInfoUrl;
					failed = false;
					// The wiped cache cannot hold this body, so it is fetched even though the
					// header parsed.
					headerStatus = 1;
				}else{
					adId = preloadAd.adId;
					actId = preloadAd.actId;
					updateTime = preloadAd.updateTime;
					doubleCheck = preloadAd.doubleCheck;
					mobileCheck = preloadAd.mobileCheck;
					downUrl = preloadAd.downUrl;
					failUrl = preloadAd.failUrl;
					impInfoUrl = preloadAd.impInfoUrl;
					if(AdCache.isCached(preloadAd)){
						headerStatus = 0;
					}else{
						headerStatus = 1;
					}
				}
			}
			
			if(!failed && headerStatus != 0){
				String bodyUrl = AdUrls.getOpenAdUrl(false, placement, preloadAd);
				HttpResponse bodyResponse = AdEnvironment.requestUrl(bodyUrl, true);
				if (bodyResponse == null) {
					Logger.warn("Couldn't get ad body, due to network problem. @" + placement);
					failed = true;
				}else{
					Logger.info("Get ad body successfully. @" + placement);
					boolean bodyRet = preloadAd.parseBody(bodyResponse, preloadAd);
					if (preloadAd.content == null || !bodyRet) {
						Logger.error("An error occured while parsing body response. @" + placement);
						failed = true;
					}else if (!AdCache.storeAdBody(preloadAd)) {
						failed = true;
					}else{
						failed = false;
					}
				}
			}
			
			// ready becomes true only when the body is cached, either found or just stored. On
			// failure, fields from an earlier run stay, but getAd ignores them while ready is
			// false.
			if(!failed){
				ready = true;
				if(MIXView.getListener() != null){
					MIXView.getListener().mixViewPreloadSucceed(placement);
				}
				Logger.info("Preload successful." + "adId:" + preloadAd.adId + " @" + preloadAd.placement);
			}else{
				ready = false;
				// The failure callback also requires MIXView.instance; the success callback does
				// not.
				if(MIXView.instance != null && MIXView.getListener() != null){
					MIXView.getListener().mixViewDidFailtoLoadAd(placement);
				}
			}
			loading = false;
		}while(false);
	}
	
	/**
	 * Direct request without the preload. It reads the header fields but not G-ActID or
	 * G-UpdateTime. Returns null on network failure (reported as "3"), on no material (reported as
	 * "1"), or when the content cannot be read.
	 */
	private AdResponse requestAd() {
		String url = AdUrls.getAdUrl(placement);
		HttpResponse response = AdEnvironment.requestUrl(url, true);
		AdResponse ad = new AdResponse(placement);
		if (response == null) {
			Logger.error("Couldn't get ad..Maybe the connection is unavailable. @" + placement);
			reportNoAd(ad, placement, "3");
			return null;
		}

		// A missing G-PluType header counts as "-1", which means no material.
		String pluTypeStr = "-1";
		Header pluTypeHeader = response.getFirstHeader("G-PluType");
		if(pluTypeHeader != null){
			pluTypeStr = pluTypeHeader.getValue().trim();
		}
		if(!pluTypeStr.equals("-1")){
			Header idHeader = response.getFirstHeader("G-ObjID");
			if (idHeader != null) {
				ad.adId = idHeader.getValue().trim();
			}

			Header failUrlHeader = response.getFirstHeader("G-FailUrl");
			if (failUrlHeader != null) {
				ad.failUrl = failUrlHeader.getValue().trim();
			}

			Header impInfoUrlHeader = response.getFirstHeader("G-ImpInfoUrl");
			if (impInfoUrlHeader != null) {
				ad.impInfoUrl = impInfoUrlHeader.getValue().trim();
			}

			Header errorNumHeader = response.getFirstHeader("G-ErrorNum");
			if (errorNumHeader != null) {
				ad.errorNum = errorNumHeader.getValue().trim();
			}

			Header doubleCheckHeader = response.getFirstHeader("G-DoubleCheck");
			if (doubleCheckHeader != null) {
				ad.doubleCheck = doubleCheckHeader.getValue().trim();
			}

			Header downUrlHeader = response.getFirstHeader("G-DownUrl");
			if (downUrlHeader != null) {
				ad.downUrl = downUrlHeader.getValue().trim();
			}

			Header mobileCheckHeader = response.getFirstHeader("G-MobileCheck");
			if (mobileCheckHeader != null) {
				ad.mobileCheck = mobileCheckHeader.getValue().trim();
			}

			HttpEntity entity = response.getEntity();
			try {
				ad.content = EntityUtils.toString(entity, HTTP.UTF_8);
			} catch (Exception e) {
				Logger.warn("Get ad content error while requesting ad. @" + placement + e.toString());
				return null;
			}

			if (ad.content == null) {
				return null;
			} else {
				return ad;
			}
		}else{
			Header errorNumHeader = response.getFirstHeader("G-ErrorNum");
			if (errorNumHeader != null) {
				ad.errorNum = errorNumHeader.getValue().trim();
			}
			//No material received
			reportNoAd(ad, placement, "1");
			return null;
		}
	}

	private void reportNoAd(AdResponse ad, String placement, String errorNum) {
		String failStatsUrl = AdUrls.getFailStatsUrl(placement, ad, errorNum);
		// The report goes out on a separate thread so the caller does not wait for it.
		new ReportThread(this, failStatsUrl).start();
		if (MIXView.getListener() != null) {
			MIXView.getListener().mixViewNoAdWillPresent(placement);
		}
		Logger.warn("No material received (request directly). @" + placement);
	}
	
	/**
	 * The preloaded ad is used only when ready is set, both ids are present, and the cached body
	 * and all its image files still exist. Otherwise this falls back to requestAd, which may
	 * return null.
	 */
	protected final AdResponse getAd(){
		if(!ready || adId == null || actId == null){
			Logger.info("Pre-load " + " process doesn't finish.So request directly.");
			return requestAd();
		}
		
		AdResponse preloadedAd = new AdResponse(placement);
		preloadedAd.adId = adId;
		preloadedAd.actId = actId;
		preloadedAd.updateTime = updateTime;
		preloadedAd.doubleCheck = doubleCheck;
		preloadedAd.mobileCheck = mobileCheck;
		preloadedAd.downUrl = downUrl;
		preloadedAd.failUrl = failUrl;
		preloadedAd.impInfoUrl = impInfoUrl;
		
		String content = AdCache.readAdBody(preloadedAd);
		if (content == null) {
			Logger.warn("Cache folder has been changed. adId:" + preloadedAd.adId + "@" + preloadedAd.placement);
		} else {
			// check imgs.
			if (!AdCache.hasAllFiles(preloadedAd)) {
				Logger.warn("Cache img files has been changed. adId:" + preloadedAd.adId + "@" + preloadedAd.placement);
				content = null;
			}
		}
		
		preloadedAd.content = content;
		if(preloadedAd.content == null){
			return requestAd();
		}
		
		Logger.info("A preloaded ad will be showed .ID : " + preloadedAd.adId);
		return preloadedAd;
	}
	
	/**
	 * Only adId, actId and updateTime are filled in before the cache lookup; the body itself is
	 * not read.
	 */
	protected final boolean isPreloadedValid(){
		if(!ready || adId == null || actId == null){
			return false;
		}
		
		AdResponse preloadedAd = new AdResponse(placement);
		preloadedAd.adId = adId;
		preloadedAd.actId = actId;
		preloadedAd.updateTime = updateTime;
		return AdCache.isCached(preloadedAd);
	}
}
