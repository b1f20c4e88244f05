/*
 * Forwards restore-dialog outcomes to SettingsActivity: cancel reports a storage change, a chosen
 * file goes to SettingsActivity.restoreSecstore.
 */
package com.selravex.cryptophone;

import com.selravex.cryptophone.utils.RestoreCallback;

final class SettingsCallbackAdapter implements RestoreCallback {
	private SettingsActivity settingsActivity;

	SettingsCallbackAdapter(SettingsActivity activity) {
		settingsActivity = activity;
	}

	@Override
	public final void onCancelled() {
		this.settingsActivity.onStorageChanged();
	}

	@Override
	public final void onFileChosen(String path) {
		SettingsActivity.restoreSecstore(settingsActivity, path);
	}
}
