package com.selravex.cryptophone;

import android.content.DialogInterface;
import android.util.Log;
import android.view.ViewGroup;

import com.selravex.cryptophone.jsdblib.JSMessenger;
import com.selravex.cryptophone.jsdblib.NotLoggedInException;
import com.selravex.cryptophone.mecrypt.R;
import com.selravex.cryptophone.sms.SmsDispatcher;

// Handles the confirmation dialog for renewing a key exchange
final class KexInviteListener implements DialogInterface.OnClickListener {

	private ContactKex kex = null;

	// Constructor
	KexInviteListener(ContactKex kex) {
		this.kex = kex;
	}

	// When a button is selected
	@Override
	public final void onClick(DialogInterface dialog, final int which) {
		// Only the positive button starts a new exchange.
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			try {
				// kex.item.activity must be an SmsConversation, because the refresh below casts
				// it.
				JSMessenger.InitiateKeyExchange(kex.item.contact);
				SmsDispatcher.sendOutbox(kex.item.context);

				// Alert user
				UiAlerts.showToast(kex.item.context,
						kex.item.context.getString(R.string.kex_invite_sent),
						(ViewGroup)kex.item.activity.findViewById(R.id.toast_layout_root));

				// Force status update
				((SmsConversation) this.kex.item.activity).refreshAdapters();

				// Remove protocol messages
				kex.item.contact.deleteProtocolMessages();
			} catch (NotLoggedInException e) {
				Log.e(MessageItem.TAG, "Could not initiate KEX", e);
			}

			// The listener refresh after the switch runs for every button, and also after a logged
			// failure.
			break;
		default:
			break;
		}

		// Force status update
		kex.item.listener.onRefresh();
	}
}
