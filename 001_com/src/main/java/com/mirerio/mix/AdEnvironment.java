package com.mirerio.mix;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds static device, package and network facts, plus one preloader per placement keyed by
 * placement name. init must run before any static getter, because they read the stored context.
 */
class AdEnvironment {

	private static Context context;
	/**
	 * Bit 1 is set when ACCESS_NETWORK_STATE is not granted and bit 2 when READ_PHONE_STATE is not
	 * granted. Bits are only ever added, never cleared.
	 */
	private static int permissionFlags = 0x00;
	private HashMap preloaders = new HashMap();
	
	protected AdEnvironment(){
	}
	
	/**
	 * A placement gets one AdPreloader on first use, which is then reused. preload runs on the
	 * calling thread and returns at once if that preloader is already loading.
	 */
	protected final void startPreload(String placement){
		if(!preloaders.containsKey(placement)){
			preloaders.put(placement, new AdPreloader(placement));
		}
		((AdPreloader)preloaders.get(placement)).preload();
	}
	
	/**
	 * The entry is created first so the get after the loop never returns null. The loop polls
	 * every 10 ms for at most 200 rounds, about 2 seconds, then hands over to getAd, which
	 * requests directly when the preload is not ready.
	 */
	protected final AdResponse waitForAd(String placement){
		if(!preloaders.containsKey(placement)){
			preloaders.put(placement, new AdPreloader(placement));
		}
		
		int i = 0;
		while((!preloaders.containsKey(placement) || !((AdPreloader)preloaders.get(placement)).isReady()) && i < 200){
			try {
				Thread.sleep(10);
				i++;
			}catch(Exception e){}
		}
		return ((AdPreloader)preloaders.get(placement)).getAd();
	}
	
	/**
	 * Never creates a preloader, so an unknown placement simply gives false.
	 */
	protected final boolean isAdReady(String placement){
		if(preloaders.containsKey(placement)){
			return ((AdPreloader)preloaders.get(placement)).isPreloadedValid();
		}else{
			return false;
		}
	}
	
	//package
	private static String packageName;
	private static String versionName;
	
	//phone
	private static int screenWidth;
	private static int screenHeight;
	private static float density;
	private static String language;

	/**
	 * Missing permissions are only logged and recorded in permissionFlags. The getters then return
	 * early instead of calling the platform.
	 */
	protected static void init(Context context) {
		AdEnvironment.context = context;
		packageName = context.getPackageName();
		PackageManager pm = context.getPackageManager();
		if (pm.checkPermission("android.permission.ACCESS_NETWORK_STATE",
				packageName) != PackageManager.PERMISSION_GRANTED) {
			permissionFlags |= 1;
			Logger.error("You need grant the permission : ACCESS_NETWORK_STATE.");
		}

		if (pm.checkPermission("android.permission.READ_PHONE_STATE",
				packageName) != PackageManager.PERMISSION_GRANTED) {
			permissionFlags |= 2;
			Logger.error("You need grant the permission : READ_PHONE_STATE.");
		}

		// Get package info
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(
					packageName, 0);
		} catch (Exception e) {
			Logger.error("Initialize package info for MIXApplicationInfo instance error: package name not found");
		}

		versionName = packageInfo.versionName;

		int versionCode = packageInfo.versionCode;

		// Get DisplayMetrics
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(dm);

		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		density = dm.density;

		language = context.getResources().getConfiguration().locale
				.getLanguage();
	}

	protected static String getPackageName() {
		return packageName;
	}

	protected static String getVersionName() {
		return versionName;
	}

	/**
	 * Appends "&aN=" for each process that has at least one non-system package, and "&pN=" for the
	 * label of each such package. The two counters are separate and both start at 1.
	 */
	protected static void appendRunningProcesses(StringBuilder appStr, StringBuilder packageStr) {
		try {
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List appProcessInfoList = activityManager
					.getRunningAppProcesses();
			if (appProcessInfoList != null) {
				Logger.info("Get running processes successfully.");
				String processName = "";
				int index = 1;
				int index2 = 1;
				boolean isSystem = false;
				for (ActivityManager.RunningAppProcessInfo appProcessInfo : (List<ActivityManager.RunningAppProcessInfo>) appProcessInfoList) {
					try {
						processName = appProcessInfo.processName;
						isSystem = true;
						// isSystem stays true only if every package of the process carries
						// FLAG_SYSTEM.
						for (String packageName : appProcessInfo.pkgList) {
							PackageInfo packageInfo = context
									.getPackageManager().getPackageInfo(
											packageName, 0);
							if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
								// URLEncoder turns spaces into '+' and a literal '+' into %2B, so
								// the replacement only rewrites spaces: "My App" gives "My%20App".
								packageStr
										.append("&p")
										.append(index2)
										.append("=")
										.append(URLEncoder.encode(
												packageInfo.applicationInfo
														.loadLabel(
																context.getPackageManager())
														.toString()).replaceAll("\\+",
												"%20"));
								index2++;
								isSystem = false;
							}
						}
						if (!isSystem) {
							appStr.append("&a")
									.append(index++)
									.append("=")
									.append(URLEncoder.encode(processName).replaceAll("\\+", "%20"));
						}
					} catch (Exception eItem) {
						// The failing process is skipped and the loop goes on; fragments already
						// appended for it stay in the builders.
						Logger.warn("An error occured while analyzing the process:" + processName);
					}
				}
			}
		} catch (Exception e) {
			Logger.error("An error occured while getting running process." + e);
		}
	}

	/**
	 * Each element is one "&pN=label" fragment for a non-system app, numbered from 1. Returns an
	 * empty list when there are none, and null if anything throws.
	 */
	protected static List getInstalledApps() {
		try {
			List installedAppsList = new ArrayList();
			List list = context.getPackageManager()
					.getInstalledApplications(0);
			StringBuilder sb = new StringBuilder();
			int index = 1;
			for (ApplicationInfo app : (List<ApplicationInfo>) list) {
				if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
					// not system applications
					sb.append("&p")
							.append(index)
							.append("=")
							.append(URLEncoder.encode(app.loadLabel(
									context.getPackageManager()).toString()).replaceAll("\\+",
									"%20"));
					installedAppsList.add(sb.toString());
					// The builder is reused, so it must be emptied after each fragment is copied
					// out.
					sb.delete(0, sb.length());
					index++;
				}
			}
			return installedAppsList;
		} catch (Exception e) {
			Logger.error("An error occured while getting applications." + e);
			return null;
		}
	}

	protected static int getScreenWidth() {
		return screenWidth;
	}

	protected static int getScreenHeight() {
		return screenHeight;
	}

	/**
	 * Pixels divided by density, truncated. For example, 1080 px at density 3.0 gives 360, and 720
	 * px at 1.5 gives 480.
	 */
	protected static int getScaledWidth() {
		return (int) (screenWidth / density);
	}

	protected static int getScaledHeight() {
		return (int) (screenHeight / density);
	}

	protected static String getLanguage() {
		return language;
	}

	/**
	 * Only the active network counts. Returns false when bit 1 is set, when there is no active
	 * network, or on any exception.
	 */
	protected static boolean isWifiConnected() {
		try{
			if((permissionFlags & 1) == 1){
				// State permission don't granted. 
			   return false;
			}
			
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetinfo = cm.getActiveNetworkInfo();
			if (activeNetinfo == null) {
				return false;
			} else {
				if (activeNetinfo.getState() == State.CONNECTED
						&& activeNetinfo.getType() == ConnectivityManager.TYPE_WIFI) {
					return true;
				} else {
					return false;
				}
			}
		}catch(Exception e){
			Logger.error("An error occured while checking wifi status. " + e);
			return false;
		}
	}
	
	protected static boolean isMobileConnected(){
		try{
			if((permissionFlags & 1) == 1){
				// State permission don't granted. 
			   return false;
			}
			
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetinfo = cm.getActiveNetworkInfo();
			if (activeNetinfo == null) {
				return false;
			} else {
				if (activeNetinfo.getState() == State.CONNECTED
						&& activeNetinfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					return true;
				} else {
					return false;
				}
			}
		}catch(Exception e){
			Logger.error("An error occured while checking wifi status. " + e);
			return false;
		}
	}
	
	/**
	 * Unlike the two checks above, this one has no catch, so platform exceptions reach the caller.
	 * It tests isAvailable, not the connected state.
	 */
	protected static boolean isNetworkAvailable(){
		if((permissionFlags & 1) == 1){
			// State permission don't granted. 
		   return false;
		}
		
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetinfo = cm.getActiveNetworkInfo();
		if((activeNetinfo != null) && activeNetinfo.isAvailable()){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Returns the text "NULL" when READ_PHONE_STATE is missing. The "" + prefix turns a null id
	 * into the text "null", so hashCode never throws.
	 */
	protected static String getDeviceUuid() {
		if((permissionFlags & 2) == 2){
			return "NULL";
		}
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String telePhoneNumber = "" + telephonyManager.getDeviceId();
		String simCardNumber = "" + telephonyManager.getSimSerialNumber();
		String androidId = ""
				+ Secure.getString(context.getContentResolver(),
						Secure.ANDROID_ID);
		// The most significant half comes from the Android ID hash, the least significant from the
		// device id and SIM serial hashes.
		UUID deviceUuid = new UUID(androidId.hashCode(),
				((long) telePhoneNumber.hashCode() << 32)
						| simCardNumber.hashCode());
		return deviceUuid.toString();
	}

	/**
	 * "NULL" means the permission is missing; "" means the platform had no value.
	 */
	protected static String getDeviceId() {
		if((permissionFlags & 2) == 2){
			return "NULL";
		}
		
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String id = telephonyManager.getDeviceId();
		if (id == null) {
			id = "";
		}
		return id;
	}

	protected static String getSimSerialNumber() {
		if((permissionFlags & 2) == 2){
			return "NULL";
		}
		
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String id = telephonyManager.getSimSerialNumber();
		if (id == null) {
			id = "";
		}
		return id;
	}

	/**
	 * Gated on the READ_PHONE_STATE bit, like the telephony getters.
	 */
	protected static String getAndroidId() {
		if((permissionFlags & 2) == 2){
			return "NULL";
		}
		String id = Secure.getString(context.getContentResolver(),
						Secure.ANDROID_ID);
		if (id == null) {
			id = "";
		}
		return id;
	}

	protected static boolean isSdCardMounted() {
		// En:Return if sd card is mounted. Cn:返回SD卡状态
		String status = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equalsIgnoreCase(status);
	}

	/**
	 * Only these two paths are checked.
	 */
	protected static boolean isRooted() {
		// En:Return if an su binary is in the system's bin folders.
		return new File("/system/bin/su").exists()
				|| new File("/system/xbin/su").exists();
	}

	protected static String getSdCardMountedFlag() {
		// En:Get whether the SD card is mounted. Cn:返回取得sd卡状态的标志
		if (isSdCardMounted()) {
			return "1";
		} else {
			return "0";
		}
	}

	/**
	 * Returns "NULL" without READ_PHONE_STATE. Returns "" with no WifiManager or with Wi-Fi off
	 * and no address, and null when Wi-Fi is on but no address is reported.
	 */
	protected static String getMacAddress() {
		if((permissionFlags & 2) == 2){
			return "NULL";
		}
		
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			return "";
		}
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String mac = wifiInfo.getMacAddress();
		if (mac != null) {
			return mac;
		} else {
			if (wifiManager.isWifiEnabled()) {
				return mac;
			} else {
				mac = "";
			}
		}
		return mac;
	}

	protected static HttpResponse requestUrl(String url,boolean getResponse) {
		return sendRequest(url, true);
	}
	
	protected static void requestWithoutResponse(String url){
		sendRequest(url, false);
	}

	/**
	 * Creates a new client per call with 30 s connect and read timeouts. The response is returned
	 * only for status 200 when getResponse is true; every other outcome, including any exception,
	 * gives null.
	 */
	private static HttpResponse sendRequest(String url, boolean getResponse) {
		HttpResponse response = null;
		final HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000); // 设置连接超时
		HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000); // 设置请求超时

		final HttpClient client = new DefaultHttpClient(httpParams);
		client.getConnectionManager();
		HttpGet request = new HttpGet(url);
		try {
			if(getResponse){
				response = client.execute(request);
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					return response;
				} else {
					Logger.warn("Can't connect to ExampleAds server.");
					return null;
				}
			}else{
				response = client.execute(request);
				return null;
			}
		} catch (Exception e) {
			Logger.warn("An error occured while sending request. ");
			return null;
		}
	}

	/**
	 * Never returns null: a missing key, a JSON null or unparseable input all give "". Non-string
	 * values come back as their JSON text, which is how parseBody reads the nested "imgs" and
	 * "static" objects.
	 */
	protected static String getJsonString(String jsonStr, String key) {
		try {
			JSONObject json = new JSONObject(jsonStr);
			if (json.isNull(key)) {
				return "";
			} else {
				return json.getString(key);
			}
		} catch (JSONException e) {
			Logger.warn("Json parse error, Json content:", jsonStr,
					e.toString());
			return "";
		}
	}

	/**
	 * Null or empty input gives null rather than an empty map, and malformed JSON throws. Every
	 * value is stored as its string form.
	 */
	protected static HashMap parseJsonToMap(String jsonStr) throws JSONException {
		if ("".equals(jsonStr) || jsonStr == null) {
			return null;
		}

		JSONObject jsonObject = new JSONObject(jsonStr);
		Iterator iterator = jsonObject.keys();
		HashMap map = new HashMap();

		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			String value = jsonObject.getString(key);
			map.put(key, value);
		}
		return map;
	}
}
