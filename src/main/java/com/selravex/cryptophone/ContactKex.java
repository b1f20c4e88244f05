/*
 * Turns a contact's key exchange state into the texts and actions of a conversation's key exchange
 * panel. Each method reads item.contact.getKEXState() afresh and switches on it. The getters map
 * states to string resources from item.context. The two actions call JSMessenger to cancel,
 * initiate, accept or acknowledge an exchange, then show a toast and delete the contact's protocol
 * messages. An unlisted state, or a caught NotLoggedInException or NoSuchContactException, makes
 * the getters return the fallback string, while the actions only log. Renewal is handed off to a
 * KexInviteListener confirmation dialog.
 */
package com.selravex.cryptophone;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.selravex.cryptophone.jsdblib.JSMessenger;
import com.selravex.cryptophone.jsdblib.NoSuchContactException;
import com.selravex.cryptophone.jsdblib.NotLoggedInException;
import com.selravex.cryptophone.mecrypt.R;
import com.selravex.cryptophone.sms.SmsDispatcher;
import com.selravex.cryptophone.utils.AppEnv;

// Helper class to ease UI updates for key exchange
public class ContactKex implements KexUi {

	// Message item whose contact's key exchange is shown
	final MessageItem item;

	// Returned when the state has no text or on error
	private String fallback;

	// Constructor
	ContactKex(MessageItem item, String fallback) {
		this.item = item;
		// Every getter returns this for unlisted states and after a caught exception.
		this.fallback = fallback;
	}

	// Convert CSR errors to human readable strings
	public static String getCsrErrorText(Context context, String csr) {
		int ndx;

		// Non-numeric input is returned unchanged; a null csr also ends up here and comes back as
		// null, since parseInt throws NumberFormatException on null.
		try {
			ndx = Integer.parseInt(csr);
		} catch (NumberFormatException e) {
			return csr;
		}

		// Codes map by value: "5" and "16" both give csr_line_busy, while "0", "17" and any
		// unlisted number such as "-3" or "42" give csr_unknown_error.
		switch (ndx) {
		case 0:
			csr = context.getString(R.string.csr_unknown_error);
			break;
		case 1:
			csr = context.getString(R.string.csr_peer_offline);
			break;
		case 2:
			csr = context.getString(R.string.csr_peer_unknown);
			break;
		case 3:
			csr = context.getString(R.string.csr_peer_disconnect);
			break;
		case 4:
			csr = context.getString(R.string.csr_you_unknown);
			break;
		case 5:
			csr = context.getString(R.string.csr_line_busy);
			break;
		case 6:
			csr = context.getString(R.string.csr_peer_did_not_answer);
			break;
		case 7:
			csr = context.getString(R.string.csr_server_error);
			break;
		case 8:
			csr = context.getString(R.string.csr_aborted);
			break;
		case 9:
			csr = context.getString(R.string.csr_trunk_error);
			break;
		case 10:
			csr = context.getString(R.string.csr_no_presence);
			break;
		case 11:
			csr = context.getString(R.string.csr_trunk_disconnected);
			break;
		case 12:
			csr = context.getString(R.string.csr_trunk_timeout);
			break;
		case 13:
			csr = context.getString(R.string.csr_local_abort);
			break;
		case 14:
			csr = context.getString(R.string.csr_keyexchange_failed);
			break;
		case 15:
			csr = context.getString(R.string.csr_keyexchange_timeout);
			break;
		case 16:
			csr = context.getString(R.string.csr_line_busy);
			break;
		case 17:
			csr = context.getString(R.string.csr_unknown_error);
			break;
		default:
			csr = context.getString(R.string.csr_unknown_error);
			break;
		}

		return csr;
	}

	// Return first part of key exchange hash
	@Override
	public final String getHashPrefix() {
		String hash, result;
		int kexState;

		result = fallback;

		try {
			// The hash is fetched before the state, so a failure of either lookup leaves the
			// fallback.
			hash = JSMessenger.GetKexReadoutHash(item.contact);
			kexState = item.contact.getKEXState();

			// Only states 3, 4, 5, 19, 20 and 32 show a hash, and getHashSuffix uses the same set,
			// so both halves appear together.
			switch (kexState) {
			case 3:
			case 4:
			case 5:
			case 19:
			case 20:
			case 32:
				// A null hash keeps the fallback; otherwise the hash needs at least three
				// characters, and "A1B2C3D4" gives prefix "A1B" here and suffix "2C3D4" from
				// getHashSuffix.
				if (hash != null)
					result = hash.substring(0, 3);
				break;
			default:
				break;
			}

		} catch (NotLoggedInException e) {
			Log.e(MessageItem.TAG, "Could not get KEX state", e);
		} catch (NoSuchContactException e) {
			Log.e(MessageItem.TAG, "Could not get KEX state", e);
		}

		return result;
	}

	// Return rest of key exchange hash
	@Override
	public final String getHashSuffix() {
		String hash, result;
		int kexState;

		result = fallback;

		try {
			hash = JSMessenger.GetKexReadoutHash(item.contact);
			kexState = item.contact.getKEXState();

			switch (kexState) {
			case 3:
			case 4:
			case 5:
			case 19:
			case 20:
			case 32:
				if (hash != null)
					result = hash.substring(3);
				break;
			default:
				break;
			}

		} catch (NotLoggedInException e) {
			Log.e(MessageItem.TAG, "Could not get KEX state", e);
		} catch (NoSuchContactException e) {
			Log.e(MessageItem.TAG, "Could not get KEX state", e);
		}

		return result;
	}

	// Return button text to use for primary button
	@Override
	public final String getPrimaryButtonText() {
		String text = fallback;
		int kexState;

		try {
			kexState = item.contact.getKEXState();
			// Labels pair with performPrimaryAction: states labelled btn_cancel_kex are cancelled
			// there, 0 and 48 invite, 4 and 19 acknowledge the hash, 16 accepts and 32 asks to
			// renew; states 5 and 20 get the fallback and no action.
			switch (kexState) {
			case -246:
			case -245:
			case -244:
			case -243:
			case -242:
			case -241:
			case -240:
			case -2:
			case -1:
				text = item.context.getString(R.string.btn_cancel_kex);
				break;
			case 0:
			case 48:
				text = item.context.getString(R.string.btn_invite_user);
				break;
			case 1:
			case 2:
			case 3:
			case 17:
			case 18:
				text = item.context.getString(R.string.btn_cancel_kex);
				break;
			case 4:
			case 19:
				text = item.context.getString(R.string.verify);
				break;
			case 16:
				text = item.context.getString(R.string.accept);
				break;
			case 32:
				text = item.context.getString(R.string.renew);
				break;
			default:
				break;
			}

		} catch (NotLoggedInException e) {
			Log.e(MessageItem.TAG, "Could not get KEX state", e);
		} catch (NoSuchContactException e) {
			Log.e(MessageItem.TAG, "Could not get KEX state", e);
		}

		return text;
	}

	// Return button text to use for cancel button
	@Override
	public final String getCancelButtonText() {
		String text = fallback;
		int kexState;

		try {
			kexState = item.contact.getKEXState();
			// Only states 4, 16 and 19 get a cancel label, which is the same set that
			// cancelKeyExchange acts on.
			switch (kexState) {
			case 4:
			case 16:
			case 19:
				text = item.context.getString(R.string.cancel);
				break;
			default:
				break;
			}

		} catch (NotLoggedInException e) {
			Log.e(MessageItem.TAG, "Could not get KEX state", e);
		} catch (NoSuchContactException e) {
			Log.e(MessageItem.TAG, "Could not get KEX state", e);
		}

		return text;
	}

	// Return text describing the key exchange state
	@Override
	public final String getStatusText() {
		String text = fallback;
		int kexState;

		try {
			kexState = item.contact.getKEXState();
			// Negative states map to specific kex_error texts; 2, 3, 17 and 18 share
			// call_to_verify, and 4 and 19 share verify_user.
			switch (kexState) {
			case -246:
				text = item.context.getString(R.string.kex_error_timeout);
				break;
			case -245:
				text = item.context.getString(R.string.kex_error_wrong_kxid);
				break;
			case -244:
				text = item.context.getString(R.string.kex_error_prot_broken_msg);
				break;
			case -243:
				text = item.context.getString(R.string.kex_error_prot_order_conflict);
				break;
			case -242:
				text = item.context.getString(R.string.kex_error_readout_hash_conflict);
				break;
			case -241:
				text = item.context.getString(R.string.kex_error_commit_hash_conflict);
				break;
			case -240:
				text = item.context.getString(R.string.kex_error_fragment_conflict);
				break;
			case -2:
				text = item.context.getString(R.string.kex_error_internal);
				break;
			case -1:
				text = item.context.getString(R.string.kex_error_mem);
				break;
			case 0:
			case 48:
				text = item.context.getString(R.string.invite_user);
				break;
			case 1:
				text = item.context.getString(R.string.kex_invite_sent);
				break;
			case 2:
			case 3:
			case 17:
			case 18:
				text = item.context.getString(R.string.call_to_verify);
				break;
			case 4:
			case 19:
				text = item.context.getString(R.string.verify_user);
				break;
			case 16:
				text = item.context.getString(R.string.invited_user);
				break;
			case 32:
				text = item.context.getString(R.string.kex_keyed);
				break;
			default:
				break;
			}

		} catch (NotLoggedInException e) {
			Log.e(MessageItem.TAG, "Could not get KEX state", e);
		} catch (NoSuchContactException e) {
			Log.e(MessageItem.TAG, "Could not get KEX state", e);
		}

		return text;
	}

	// Called when primary button is pressed
	@Override
	public final void performPrimaryAction() {
		String hash;
		int ackResult;
		int kexState;

		try {
			kexState = item.contact.getKEXState();
			// Every handled case except 4 and 19 returns inside the switch; only those two fall
			// through to the readout hash acknowledgement below, and the default case does
			// nothing.
			switch (kexState) {
			// Cancel on errors and pending exchanges
			case -246:
			case -245:
			case -244:
			case -243:
			case -242:
			case -241:
			case -240:
			case -2:
			case -1:
			case 1:
			case 2:
			case 3:
			case 17:
			case 18:
				// This cancel branch sends no outbox afterwards, unlike the invite and accept
				// branches.
				JSMessenger.CancelKeyExchange(item.contact);

				// Alert user
				UiAlerts.showToast(item.context,
						item.context.getString(R.string.kex_cancel),
						(ViewGroup)item.activity.findViewById(R.id.toast_layout_root));

				// Remove protocol messages
				item.contact.deleteProtocolMessages();
				return;

			// Invite user
			case 0:
			case 48:
					// The outbox is sent right after initiating; an exception from
					// InitiateKeyExchange skips the toast and the protocol message deletion.
					JSMessenger.InitiateKeyExchange(item.contact);
					SmsDispatcher.sendOutbox(item.context);

					// Alert user
					UiAlerts.showToast(item.context,
							item.context.getString(R.string.kex_invite_sent),
							(ViewGroup)item.activity.findViewById(R.id.toast_layout_root));

					// Remove protocol messages
					item.contact.deleteProtocolMessages();
				return;

			// Verify user
			case 4:
			case 19:
				break;

			// Accept invitation, the readout hash is verified later
			case 16:
					// Follows the same order as the invite branch, with AcceptKeyExchange and the
					// kex_accept_sent toast.
					JSMessenger.AcceptKeyExchange(item.contact);
					SmsDispatcher.sendOutbox(item.context);

					// Alert user
					UiAlerts.showToast(item.context,
							item.context.getString(R.string.kex_accept_sent),
							(ViewGroup)item.activity.findViewById(R.id.toast_layout_root));

					// Remove protocol messages
					item.contact.deleteProtocolMessages();
				return;

			// Reinvite
			case 32:
				// Nothing changes yet; KexInviteListener starts a new exchange only if the
				// dialog's positive button is pressed.
				KexInviteListener listener = new KexInviteListener(this);
				String message = item.context.getString(R.string.confirm_kx_renew);
				String title = item.context.getString(R.string.renew);
				UiAlerts.showConfirmDialog(item.activity, title, message, listener);
				return;

			default:
				return;
			}

			// Acknowledge the readout hash
			hash = JSMessenger.GetKexReadoutHash(item.contact);
			// The hash just fetched is passed back to AckKexReadoutHash; its return code is only
			// logged, and only when AppEnv.DEBUG is set.
			ackResult = JSMessenger.AckKexReadoutHash(item.contact, hash);

			if (AppEnv.DEBUG) {
				Log.i(MessageItem.TAG, "return code of AckKexReadoutHash [" + ackResult + "]");
			}

			// Remove protocol messages
			item.contact.deleteProtocolMessages();

		} catch (NotLoggedInException e) {
			Log.e(MessageItem.TAG, "Could not accept KEX", e);
		} catch (NoSuchContactException e) {
			Log.e(MessageItem.TAG, "Could not accept KEX", e);
		}
	}

	// Called when cancel button is pressed
	@Override
	public final void cancelKeyExchange() {
		int kexState;

		try {
			kexState = item.contact.getKEXState();
			// Outside states 4, 16 and 19 this does nothing, matching the states where
			// getCancelButtonText gives a label.
			switch (kexState) {
			case 4:
			case 16:
			case 19:
				JSMessenger.CancelKeyExchange(item.contact);

				// Alert user
				UiAlerts.showToast(item.context,
						item.context.getString(R.string.kex_canceled),
						(ViewGroup)item.activity.findViewById(R.id.toast_layout_root));

				// Remove protocol messages
				item.contact.deleteProtocolMessages();
				break;

			default:
				break;
			}

		} catch (NotLoggedInException e) {
			Log.e(MessageItem.TAG, "Could not cancel KEX", e);
		} catch (NoSuchContactException e) {
			Log.e(MessageItem.TAG, "Could not cancel KEX", e);
		}
	}
}
