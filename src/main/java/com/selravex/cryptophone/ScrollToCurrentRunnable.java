/*
 * Scrolls the list to the conversation's scrollPosition, read when run rather than when created.
 */
package com.selravex.cryptophone;

import android.widget.ListView;

final class ScrollToCurrentRunnable implements Runnable {
	private SmsConversation conversation;
	private ListView listView;

	ScrollToCurrentRunnable(SmsConversation conv, ListView view) {
		conversation = conv;
		listView = view;
	}

	@Override
	public final void run() {
		listView.setSelection(conversation.scrollPosition);
	}
}
