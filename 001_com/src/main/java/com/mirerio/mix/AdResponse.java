package com.mirerio.mix;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one ad's header fields and body. A header missing from a response leaves its field at the
 * previous value, except pluType, which resets to "-1".
 */
final class AdResponse {

	protected String adId = null;
	
	protected long updateTime = 0;
	protected String failUrl = "";
	protected String impInfoUrl = null;
	
	protected String actId = null;
	protected String content = null;
	protected String errorNum = null;
	
	protected String doubleCheck = null;
	protected String mobileCheck = null;
	protected String downUrl = null;
	protected String pluType = "-1";
	
	protected String placement = null;
	protected AdResponse(String placement){
		this.placement = placement;
	}
	
	/**
	 * Returns 0 on success and -1 on any exception, such as an unparseable date or a non-numeric
	 * G-Tp-Var. Returns 1 when G-Tp-Var exceeds the stored version, after the cache directory is
	 * deleted and the new version stored.
	 */
	protected final int parseHeaders(HttpResponse response){
		try {
			Header idHeader = response.getFirstHeader("G-ObjID");
			if (idHeader != null) {
				adId = idHeader.getValue().trim();
			}
			
			Header timeHeader = response.getFirstHeader("G-UpdateTime");
			if (timeHeader != null) {
				String updateTimeStr = timeHeader.getValue().trim();
				// Parsed in the device's default time zone into milliseconds since the epoch.
				updateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(updateTimeStr).getTime();
			}
			
			Header failUrlHeader = response.getFirstHeader("G-FailUrl");
			if (failUrlHeader != null) {
				failUrl = failUrlHeader.getValue().trim();
			}
			
			Header impInfoUrlHeader = response.getFirstHeader("G-ImpInfoUrl");
            if (impInfoUrlHeader != null) {
                    impInfoUrl = impInfoUrlHeader.getValue().trim();
            }
			
			Header actIDHeader = response.getFirstHeader("G-ActID");
			if (actIDHeader != null) {
				actId = actIDHeader.getValue().trim();
			}
			
			Header doubleCheckHeader = response.getFirstHeader("G-DoubleCheck");
			if (doubleCheckHeader != null) {
				doubleCheck = doubleCheckHeader.getValue().trim();
			}
			
			Header downUrlHeader = response.getFirstHeader("G-DownUrl");
            if (downUrlHeader != null) {
            		downUrl = downUrlHeader.getValue().trim();
            }
			
			Header mobileCheckHeader = response.getFirstHeader("G-MobileCheck");
			if (mobileCheckHeader != null) {
				mobileCheck = mobileCheckHeader.getValue().trim();
			}

			Header pluTypeHeader = response.getFirstHeader("G-PluType");
			if(pluTypeHeader != null){
				pluType = pluTypeHeader.getValue().trim();
			}else{
				pluType = "-1";
			}
			
			Header pluStyleHeader = response.getFirstHeader("G-PluStyle");
			if (pluStyleHeader != null) {
				AdEnvironment.getJsonString(pluStyleHeader.getValue().trim(), "width");
				AdEnvironment.getJsonString(pluStyleHeader.getValue().trim(), "height");
			}

			Header tpVarHeader = response.getFirstHeader("G-Tp-Var");
			if (tpVarHeader != null) {
				int tpVarNew = Integer.valueOf(tpVarHeader.getValue().trim());
				// The stored version is -1 before any has been saved. An equal or lower version
				// leaves both the cache and the version unchanged.
				if (AdCache.getTpVersion() == -1) {
					//First time
					AdCache.setTpVersion(tpVarNew);
				} else if (AdCache.getTpVersion() < tpVarNew) {
					//tp has changed. need to empty the cache folder.
					File rootFile = new File(AdCache.getCacheDir());
					AdCache.deleteRecursive(rootFile);

					AdCache.setTpVersion(tpVarNew);
					return 1;
				}
			}
			Logger.info("Parse header response successfully.");
			return 0;
		}catch(Exception e){
			Logger.warn("An error occured while parsing header response.",
					e.toString());
			return -1;
		}
	}
	
	/**
	 * The body is JSON with "html", "imgs" and "static" keys. A missing "imgs" or "static" gives a
	 * null map and no replacements, and a missing "html" gives empty content. Content is set on
	 * this object, while images are stored under adResponse.
	 */
	protected final boolean parseBody(HttpResponse response, AdResponse adResponse){
		try {
			HttpEntity entity = response.getEntity();
			String jsonStr = EntityUtils.toString(entity, HTTP.UTF_8);

			if (jsonStr == null || jsonStr.equals("")) {
				return false;
			}

			String html = AdEnvironment.getJsonString(jsonStr, "html");
			String imgsJson = AdEnvironment.getJsonString(jsonStr, "imgs");
			String staticJson = AdEnvironment.getJsonString(jsonStr, "static");

			StringBuilder sb = new StringBuilder(html);
			HashMap imgsHashMap = AdEnvironment.parseJsonToMap(imgsJson);
			HashMap staticHashMap = AdEnvironment.parseJsonToMap(staticJson);
			JSONObject localUrlJsonObj = new JSONObject();

			// Static placeholders are replaced before image ones.
			sb = replacePlaceholders(staticHashMap, staticJson, sb, localUrlJsonObj);
			sb = replacePlaceholders(imgsHashMap, imgsJson, sb, localUrlJsonObj);

			AdCache.storeAdImg(adResponse, localUrlJsonObj);

			this.content = sb.toString();
			return true;
		} catch (Exception e) {
			Logger.warn("An error occured while parsing body response.",
					e.toString());
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Every key's resource is downloaded even when its placeholder is absent. Only the first
	 * occurrence is replaced: for key "logo", the first "[[[logo]]]" becomes the downloaded local
	 * path or the remote url. Only keys whose placeholder was found are recorded as fileName to
	 * url.
	 */
	private static StringBuilder replacePlaceholders(HashMap imgsHashMap, String imgsJson,
			StringBuilder sb, JSONObject localUrlJsonObj) {
		if (imgsHashMap == null) {
			return sb;
		}
		int size;
		String url;
		String fileName;
		String localPath;
		String key;
		int index;
		size = imgsHashMap.size();
		final String keys[] = (String[]) imgsHashMap.keySet().toArray(new String[0]);
		for (int i = 0; i < size; i++) {
			url = AdEnvironment.getJsonString(imgsJson, keys[i]);
			fileName = AdCache.getFileName(url);
			localPath = AdCache.downloadResource(url, fileName);
			key = "[[[" + keys[i] + "]]]";
			index = sb.indexOf(key);
			if (index != -1) {
				try {
					localUrlJsonObj.put(fileName, url);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (localPath != "") {
					sb.replace(index, index + key.length(), localPath);
				} else {
					sb.replace(index, index + key.length(), url);
				}
			}
		}
		return sb;
	}
}
