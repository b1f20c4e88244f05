/*
 * Moves SMS payloads between the IP transport, on-disk inbox files and the message store. Incoming
 * payloads become XML files in the inbox folder through storeIncomingSms. processInbox decodes and
 * deletes each file, then always pushes the outbox, whose messages are sent on separate threads.
 * Transport callbacks come back through onMessageStatus, which updates the message flags. All
 * state is static: the inbox path and a listener set that hears about inbox passes, sends and
 * delivery changes.
 */
package com.selravex.cryptophone.sms;

import static com.selravex.cryptophone.utils.AppEnv.DEBUG;
import static com.selravex.cryptophone.utils.AppEnv.getDataDir;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.selravex.cryptophone.PhoneControl;
import com.selravex.cryptophone.SmsConversation;
import com.selravex.cryptophone.UiAlerts;
import com.selravex.cryptophone.jsdblib.JSContact;
import com.selravex.cryptophone.jsdblib.JSContactList;
import com.selravex.cryptophone.jsdblib.JSMessage;
import com.selravex.cryptophone.jsdblib.JSMessageList;
import com.selravex.cryptophone.jsdblib.JSMessenger;
import com.selravex.cryptophone.jsdblib.JSStorage;
import com.selravex.cryptophone.jsdblib.NotLoggedInException;
import com.selravex.cryptophone.mecrypt.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

public class SmsDispatcher {
	final static String TAG = SmsDispatcher.class.getName();

	// APP event listeners
	private static HashSet listeners = new HashSet(3);

	/**
	 * Both storeIncomingSms and processInbox use this folder. The trailing slash matters because
	 * file names are appended to it directly.
	 */
	private static String inboxPath = getDataDir() + "/inbox/";

	/** result: 0 sent, 1 delivered, 2 not delivered */
	protected static void onMessageStatus(Context context, int result, String number, JSMessage message) {
		try {
			// On sent, the message moves from pending to outgoing and gets a new timestamp.
			// Listeners are told even for protocol messages, which skip only the toast.
			if (result == 0) {

				// clear SENDPENDING, set OUTGOING
				message.clearFlag(JSMessage.FLAG_SENDPENDING);
				message.setFlag(JSMessage.FLAG_OUTGOING);
				message.setTimestamp();

				if (DEBUG) {
					Log.i(TAG, "Message FLAG SENDPENDING " + message.testFlag(JSMessage.FLAG_SENDPENDING));
				}
				if (DEBUG) {
					Log.i(TAG, "Message FLAG OUTGOING " + message.testFlag(JSMessage.FLAG_OUTGOING));
				}
				if (DEBUG) {
					Log.i(TAG, "Message SENT successfully to " + number);
				}

				if (!message.testFlag(JSMessage.FLAG_PROTOCOL)) {
					Toast.makeText(context, "Message successfully SENT to " + number, Toast.LENGTH_SHORT).show();
				}

				SmsDispatcher.notifyMessageSent();
			} else if (result == 1) {
				// The delivered and not-delivered flags clear each other, so after either branch
				// only one of the two holds. Protocol messages skip both the toast and the
				// listener notification here.
				message.clearFlag(JSMessage.FLAG_NOTDELIVERED);
				message.setFlag(JSMessage.FLAG_DELIVERED);
				if (!message.testFlag(JSMessage.FLAG_PROTOCOL)) {
					Toast.makeText(context, "Message successfully DELIVERED to " + number, Toast.LENGTH_SHORT).show();
					SmsDispatcher.notifyDeliveryChanged();

					if (DEBUG) {
						Log.i(TAG, "Message DELIVERED successfully to " + number);
					}
				}
			}

			// This mirrors the delivered branch with the flags swapped. Because result has one
			// value, at most one of the three branches runs.
			if (result == 2) {
				message.clearFlag(JSMessage.FLAG_DELIVERED);
				message.setFlag(JSMessage.FLAG_NOTDELIVERED);
				if (!message.testFlag(JSMessage.FLAG_PROTOCOL)) {
					Toast.makeText(context, "Message NOT DELIVERED to " + number, Toast.LENGTH_SHORT).show();
					SmsDispatcher.notifyDeliveryChanged();

					if (DEBUG) {
						Log.i(TAG, "Message NOT DELIVERED to " + number);
					}
				}
			}

		} catch (NotLoggedInException e) {
			Log.e(TAG, "Exception", e);
		}
	}

	/**
	 * The native WireToMessage decodes one inbox file into a new empty message. On a non-negative
	 * result for a protocol message, each peer's IP number is mapped to a GSM number. On a failed
	 * key exchange, the exchange with the first peer is cancelled. The file is deleted whatever
	 * the decode result was, but an exception thrown before the delete leaves it for the next
	 * pass.
	 */
	private static void processWireFile(Context context, String path) {
		try {
			JSMessage message = new JSMessage();
			message.newEmpty();
			message.setTimestamp();

			int res = JSMessenger.WireToMessage(path, message);
			if (DEBUG) {
				Log.i(TAG, "WireToMessage:" + String.valueOf(res));
			}

			if (res >= 0 && message.testFlag(JSMessage.FLAG_PROTOCOL)) {
				JSContactList list = message.getPeers();
				for (int i = 0; i < list.size(); i++) {
					JSContact contact = list.getElementAt(i);
					JSStorage.getInstance().ipNumber2gsmNumber(contact);
					if (isIpTransport() && contact.getIPNumber().isEmpty()
							&& contact.getIPNumber().compareTo(contact.getGSMNumberPrimary()) != 0) {
						contact.setIPNumber(contact.getGSMNumberPrimary());
					}
					int kxstate = contact.getKEXState();

					if (DEBUG) {
						Log.i(TAG, "->kxstate:" + kxstate);
					}
				}
			} else if (res == JSMessenger.W2M_ERROR_KEX_FAILED && message.testFlag(JSMessage.FLAG_PROTOCOL)) {
				JSContactList cancelPeers = message.getPeers();
				if (cancelPeers.size() > 0) {
					JSContact contact = cancelPeers.getElementAt(0);
					JSMessenger.CancelKeyExchange(contact);

					String cancelText = context.getString(R.string.kex_canceled);
					Toast.makeText(context, cancelText, Toast.LENGTH_SHORT).show();
				}
			}

			File file = new File(path);

			if (!file.delete()) {
				Log.e(TAG, "could not delete file:" + path);
			}

		} catch (NotLoggedInException e) {
			Log.e(TAG, "Exception", e);
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "Exception", e);
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
	}

	protected static void storeIncomingSms(Context context, String number, String body) {

		// HTML-escaping keeps quotes and angle brackets in the payload from breaking the single
		// XML element.
		String xml = String.format("<message phone=\"%s\" body=\"%s\"/>\n", encodeAttribute(number), encodeAttribute(body));
		String fname = "";

		// Names are the current second plus a counter, such as <time>_0.xml and then <time>_1.xml
		// if that name exists. After 1000 taken names the loop ends holding the _999 name, and
		// only an error is logged.
		int i = 0;
		while (i < 1000) {
			Date d = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
			fname = String.format(inboxPath + "%s_%d.xml", sdf.format(d), i);
			File t = new File(fname);
			if (!t.exists()) {
				break;
			}
			i++;
		}

		if (i == 1000) {
			Log.e(TAG, "possible problem to find a available filename");
		}
		try {
			File fp = new File(fname);
			// The inbox folder is created on first use. Closing the BufferedWriter also closes the
			// FileWriter under it.
			if (fp.getParentFile().exists() || fp.getParentFile().mkdirs()) {
				FileWriter fstream = new FileWriter(fp);
				try (BufferedWriter out = new BufferedWriter(fstream)) {
					out.write(xml);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			// not stored: nothing to notify
			return;
		}

		Intent intent = new Intent(context, SmsConversation.class);

		// Reference for pending intent
		intent.putExtra("CONTACT_GSM_NUMBER", number);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
		// extras. The notification therefore opens the conversation with the latest sender.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// No notification for messages with these prefixes
		if (!body.startsWith("#BINB") && !body.startsWith("#BINC") && !body.startsWith("#BIND") && !body.startsWith("#BINE")
				&& !body.startsWith("#BING") && !body.startsWith("#BINH") && !body.startsWith("#BINI") && !body.startsWith("#BINJ")) {

			// Payloads starting with any of the listed prefixes are stored but raise no
			// notification.
			UiAlerts.showNotificationWithIntent(context.getApplicationContext(), context.getString(R.string.csms_received),
					contentIntent);
		}
	}

	private static String encodeAttribute(String value) {
		// Null is returned unchanged, and String.format then writes it as the text null.
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	/** Register another class interested in SMS events */
	public static void addListener(SmsListener listener) {
		// Because the set is a HashSet, registering the same listener twice keeps one entry, and
		// it is notified once.
		listeners.add(listener);
	}

	public static boolean isGsmTransport() {
		// getTransportType only returns 2, so with the shown code this is false and isIpTransport
		// is true.
		return PendingSms.getTransportType() == 1;
	}

	/** @return true if the current transport is available */
	public static boolean isSenderReady(Context context) {
		return PendingSms.getSender().isAvailable();
	}

	/** Process messages from OUTBOX */
	public static void sendOutbox(Context context) {
		// The IP transport is used only when the phone state is 3, the same value
		// SmsSender.isAvailable checks. Otherwise the outbox stays untouched until the next call.
		if ((isIpTransport()) && (PhoneControl.getPhoneState() != 3)) {
			Log.e(TAG, "Not processing outbox as IP transport is not online");
		} else {
			try {
				JSMessageList messageList = JSStorage.getInstance().getOutbox();

				// Each message with a target number gets its own thread, so sends run side by side
				// and this method returns before any finishes. Cipher text is preferred, with the
				// plain body used when it is empty.
				for (int i = 0; i < messageList.size(); i++) {
					JSMessage message = messageList.getElementAt(i);
					String targetNumber = message.getOutNumber();
					String text = message.getCipherText();
					if (text.isEmpty()) {
						text = message.getBody();
					}

					if (targetNumber.length() > 0) {
						Thread sendMessage = new Thread(new SendTask(context, targetNumber, text,message));
						sendMessage.start();
					}
				}
			} catch (NotLoggedInException e) {
				Log.e(TAG, "Exception", e);
			}
		}
	}

	/** Unregister another class interested in SMS events */
	public static void removeListener(SmsListener listener) {
		listeners.remove(listener);
	}

	public static boolean isIpTransport() {
		return PendingSms.getTransportType() == 2;
	}

	/** Process messages from INBOX folder */
	public static void processInbox(Context context) {
		File directory = new File(inboxPath);
		// listFiles returns null if the folder is missing or unreadable, and then only the outbox
		// pass runs.
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				if (DEBUG) {
					Log.i(TAG, "INBOX processing " + file.getAbsolutePath());
				}
				try {
					SmsDispatcher.processWireFile(context, file.getAbsolutePath());
					// Listeners hear onInboxProcessed once per file, not once per pass.
					SmsDispatcher.notifyInboxProcessed();
				} catch (Exception e) {
					Log.e(TAG, "Exception when receiving msg:", e);
				}
			}
		}
		SmsDispatcher.sendOutbox(context);
	}

	/** SMS events dispatched to interested classes */
	private static void notifyInboxProcessed() {
		// The loop walks the live set, so listeners must not add or remove themselves from inside
		// a callback.
		for (Iterator it = listeners.iterator(); it.hasNext();) {
			SmsListener l = (SmsListener) it.next();
			l.onInboxProcessed();
		}
	}

	private static void notifyMessageSent() {
		for (Iterator it = listeners.iterator(); it.hasNext();) {
			SmsListener l = (SmsListener) it.next();
			l.onMessageSent();
		}
	}

	private static void notifyDeliveryChanged() {
		for (Iterator it = listeners.iterator(); it.hasNext();) {
			SmsListener l = (SmsListener) it.next();
			l.onDeliveryChanged();
		}
	}

}
