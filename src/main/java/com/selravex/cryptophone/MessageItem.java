package com.selravex.cryptophone;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import com.selravex.cryptophone.jsdblib.JSContact;
import com.selravex.cryptophone.jsdblib.JSMessage;
import com.selravex.cryptophone.jsdblib.JSStorage;
import com.selravex.cryptophone.jsdblib.NoSuchContactException;
import com.selravex.cryptophone.jsdblib.NotLoggedInException;

import java.util.Date;

/**
 * Holds either a contact key exchange or a message.
 */
public class MessageItem implements Comparable {
	static final String TAG = MessageItem.class.getName();

	private JSMessage message = null;
	JSContact contact = null;

	Activity activity = null;
	Context context = null;
	
	RefreshListener listener;
	
	private KexUi kex;
	
	/**
	 * The activity must implement RefreshListener, or the cast throws. The kex helper is created
	 * only if the contact is set and storage is unlocked at this moment. Otherwise the kex
	 * getters return "".
	 */
	public MessageItem(Activity activity, JSContact c) {
		this.activity = activity;
		this.listener = (RefreshListener)this.activity;
		this.context = activity.getApplicationContext();
		contact = c;
		kex = null;
		
		if (isContactReady())
			kex = new ContactKex(this, "");
	}
	
	/**
	 * A message item has no contact and no kex helper.
	 */
	public MessageItem(Activity activity, JSMessage m) {
		this.activity = activity;
		this.listener = (RefreshListener)this.activity;
		this.context = activity.getApplicationContext();
		message = m;
	}
	
	public static int getMaxProgress() {
		return 80;
	}
	
	/**
	 * These checks run on every call, so locking storage makes all getters fall back to their
	 * defaults.
	 */
	private boolean isContactReady() {
		return contact != null && JSStorage.getInstance().isUnlocked();
	}
	
	private boolean isSecureReady() {
		return kex != null && JSStorage.getInstance().isUnlocked();
	}
	
	public final boolean hasMessage() {
		return message != null && JSStorage.getInstance().isUnlocked();
	}
	
	/**
	 * True if FLAG_OUTGOING or FLAG_SENDPENDING is set. False when there is no message, storage is locked, or the
	 * flag lookup throws.
	 */
	public final boolean isEncrypted() {
		if (hasMessage()) {
			try {
				if (message.testFlag(JSMessage.FLAG_OUTGOING) ||
					message.testFlag(JSMessage.FLAG_SENDPENDING))
					return true;
			} catch (NotLoggedInException e) {
				Log.e(TAG, "NotLoggedInException", e);
			}
		}
		return false;
	}
	
	/**
	 * Incoming here means FLAG_SENDPENDING is not set.
	 */
	public final boolean isIncoming() {
		if (hasMessage()) {
			try {
				if (!message.testFlag(JSMessage.FLAG_SENDPENDING))
					return true;
			} catch (NotLoggedInException e) {
				Log.e(TAG, "NotLoggedInException", e);
			}
		}
		return false;
	}
	
	/**
	 * Order: contact items after messages, messages sorted by time descending.
	 */
	@Override
	public int compareTo(Object o) {
		// All contact items compare equal to each other and sort after messages. Messages
		// are ordered newest first. A lookup failure gives 0.
		MessageItem other = (MessageItem) o;
		
		// Both have a contact -> equal
		if (other.contact != null && contact != null)
			return 0;
		// Other MessageItem has contact -> this MessageItem comes first
		if (other.contact != null)
			return -1;
		// This MessageItem has contact -> other MessageItem comes first
		if (contact != null)
			return 1;
		
		try {
			return message.getTimestamp().compareTo(other.message.getTimestamp())*(-1);
		} catch (NotLoggedInException e) {}
		return 0;
	}
	
	public final boolean isPending() {
		if (hasMessage()) {
			try {
				return message.testFlag(JSMessage.FLAG_DELIVERED);
			} catch (NotLoggedInException e) {
				Log.e(TAG, "NotLoggedInException", e);
			}
		}
		return false;
	}
	
	public final boolean isFailed() {
		if (hasMessage()) {
			try {
				return message.testFlag(JSMessage.FLAG_NOTDELIVERED);
			} catch (NotLoggedInException e) {
				Log.e(TAG, "NotLoggedInException", e);
			}
		}
		return false;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof MessageItem) {
			MessageItem other = (MessageItem) o;
			
			// Any two contact items count as equal. Messages are equal when their
			// smessageidx matches.
			if ( other.contact != null && contact != null)
				return true;
			if (other.contact != null || contact != null)
				return false;
			return other.message.get_smessageidx() == message.get_smessageidx();
		} else {
			// For any other type this falls back to identity, which is false for any object other
			// than this one.
			return super.equals(o);
		}
	}

	public final JSMessage getMessage() {
		return message;
	}
	
	public final String getBody() {
		if (hasMessage()) {
			try {
				return message.getBody();
			} catch (NotLoggedInException e) {
				Log.e(TAG, "Could not get body", e);
			}
		}
		return "";
	}
	
	public final String getRelativeTime() {
		if (hasMessage()) {
			try {
				// Spans are shown at minute resolution, abbreviated.
				return DateUtils.getRelativeTimeSpanString(message.getTimestamp().getTime(), new Date().getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL).toString();
			} catch (NotLoggedInException e) {
				Log.e(TAG, "Could not get timestamp", e);
			}
		}
		return "";
	}
	
	public final String getHashPrefix() {
    	// The kex getters all return "" unless a kex helper exists and storage is unlocked.
    	return ((isSecureReady()) ? kex.getHashPrefix() : "");
	}
	
	public final String getHashSuffix() {
		return ((isSecureReady()) ? kex.getHashSuffix() : "");
	}
	
	public final String getPrimaryButtonText() {
		return ((isSecureReady()) ? kex.getPrimaryButtonText() : "");
	}
	
	public final String getCancelButtonText() {
		return ((isSecureReady()) ? kex.getCancelButtonText() : "");
	}
	
	public final String getStatusText() {
		return ((isSecureReady()) ? kex.getStatusText() : "");
	}

	public final int getProgress() {
		if (isContactReady()) {
			try {
				String history = contact.getKEXHistory();
				// Progress is the number of history lines times 10, so "a\nb\nc" gives 30.
				// Splitting "" yields one element, hence the reset to 0 below.
				int progress = history.split("\\n").length;
				if (history.length() == 0)
					progress = 0;
				return progress * 10;
			} catch (NotLoggedInException e) {
				Log.e(TAG, "Could not get progress value", e);
			} catch (NoSuchContactException e) {
				Log.e(TAG, "Could not get progress value", e);
			}
		}
		return 0;
	}
	
	/**
	 * Does nothing unless a kex helper exists and storage is unlocked.
	 */
	public final void performPrimaryAction() {
		if (isSecureReady())
			kex.performPrimaryAction();
	}
	
	/**
	 * Does nothing unless a kex helper exists and storage is unlocked.
	 */
	public final void cancelKeyExchange() {
		if (isSecureReady())
			kex.cancelKeyExchange();
	}
}
