package com.mirerio.mix;

import android.content.DialogInterface;

final class ConfirmNetworkListener implements DialogInterface.OnClickListener {

	private final String urls;

	ConfirmNetworkListener(String urls) {
		this.urls = urls;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		MIXViewActivity.handleRedirect(urls);
	}
}
