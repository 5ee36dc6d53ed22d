/*
 * Reports an ad impression on a background thread: it decodes the stored URL, appends screen size,
 * language, OS version and root status as query parameters, and sends the request without reading
 * a reply. It then tells the MIXView listener that the ad was shown, or that showing failed if
 * UTF-8 encoding is unsupported.
 */
package com.mirerio.mix;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

final class ImpressionTask extends Thread
{
	ImpressionTask(String url) {
		this.url = url;
	}
	
	@Override
	public final void run() {
		try {
			StringBuilder sb;
			String uri = URLDecoder.decode(url, "UTF-8");
			if (uri == null) {
				return;
			}
			// Append device details to the impression URL before reporting it
			sb = new StringBuilder();
			sb.append(uri);
			sb.append("&width=").append(AdEnvironment.getScreenWidth());
			sb.append("&height=").append(AdEnvironment.getScreenHeight());
			// URLEncoder turns spaces into plus signs, so they are swapped for %20 to keep them as
			// spaces in the query.
			sb.append("&os_lang=").append(URLEncoder.encode(AdEnvironment.getLanguage(), "UTF-8")
					.replaceAll("\\+", "%20"));
			sb.append("&os_ver=").append(URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8")
					.replaceAll("\\+", "%20"));
			sb.append("&jailbreak=").append(AdEnvironment.isRooted());
			
			AdEnvironment.requestWithoutResponse(sb.toString());
			if(MIXView.getListener() != null){
				MIXView.getListener().mixViewDidShowAd(MIXViewActivity.placement);
			}
			Logger.info("impression successful.");
		} catch (UnsupportedEncodingException ex) {
			if(MIXView.getListener() != null){
				MIXView.getListener().mixViewDidFailtoShowAd(MIXViewActivity.placement);
			}
			return;
		}
		
	}
	
	private final String url;					
}
