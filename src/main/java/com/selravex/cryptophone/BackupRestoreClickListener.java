/*
 * Handles the answer to a restore-from-backup prompt shown over Splash. Yes restores storage from
 * the held stream and toasts the outcome. On success it logs out and schedules a restart; on
 * failure it continues the normal start. No continues the normal start without reading the stream.
 */
package com.selravex.cryptophone;

import android.content.DialogInterface;
import android.view.ViewGroup;

import com.selravex.cryptophone.jsdblib.JSStorage;
import com.selravex.cryptophone.mecrypt.R;

import java.io.InputStream;

final class BackupRestoreClickListener implements DialogInterface.OnClickListener {
	private Splash splash;
	private InputStream backupStream;

	BackupRestoreClickListener(Splash splash, InputStream stream) {
		this.splash = splash;
		backupStream = stream;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			boolean result = SecureStoreBackup.restoreFromStream(
					splash.getApplicationContext(), backupStream);
			int resultText;
			if (result) {
				resultText = R.string.ss_import_successful;
			} else {
				resultText = R.string.ss_import_failed;
			}
			if (!result) {
				UiAlerts.showToast(
						splash.getApplicationContext(),
						splash.getString(resultText),
						(ViewGroup) splash.findViewById(R.id.toast_layout_root));
				splash.scheduleStart();
			} else {
				UiAlerts.showToast(
						splash.getApplicationContext(),
						splash.getString(resultText),
						(ViewGroup) splash.findViewById(R.id.toast_layout_root));
				// Closes the storage session before scheduleRestart, so no session opened before
				// the restore stays open across the restart.
				JSStorage.getInstance().logout();
				splash.scheduleRestart();
			}
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			splash.scheduleStart();
			break;
		}
	}
}
