package com.mirerio.mix;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// loadContent hides the WebView; it is shown once the page has loaded.
final class AdWebViewClient extends WebViewClient {

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		view.setVisibility(View.VISIBLE);
	}
}
