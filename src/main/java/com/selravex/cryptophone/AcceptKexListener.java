package com.selravex.cryptophone;

import android.view.View;

// Handles key negotiation events
final class AcceptKexListener implements View.OnClickListener {

	private ConversationAdapter adapter = null;
	private MessageItem item = null;

	// Constructor
	AcceptKexListener(ConversationAdapter adapter, MessageItem item) {
		this.adapter = adapter;
		this.item = item;
	}

	// When the accept button is pressed
	@Override
	public final void onClick(View v) {
		// The action runs first so that the refresh and redraw read the updated state.
		item.performPrimaryAction();

		// Update conversations and UI
		adapter.refreshListener.onRefresh();
		adapter.notifyDataSetChanged();
	}
}
