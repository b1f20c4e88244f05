/*
 * Restarts the app when run from a Timer. It arms an RTC alarm that launches Splash 100 ms later,
 * then ends the process with System.exit so the alarm brings it back fresh.
 */
package com.selravex.cryptophone;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;

import java.util.TimerTask;

final class RestartTask extends TimerTask
{
	private Splash	owner;

	RestartTask(Splash activity)
	{
		owner = activity;
	}

	public final void run()
	{
		final Intent intent = new Intent(owner.getApplicationContext(),
				Splash.class);
		final PendingIntent pendingIntent = PendingIntent.getActivity(
				owner.getApplicationContext(), 666, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		final AlarmManager mgr = (AlarmManager) owner.getSystemService("alarm");
		mgr.set(AlarmManager.RTC,
				System.currentTimeMillis() + 100, pendingIntent);
		System.exit(0);
	}
}
