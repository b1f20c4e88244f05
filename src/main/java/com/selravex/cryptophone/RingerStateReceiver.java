/*
 * Reads the current ringer mode whenever this receiver gets a broadcast and passes the matching
 * vibration setting to SecureCallFragment. Silent mode turns vibration off, while vibrate and
 * normal modes turn it on. Any failure, including a native-library link error, is logged and not
 * rethrown.
 */
package com.selravex.cryptophone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import com.selravex.cryptophone.ui.tabs.SecureCallFragment;

public class RingerStateReceiver extends BroadcastReceiver {
	private static final String TAG = RingerStateReceiver.class.getName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		AudioManager audiomanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		try {
			// A ringer mode outside these three cases leaves the vibration setting unchanged.
			switch( audiomanager.getRingerMode()) {
			case AudioManager.RINGER_MODE_SILENT:
				SecureCallFragment.setVibrationEnabled(false);
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				SecureCallFragment.setVibrationEnabled(true);
				break;
			case AudioManager.RINGER_MODE_NORMAL:
				SecureCallFragment.setVibrationEnabled(true);
				break;
			}
		} catch ( UnsatisfiedLinkError e ) {
			Log.e(TAG, "UnsatisfiedLinkError reacting to ringer mode change");
		} catch ( Exception e) {
			Log.e(TAG, "Exception reacting to ringer mode change");
		}
	}
}
