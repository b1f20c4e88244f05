/*
 * Broadcast receiver that forwards connectivity changes to PhoneControl: noConnectivity true calls
 * notConnected, otherwise connected. Errors, including an unloaded native library, are caught and
 * logged in debug builds only.
 */
package com.selravex.cryptophone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selravex.cryptophone.utils.AppEnv;

public class NetworkStateReceiver extends BroadcastReceiver {
	private static String TAG = NetworkStateReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// A missing extra defaults to false and counts as connected.
			boolean connectivityLost = intent.getBooleanExtra(
					"noConnectivity", false);
			if (connectivityLost) {
				if (AppEnv.DEBUG)
					Log.i(TAG, "noConnectivity");
				PhoneControl.notConnected();
			} else {
				if (AppEnv.DEBUG)
					Log.i(TAG, "Connectivity");
				PhoneControl.connected();
			}
		} catch (UnsatisfiedLinkError e) {
			if (AppEnv.DEBUG)
				Log.i(TAG, "Could not call native", e);
		} catch (Exception e) {
			if (AppEnv.DEBUG)
				Log.i(TAG, "Exception handling network state change", e);
		}
	}
}
