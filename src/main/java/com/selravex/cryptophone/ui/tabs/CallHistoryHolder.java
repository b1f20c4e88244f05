/*
 * Caches the child views of one call history row between recycles.
 */
package com.selravex.cryptophone.ui.tabs;

import android.widget.ImageView;
import android.widget.TextView;

class CallHistoryHolder {
	TextView nameView;
	TextView statusView;
	TextView timeView;
	ImageView icon;
}
