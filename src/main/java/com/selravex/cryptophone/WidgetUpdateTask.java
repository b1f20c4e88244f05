/*
 * Runs CryptoPhoneWidget.updateInBackground for the stored widget on an AsyncTask worker thread
 * and returns no result.
 */
package com.selravex.cryptophone;

import android.content.Context;
import android.os.AsyncTask;

final class WidgetUpdateTask extends AsyncTask {

	private CryptoPhoneWidget widget = null;

	public WidgetUpdateTask(CryptoPhoneWidget widget, Context context) {
		this.widget = widget;
	}

	// Override AsyncTask method
	@Override
	protected final Object doInBackground(Object[] params) {
		CryptoPhoneWidget.updateInBackground(widget);
		return null;
	}
}
