/*
 * RestoreCallback that hands the chosen backup's path, together with the screen that created it,
 * to NewSecureStorage.restoreSecstore; cancelling does nothing.
 */
package com.selravex.cryptophone;

import com.selravex.cryptophone.utils.RestoreCallback;

/**
 * Restores the backup chosen on the new storage screen.
 */
final class SecureStorageCallback implements RestoreCallback {
	private NewSecureStorage storage;

	SecureStorageCallback(NewSecureStorage storage) {
		this.storage = storage;
	}

	@Override
	public final void onCancelled() {
		// the user creates a new storage instead
	}

	@Override
	public final void onFileChosen(String path) {
		NewSecureStorage.restoreSecstore(storage, path);
	}
}
