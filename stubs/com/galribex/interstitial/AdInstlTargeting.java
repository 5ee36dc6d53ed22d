/*
 * Stand-in for the com.galribex.interstitial aggregation host (an ad service, not rebuilt here):
 * the run mode that the host sets.
 */
package com.galribex.interstitial;

public class AdInstlTargeting {

	public enum RunMode {
		NORMAL, TEST
	}

	private static RunMode runMode = RunMode.NORMAL;

	public static RunMode getRunMode() {
		return runMode;
	}

	public static void setRunMode(RunMode mode) {
		runMode = mode;
	}
}
