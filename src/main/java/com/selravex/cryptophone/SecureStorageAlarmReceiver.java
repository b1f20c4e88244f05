/*
 * Logs the shared JSStorage instance out each time this receiver gets a broadcast. When
 * AppEnv.DEBUG is set, it also logs that it was called.
 */
package com.selravex.cryptophone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selravex.cryptophone.jsdblib.JSStorage;
import com.selravex.cryptophone.utils.AppEnv;

public class SecureStorageAlarmReceiver extends BroadcastReceiver
{
	private static final String TAG = SecureStorageAlarmReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		if(AppEnv.DEBUG) {
			Log.i(TAG, "onReceive called");
		}
		JSStorage.getInstance().logout();	
	}
}
