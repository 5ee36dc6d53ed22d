package com.mirerio.mix;

import android.content.DialogInterface;

final class CancelNetworkListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
