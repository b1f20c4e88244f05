package com.selravex.cryptophone;

import android.view.View;

// Handles events on the cancel button during key negotiation
final class CancelKexListener implements View.OnClickListener {

	private ConversationAdapter adapter = null;
	private MessageItem item = null;

	// Constructor
	CancelKexListener(ConversationAdapter adapter, MessageItem item) {
		this.adapter = adapter;
		this.item = item;
	}

	// When the cancel button is pressed
	@Override
	public final void onClick(View v) {
		// The action runs first so that the refresh and redraw below read the new state.
		item.cancelKeyExchange();

		// Update conversations and UI
		adapter.refreshListener.onRefresh();
		adapter.notifyDataSetChanged();
	}
}
