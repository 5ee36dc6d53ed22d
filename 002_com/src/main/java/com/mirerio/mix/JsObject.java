package com.mirerio.mix;

import android.webkit.JavascriptInterface;

/**
 * The page's "external" object; each call is handed to the UI thread.
 */
public final class JsObject {

	private final MixActionHandler handler = new MixActionHandler(this);

	@JavascriptInterface
	public void download(String urls) {
		send(1, urls);
	}

	@JavascriptInterface
	public void impression(String url) {
		send(2, url);
	}

	@JavascriptInterface
	public void close() {
		send(3, null);
	}

	private void send(int what, Object obj) {
		handler.sendMessage(handler.obtainMessage(what, obj));
	}
}
