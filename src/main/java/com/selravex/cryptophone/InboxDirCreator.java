/*
 * Ensures an inbox directory exists under the app's data directory and stores its path in
 * CryptoPhone.statusText.
 */
package com.selravex.cryptophone;

import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

// Runnable to create directory to store incoming files
final class InboxDirCreator implements Runnable {

	// Keep reference to the CryptoPhone instance
	private CryptoPhone phone = null;

	// Constructor
	InboxDirCreator(CryptoPhone phone) {
		this.phone = phone;
	}

	@Override
	public final void run() {
		PackageManager pm = phone.getPackageManager();
		String packageName = phone.getPackageName();

		try {
			CryptoPhone.statusText = pm.getPackageInfo(packageName, 0).applicationInfo.dataDir;
			CryptoPhone.statusText += "/inbox";
			// Creating and deleting a placeholder file makes mkdirs create the inbox directory as
			// its parent. On NameNotFoundException statusText is untouched, and on IOException it
			// already holds the path.
			File dummy = new File(CryptoPhone.statusText + "/.empty");
			dummy.getParentFile().mkdirs();
			dummy.createNewFile();
			dummy.delete();
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(CryptoPhone.TAG, "Could not create inbox directory");
		} catch (IOException e) {
			Log.e(CryptoPhone.TAG, "Could not create inbox directory");
		}
	}
}
