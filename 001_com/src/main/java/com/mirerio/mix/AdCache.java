package com.mirerio.mix;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

final class AdCache
{
  /**
   * Set by init and used for the preferences and, when no card is mounted, the internal files
   * directory.
   */
  private static Context context;
  /**
   * Becomes true when ensureCacheDir finds the directory missing and tries to create it; nothing
   * resets it, so init skips the size check for a directory made in this process.
   */
  private static boolean dirCreated = false;
  /**
   * True when the directory already exists or mkdirs succeeded; an unmounted card leaves the
   * previous value unchanged.
   */
  private static boolean dirReady = false;
  /**
   * Null until ensureCacheDir runs with a mounted card; it always ends in "/", so
   * getCacheFileUrl() + fileName forms a valid path.
   */
  private static String cacheDir;
  /**
   * Path segment that separates caches per ad space; empty until init assigns it.
   */
  private static String adSpace = "";
  
  protected static void init(Context context, String key)
  {
    AdCache.context = context;
    adSpace = key;
    PackageManager localPackageManager = context.getPackageManager();
    // Missing permissions are only logged at debug level, which Logger's level of 30 suppresses,
    // and init continues either way.
    if(localPackageManager.checkPermission("android.permission.MOUNT_UNMOUNT_FILESYSTEMS", context.getPackageName()) != PackageManager.PERMISSION_GRANTED)
    {
      Logger.debug("You need to grant the permission : MOUNT_UNMOUNT_FILESYSTEMS.");
    }
    if (localPackageManager.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", context.getPackageName()) != PackageManager.PERMISSION_GRANTED)
    {
      Logger.debug("You need to grant the permission : WRITE_EXTERNAL_STORAGE.");
    }
    // Must follow the adSpace assignment because the path includes it.
    ensureCacheDir();
    try
    {
      if (!dirReady) { return; }
      if (dirCreated) { return; }
      // An existing cache directory is wiped once it reaches 5 MB
      File localFile = new File(cacheDir);
      // 5242880 is 5 * 1024 * 1024 bytes, summed over every file below the directory.
      if (getFolderSize(localFile) < 5242880) { return; }
      // deleteRecursive removes files but not directories, so the tree stays in place for later
      // writes.
      deleteRecursive(localFile);
      return;
    }
    catch (Exception localException) {  }
  }
  
  /**
   * Builds <external storage>/GuoHeMIX/cache/<adSpace>/<tp_ver>/, e.g. adSpace "abc" with no
   * stored version gives ".../GuoHeMIX/cache/abc/-1/"; after setTpVersion changes the version, the
   * next call points all reads and writes at a new directory.
   */
  private static void ensureCacheDir()
  {
    if (isSdCardMounted()) {
      String version = String.valueOf(getTpVersion());
      cacheDir = Environment.getExternalStorageDirectory().getPath() + "/GuoHeMIX/cache/" + adSpace + "/" + version + "/";
      
      File localFile = new File(cacheDir);
      if (!localFile.exists()) {
        dirCreated = true; 
        dirReady = localFile.mkdirs();
        Logger.info("Create MIX cache directory " + localFile.getPath() + " : " + (dirReady ? "success" : "failed"));
      } else {
        dirReady = true;
      }
    }
    else {
      Logger.warn("The device doesn't have SD card.");
    }
  }
  
  protected static String getCacheFileUrl()
  {
    return "file://" + cacheDir;
  }
  
  protected static String getCacheDir()
  {
    return cacheDir;
  }
  
  /**
   * Recursively adds file lengths; directories themselves contribute nothing beyond their
   * contents.
   */
  private static long getFolderSize(File paramFile)
  {
    long l = 0L;
    if (paramFile.isDirectory())
    {
      File[] arrayOfFile = paramFile.listFiles();
      
      for (int i = 0; i < arrayOfFile.length; i++)
        l += getFolderSize(arrayOfFile[i]);
    } else {
      l = paramFile.length();
    }
    return l;
  }
  
  /**
   * Returns "1" once, since the stored default is 1, and writes 0 so every later call returns "0";
   * any error also yields "0".
   */
  protected static String consumeActivityFlag()
  {
	int i = 0;
    try
    {
      SharedPreferences localSharedPreferences = context.getSharedPreferences("mix_user_data", Context.MODE_PRIVATE);
      i = localSharedPreferences.getInt("activity_flag", 1);
      if (i == 0) { return "0"; }
      // commit writes synchronously, so the flag is cleared before "1" is returned.
      localSharedPreferences.edit().putInt("activity_flag", 0).commit();
      return "1";
    }
    catch (Exception localException) {
    	Logger.error("Read activity flag error."); 
    }
    return "0";
  }
  
  protected static int getTpVersion()
  {
    SharedPreferences localSharedPreferences = context.getSharedPreferences("mix_user_data", Context.MODE_PRIVATE);
    // -1 when no version has been stored.
    return localSharedPreferences.getInt("tp_ver", -1);
  }
  
  protected static void setTpVersion(int paramInt)
  {
    SharedPreferences localSharedPreferences = context.getSharedPreferences("mix_user_data", Context.MODE_PRIVATE);
    localSharedPreferences.edit().putInt("tp_ver", paramInt).commit();
  }
  
  /**
   * Returns true at most once per week: with the last stored time T, it returns false while T +
   * 604800000 ms is after now, so a stamp six days old gives false and one eight days old gives
   * true and is replaced by the current time.
   */
  protected static boolean shouldReportProcess()
  {
    try
    {
      SharedPreferences localSharedPreferences = context.getSharedPreferences("mix_user_data", Context.MODE_PRIVATE);
      Date localDate1 = new Date();
      SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
      
      String str = localSharedPreferences.getString("process_track_date", null);
      if (str != null)
      {
        // A stored value that fails to parse throws here, before any write, so the method returns
        // true from the catch and leaves the old value in place.
        Date localDate2 = localSimpleDateFormat.parse(str);
        
        Logger.info("Last process track time is :", str);
        long l = 604800000L; // one week
        if (localDate2.getTime() + l > localDate1.getTime()) { return false; }
        localSharedPreferences.edit().putString("process_track_date", localSimpleDateFormat.format(localDate1)).commit();
        return true; }
      localSharedPreferences.edit().putString("process_track_date", localSimpleDateFormat.format(localDate1)).commit();
      return true;
    }
    catch (Exception localException) {
      Logger.error("Read process track date error."); 
    }
    return true;
  }
  
  /**
   * Requires the ".img" file, a non-empty ".body" file, and every file listed in the ".img" JSON;
   * any exception gives false.
   */
  protected static boolean isCached(AdResponse paramAdResponse)
  {
    if (!isSdCardMounted()) { return false; }
    try
    {
      ensureCacheDir();
      // Names follow "MIX_<adId>_<updateTime>", e.g. adId "42" with updateTime 1000 gives
      // "MIX_42_1000.body".
      File bodyFile = new File(cacheDir, "MIX_" + paramAdResponse.adId + "_" + paramAdResponse.updateTime + ".body");
      
      File imgFile = new File(cacheDir, "MIX_" + paramAdResponse.adId + "_" + paramAdResponse.updateTime + ".img");
      
      if (!imgFile.exists()) { return false; }
      if ((!bodyFile.exists()) || (bodyFile.length() <= 0L)) { return false; }
      return hasAllFiles(paramAdResponse);
    }
    catch (Exception localException) {
    }
    return false;
  }
  
  /**
   * Only the keys of the stored JSON matter; each is treated as a file name relative to cacheDir
   * and the values are ignored.
   */
  protected static boolean hasAllFiles(AdResponse paramAdResponse) {
	String[] arrayOfString;
    String str = readAdImg(paramAdResponse);
    // readAdImg returns the literal "" when the card is unmounted, the file is missing or reading
    // fails, and that case ends in false.
    if (str != "")
    {
      HashMap localHashMap = parseKeyValues(str);
      // Null means the text was not valid JSON or the card is not mounted.
      if (localHashMap == null) { return false; }
      arrayOfString = (String[])localHashMap.keySet().toArray(new String[0]);

      // A JSON object with no keys skips the loop and counts as complete.
      for (int k = 0; k < arrayOfString.length; k++)
      {
        File localFile2 = new File(cacheDir, arrayOfString[k]);

        if (!localFile2.exists()) {
          return false; } 
      }
      return true;
    }
    return false;
  }

  /**
   * Returns the whole ".body" text, or null when the card is unmounted, the file is missing or
   * reading fails; the stream is closed in finally on every path.
   */
  protected static String readAdBody(AdResponse paramAdResponse)
  {
    StringBuilder localStringBuilder;
    if (!isSdCardMounted()) { return null;
    }
    localStringBuilder = null;
    FileInputStream localFileInputStream = null;
    try {
        int k;
        ensureCacheDir();
        File localFile = new File(cacheDir, "MIX_" + paramAdResponse.adId + "_" + paramAdResponse.updateTime + ".body");
        if (localFile.exists()) {
          localFileInputStream = new FileInputStream(localFile);
        	
          // Uses the platform default charset, matching the getBytes call in storeAdBody.
          InputStreamReader localInputStreamReader = new InputStreamReader(localFileInputStream);
          char[] arrayOfChar = new char[4096];
      
          localStringBuilder = new StringBuilder();
          // Reads up to 4096 chars per pass until read returns -1.
          while ((k = localInputStreamReader.read(arrayOfChar)) != -1) {
            localStringBuilder.append(arrayOfChar, 0, k);
          }
          
          Logger.info("Get stored Ad successfully, the ID is:" + paramAdResponse.adId + " @" + paramAdResponse.placement);
          
          return localStringBuilder.toString();
        } else{
        	return null;
        }
    }catch (Exception localException) {
    	Logger.warn("An error occured while get the stored ad information with stored ad." + localException.toString());
    	return null;
    } finally{
        try
        {
          if (localFileInputStream != null) {
        	  localFileInputStream.close();
          }
        }catch (Exception localException3) {
	      Logger.warn("Close file stream error." + localException3.toString());
	    }
    }
  }

  /**
   * Same read as readAdBody for the ".img" file, but failures give "" instead of null, which
   * hasAllFiles tests for.
   */
  private static String readAdImg(AdResponse paramAdResponse){
    if (!isSdCardMounted()) return "";
	    FileInputStream localFileInputStream = null;
    try {
        ensureCacheDir();
        File localFile = new File(cacheDir, "MIX_" + paramAdResponse.adId + "_" + paramAdResponse.updateTime + ".img");
        if (localFile.exists()) {
          int k;
          localFileInputStream = new FileInputStream(localFile);
          InputStreamReader localInputStreamReader = new InputStreamReader(localFileInputStream);
          char[] arrayOfChar = new char[4096];
          
          StringBuilder localStringBuilder = new StringBuilder();
          while ((k = localInputStreamReader.read(arrayOfChar)) != -1) {
            localStringBuilder.append(arrayOfChar, 0, k);
          }

          return localStringBuilder.toString();
        }
        return "";
    }catch (Exception localException) {
    	Logger.warn("An error occured while get the stored ad information with stored imgFile ." + localException.toString());
    	return "";
    }finally{
	    try {
	      if (localFileInputStream != null) {
	    	  localFileInputStream.close();
	      }
	    }catch (Exception localException3) {
	      Logger.warn("Close file stream error." + localException3.toString());
	    }
    }
  }

  /**
   * Returns the text after the last "/", e.g. "a/b/c.png" gives "c.png"; with no "/" lastIndexOf
   * is -1 and the whole string is returned.
   */
  protected static String getFileName(String url){
    return url.substring(url.lastIndexOf("/") + 1);
  }

  /**
   * Returns getCacheFileUrl() + fileName when the file is already cached or downloads with status
   * 200, and "" for an unmounted card, a name outside the cache directory, another status or any
   * exception.
   */
  protected static String downloadResource(String url, String fileName){
    if (!isSdCardMounted()) return "";
    
    FileOutputStream localFileOutputStream = null;
    HttpURLConnection localHttpURLConnection = null;
    
    try{
        ensureCacheDir();
        File localFile = new File(cacheDir, fileName);
        // The name is resolved canonically, so one such as "../x" that lands outside cacheDir is
        // refused.
        if (!isInsideCacheDir(localFile)) {
          return "";
        }
        // An existing file is reused without any network request.
        if (localFile.exists()) {
        	return getCacheFileUrl() + fileName;
          
        }else{
          URL localURL = new URL(url);
          localHttpURLConnection = (HttpURLConnection)localURL.openConnection();
          // Connecting and reading each fail after 10 seconds, ending in the catch.
          localHttpURLConnection.setConnectTimeout(10000);
          localHttpURLConnection.setReadTimeout(10000);
          localHttpURLConnection.setRequestMethod("GET");
          if (localHttpURLConnection.getResponseCode() == 200)
            {
              InputStream localInputStream = localHttpURLConnection.getInputStream();
              int k;
              
              byte[] arrayOfByte = new byte[1024];
              localFileOutputStream = new FileOutputStream(localFile);
              while ((k = localInputStream.read(arrayOfByte)) != -1) {
	                localFileOutputStream.write(arrayOfByte, 0, k);
              }
              localFileOutputStream.close();
              localInputStream.close();
              return getCacheFileUrl() + fileName;
            } else {
              return "";
            }
        }
    }catch (Exception localException) {
      Logger.warn("An error occured while storing the ad information." + localException.toString());
      // The partial file is deleted only when this call opened it for writing, so a failure before
      // that leaves any file untouched.
      if (localFileOutputStream != null) {
        new File(cacheDir, fileName).delete();
      }
      return "";
    }finally{
	    try {
	      if (localFileOutputStream != null) {
	    	  localFileOutputStream.flush();
	    	  localFileOutputStream.close();
	      }
	    }catch (Exception localException3) {
	      Logger.warn("Close file stream error." + localException3.toString());
	    }
	    if (localHttpURLConnection != null) {
	      localHttpURLConnection.disconnect();
	    }
    }
  }

  /**
   * Needs a non-null adId and a non-zero updateTime; a null content writes nothing but still
   * returns true.
   */
  protected static boolean storeAdBody(AdResponse paramAdResponse){
    if (!isSdCardMounted()) { return false;
    }
    ensureCacheDir();
    boolean bool = false;
    if ((paramAdResponse.adId == null) || (paramAdResponse.updateTime == 0L)) { return false;
    }
    FileOutputStream localFileOutputStream = null;

    try{
          if (paramAdResponse.content != null) {
            File localFile = new File(cacheDir, "MIX_" + paramAdResponse.adId + "_" + paramAdResponse.updateTime + ".body");
        
            localFileOutputStream = new FileOutputStream(localFile);

            // Overwrites any earlier body for the same adId and updateTime.
            localFileOutputStream.write(paramAdResponse.content.toString().getBytes());

            Logger.info("Store ad successfully, the ID is :" + paramAdResponse.adId);
           }
          bool = true;
    }catch (Exception localException)  {
    	      Logger.warn("An error occured while storing the ad information." + localException.toString());
    	      bool = false;
    }finally{
	    try {
	      if (localFileOutputStream != null) {
	    	  localFileOutputStream.flush();
	    	  localFileOutputStream.close();
	      }
	    }catch (Exception localException3) {
	      Logger.warn("Close file stream error." + localException3.toString());
	      bool = false;
	    }
    }
    return bool;
  }

  /**
   * Writes the JSON text that hasAllFiles later reads back; a null object throws inside the try,
   * so the result stays false.
   */
  protected static boolean storeAdImg(AdResponse paramAdResponse, JSONObject paramJSONObject)
  {
    if (!isSdCardMounted()) { return false;
    }
    ensureCacheDir();
    boolean bool = false;
    if ((paramAdResponse.adId == null) || (paramAdResponse.updateTime == 0L)) { return false;
    }
    PrintStream localPrintStream = null;

    try{
        
            File localFile = new File(cacheDir, "MIX_" + paramAdResponse.adId + "_" + paramAdResponse.updateTime + ".img");
        
            localPrintStream = new PrintStream(new FileOutputStream(localFile));

            localPrintStream.print(paramJSONObject.toString());

            Logger.info("Store ad successfully, the ID is :" + paramAdResponse.adId);
            
            // PrintStream swallows IOExceptions, so checkError, which also flushes, is the only
            // sign that the write failed.
            bool = !localPrintStream.checkError();
    }catch (Exception localException)  {
    	Logger.warn("An error occured while storing the ad information." + localException.toString());
    }finally{
    	try {
    	      if (localPrintStream != null) {
	    		localPrintStream.flush();
	    	    localPrintStream.close();
    	      }
    	 }catch (Exception localException) {
	         Logger.warn("Close file stream error." + localException.toString());
	         bool = false;
	     }
    }
    return bool;
  }

  /**
   * Copies each top-level key with its value read through getString; invalid JSON or an unmounted
   * card gives null.
   */
  private static HashMap parseKeyValues(String paramString){
    if (!isSdCardMounted()) { return null;
    }
    HashMap localHashMap = new HashMap();

    try{
        JSONObject localJSONObject = new JSONObject(paramString);
        Iterator localIterator = localJSONObject.keys();
        while (localIterator.hasNext()) {
          String str = (String)localIterator.next();

          localHashMap.put(str, localJSONObject.getString(str));
        }
        return localHashMap;
    }catch (JSONException localJSONException) {
    	localJSONException.printStackTrace();
    }
    return null;
  }

  /**
   * Uses <external storage>/GuoHeMIX/download/ when a card is mounted, otherwise the app's
   * internal files directory plus "/"; the mkdirs result is ignored and an exception yields null.
   */
  protected static String getDownloadDir()
  {
    String str = null;
    try
    {
      if (isSdCardMounted()) {
        str = Environment.getExternalStorageDirectory().getPath() + "/GuoHeMIX/download/";
        File localFile = new File(str);
        if (!localFile.exists()) {
          localFile.mkdirs();
        }
      } else {
        str = context.getFilesDir() + "/";
      }
    }
    catch (Exception localException) {}
    return str;
  }

  private static boolean isSdCardMounted() {
    return AdEnvironment.isSdCardMounted();
  }

  /**
   * Appending the separator makes a sibling such as ".../-1x/f" fail the prefix test against
   * ".../-1/", and the cache directory itself is not counted as inside.
   */
  private static boolean isInsideCacheDir(File paramFile) throws IOException {
    String base = new File(cacheDir).getCanonicalPath() + File.separator;
    return paramFile.getCanonicalPath().startsWith(base);
  }
  
  /**
   * Removes files at every depth but leaves all directories, including the starting one.
   */
  protected static void deleteRecursive(File paramFile)
  {
    if (paramFile.isDirectory()) {
      for (File localFile : paramFile.listFiles()) {
        deleteRecursive(localFile);
      }
    } else {
      paramFile.delete();
    }
  }
}
