package com.mirerio.mix;

import android.content.Context;
import android.os.Handler;
import android.webkit.DownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Saves a download that the ad's WebView starts, then hands it on to be installed.
final class AdDownloadListener implements DownloadListener {

	private final Context context;

	AdDownloadListener(Context context) {
		this.context = context;
	}

	@Override
	public void onDownloadStart(final String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		new Thread() {
			@Override
			public void run() {
				final String name = AdCache.getFileName(url);
				final File file = new File(AdCache.getDownloadDir(), name);
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					InputStream in = connection.getInputStream();
					FileOutputStream out = new FileOutputStream(file);
					byte[] buffer = new byte[4096];
					int k;
					while ((k = in.read(buffer)) != -1) {
						out.write(buffer, 0, k);
					}
					out.close();
					in.close();
				} catch (Exception e) {
					Logger.warn("An error occured while downloading " + url + " " + e);
					return;
				}
				new Handler(context.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						MIXViewActivity.instance.installApk(name, file);
					}
				});
			}
		}.start();
	}
}
