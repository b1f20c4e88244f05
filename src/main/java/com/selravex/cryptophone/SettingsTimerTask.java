/*
 * Timer task that restarts the app through SettingsActivity.restartApp, running on the Timer's
 * thread.
 */
package com.selravex.cryptophone;

import java.util.TimerTask;

final class SettingsTimerTask extends TimerTask {
	private SettingsActivity settingsActivity;

	SettingsTimerTask(SettingsActivity activity) {
		settingsActivity = activity;
	}

	@Override
	public final void run() {
		SettingsActivity.restartApp(settingsActivity);
	}
}
