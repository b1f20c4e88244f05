/*
 * AsyncTask that passes the first Integer given to execute to NativeIfImpl.setPhoneStateN on a
 * background thread; any further arguments are ignored.
 */
package com.selravex.cryptophone;

import android.os.AsyncTask;

/**
 * Hands a phone state the UI reported to the engine, off the UI thread.
 */
public final class PhoneStateTask extends AsyncTask<Integer, Void, Void> {

	@Override
	protected Void doInBackground(Integer... states) {
		NativeIfImpl.setPhoneStateN(states[0]);
		return null;
	}
}
