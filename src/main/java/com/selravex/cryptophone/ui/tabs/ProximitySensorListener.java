/*
 * Ties the call screen's proximity sensor to its display. While enabled, it listens to the sensor
 * and holds the fragment's wake lock. During a call, a zero reading sets the window brightness to
 * off and a positive reading restores it through keepScreenOn. It reads the sensor manager,
 * sensor, wake lock and in-call flag straight from the SecureCallFragment it was built with, so
 * that fragment must have created them before setEnabled is called.
 */
package com.selravex.cryptophone.ui.tabs;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.WindowManager;

final class ProximitySensorListener implements SensorEventListener {
	private boolean enabled;
	private SecureCallFragment callFragment;

	ProximitySensorListener(SecureCallFragment callFragment) {
		this.callFragment = callFragment;
		enabled = false;
	}

	public final void setEnabled(boolean enable) {
		enabled = enable;
		if (enabled) {
			callFragment.sensorManager.registerListener(this, callFragment.proximitySensor, 8);
			// The isHeld checks keep acquire and release paired, so repeated enable or disable
			// calls do not stack the lock.
			if (!callFragment.wakeLock.isHeld()) {
				callFragment.wakeLock.acquire();
			}
		} else {
			callFragment.sensorManager.unregisterListener(this, callFragment.proximitySensor);
			if (callFragment.wakeLock.isHeld()) {
				callFragment.wakeLock.release();
			}
			// window flags
			if (callFragment.getActivity() != null && callFragment.getActivity().getWindow() != null)
				callFragment.getActivity()
						.getWindow()
						.clearFlags(
								WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public final void onSensorChanged(SensorEvent evt) {
		if (callFragment.inCall) {
			if (evt.values[0] == 0) {
				if (callFragment.getActivity() != null
						&& callFragment.getActivity().getWindow() != null) {
					WindowManager.LayoutParams layout = callFragment.getActivity()
							.getWindow().getAttributes();
					layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
					callFragment.getActivity().getWindow().setAttributes(layout);
				}
			} else if (evt.values[0] > 0) {
				callFragment.keepScreenOn();
			}
		}
	}
}
