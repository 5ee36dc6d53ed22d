package com.mirerio.mix;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

final class AdUrls {

	protected static String getOpenAdUrl(boolean header, String placement, AdResponse ad) {
		StringBuilder url = new StringBuilder(AdConfig.getBaseUrl());
		if (header) {
			url.append("open?type=header&").append(getCommonParams(placement))
					.append("&new=").append(AdCache.consumeActivityFlag());
			if (AdCache.shouldReportProcess()) {
				StringBuilder appStr = new StringBuilder();
				StringBuilder packageStr = new StringBuilder();
				AdEnvironment.appendRunningProcesses(appStr, packageStr);
				url.append(appStr).append(packageStr);
			}
		} else {
			url.append("open?type=body&").append(getCommonParams(placement))
					.append("&adId=").append(encode(ad.adId))
					.append("&actId=").append(encode(ad.actId));
		}
		return url.toString();
	}

	protected static String getAdUrl(String placement) {
		return AdConfig.getBaseUrl() + "ad?" + getCommonParams(placement);
	}

	// type 1: no ad; 2: the ad couldn't be loaded; 3: no connection
	protected static String getFailStatsUrl(String placement, AdResponse ad, String type) {
		return AdConfig.getBaseUrl() + "fail?" + getCommonParams(placement)
				+ "&type=" + type + "&G-ErrorNum=" + encode(ad.errorNum);
	}

	private static String getCommonParams(String placement) {
		return "key=" + encode(MIXView.key) + "&placement=" + encode(placement)
				+ "&test=" + (MIXView.testMode ? "1" : "0")
				+ "&pkg=" + encode(AdEnvironment.getPackageName())
				+ "&ver=" + encode(AdEnvironment.getVersionName())
				+ "&width=" + AdEnvironment.getScaledWidth()
				+ "&height=" + AdEnvironment.getScaledHeight()
				+ "&os_lang=" + encode(AdEnvironment.getLanguage())
				+ "&os_ver=" + encode(Build.VERSION.RELEASE)
				+ "&uuid=" + encode(AdEnvironment.getDeviceUuid())
				+ "&sd=" + AdEnvironment.getSdCardMountedFlag();
	}

	private static String encode(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8").replaceAll("\\+", "%20");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
}
