/*
 * When a broadcast arrives, starts CryptoPhoneService and then the CryptoPhone activity;
 * FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity.
 */
package com.selravex.cryptophone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selravex.cryptophone.service.CryptoPhoneService;

public class StartOnBoot extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// start service first
		Intent serviceIntent = new Intent(context, CryptoPhoneService.class);
		context.startService(serviceIntent);

		Intent i = new Intent(context, CryptoPhone.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

}
