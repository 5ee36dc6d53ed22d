/*
 * Sends log lines to Android's log under the "GuoHeMIX" tag, filtered by a fixed level: each
 * method logs only when level is at or below its threshold (10, 20, 30, 40), so at 30 only warn
 * and error appear, one line per word.
 */
package com.mirerio.mix;

import android.util.Log;

  final class Logger
  {
    private static int level = 30;
    public static void debug(String... words)
    {
      if (level <= 10) {
    	  for (String log : words) {
    		Log.d("GuoHeMIX", log + "               ");
    	  }
      }
    }
  
    public static void info(String... words){
      if (level <= 20){
        for(String log : words){
          Log.i("GuoHeMIX", log + "               ");
        }
      }
    }

    public static void warn(String... words){
      if (level <= 30){
        for (String log : words){
          Log.w("GuoHeMIX", log + "               ");
        }
      }
    }

    public static void error(String... words){
      if (level <= 40){
        for (String log : words)
          Log.e("GuoHeMIX", log + "               ");
      }
    }
  }
