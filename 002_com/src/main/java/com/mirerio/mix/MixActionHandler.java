/*
 * Runs MIXViewActivity's static ad actions on this handler's looper thread, chosen by msg.what and
 * passing msg.obj as a string; unknown codes are ignored.
 */
package com.mirerio.mix;

import android.os.Handler;
import android.os.Message;

final class MixActionHandler extends Handler {
	MixActionHandler(JsObject jsObject) {
	}
	// 1: download request, 2: impression, 3: close
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			MIXViewActivity.handleDownloadRequest(msg.obj.toString());
			break;
		case 2:
			MIXViewActivity.startImpression(msg.obj.toString());
			break;
		case 3:
			MIXViewActivity.closeAd();
			break;
		}
	}
}
