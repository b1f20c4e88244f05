/*
 * Runnable that scrolls a list to a row position fixed at construction.
 */
package com.selravex.cryptophone;

import android.widget.ListView;

final class ScrollToPositionRunnable implements Runnable {
	private int position;
	private ListView listView;

	ScrollToPositionRunnable(SmsConversation smsConversation, ListView view,
			int aPosition) {
		listView = view;
		position = aPosition;
	}

	@Override
	public final void run() {
		listView.setSelection(position);
	}
}
