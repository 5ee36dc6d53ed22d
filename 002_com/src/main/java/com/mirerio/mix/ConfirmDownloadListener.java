package com.mirerio.mix;

import android.content.DialogInterface;

final class ConfirmDownloadListener implements DialogInterface.OnClickListener {

	private final String urls;

	ConfirmDownloadListener(String urls) {
		this.urls = urls;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		MIXViewActivity.startDownloadCheck(urls);
	}
}
