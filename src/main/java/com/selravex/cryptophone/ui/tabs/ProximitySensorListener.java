package com.selravex.cryptophone.ui.tabs;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.WindowManager;

/**
 * Ties the proximity sensor to the fragment's wake lock. Enabling registers the sensor and
 * acquires the lock; disabling unregisters, releases and clears keep-screen-on.
 */
final class ProximitySensorListener implements SensorEventListener {
	private boolean enabled;
	private SecureCallFragment f;

	ProximitySensorListener(SecureCallFragment callFragment) {
		f = callFragment;
		enabled = false;
	}

	public final void setEnabled(boolean enabledd) {
		enabled = enabledd;
		if (enabled) {
			f.sensorManager.registerListener(this, f.proximitySensor, 8);
			// The isHeld checks keep acquire and release balanced when the same value is set
			// twice.
			if (!f.wakeLock.isHeld()) {
				f.wakeLock.acquire();
			}
		} else {
			f.sensorManager.unregisterListener(this, f.proximitySensor);
			if (f.wakeLock.isHeld()) {
				f.wakeLock.release();
			}
			// window flags
			if (f.getActivity() != null && f.getActivity().getWindow() != null)
				f.getActivity()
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
		if (f.inCall) {
			// During a call, a near reading of 0 dims to brightness 0; any far reading restores
			// it.
			if (evt.values[0] == 0) {
				if (f.getActivity() != null
						&& f.getActivity().getWindow() != null) {
					WindowManager.LayoutParams layout = f.getActivity()
							.getWindow().getAttributes();
					layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
					f.getActivity().getWindow().setAttributes(layout);
				}
			} else if (evt.values[0] > 0) {
				f.keepScreenOn();
			}
		}
	}
}
