/*
 * Dialog click handler: on the positive button it builds an ACTION_SEND intent that carries the
 * backup at path as a file URI. It then opens a chooser, titled by the send_secstore_header
 * string, through the owning SettingsActivity.
 */
package com.selravex.cryptophone;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.selravex.cryptophone.mecrypt.R;

import java.io.File;

/**
 * Yes offers the new backup file to another app.
 */
final class BackupSendCallback implements DialogInterface.OnClickListener {
	private SettingsActivity settings;
	private String path;

	BackupSendCallback(SettingsActivity settings, String path) {
		this.settings = settings;
		this.path = path;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Negative and neutral buttons fall through, so the dialog just closes without sending
		// anything.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			Intent send = new Intent(Intent.ACTION_SEND);
			// A generic binary type lets any app that accepts arbitrary files appear in the
			// chooser.
			send.setType("application/octet-stream");
			send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			settings.startActivity(Intent.createChooser(send,
					settings.getString(R.string.send_secstore_header)));
		}
	}
}
