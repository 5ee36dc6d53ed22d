package com.mirerio.mix;

// Reports to the ad's track url how long the ad was shown.
final class ImpressionTimeTask extends Thread
{
	ImpressionTimeTask(long now) {
		this.now = now;
	}

	@Override
	public final void run() {
		AdEnvironment.requestWithoutResponse(MIXViewActivity.trackUrl + "&time="
				+ (now - MIXViewActivity.impressionTime));
	}

	private final long now;
}
