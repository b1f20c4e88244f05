/*
 * Orders contacts by the first message of each contact's thread. Contacts whose thread or first
 * message is missing or unreadable come last. A first message flagged FLAG_PROTOCOL sorts after
 * ordinary ones, unread messages come before read ones, and ties are broken by newest timestamp
 * first. A NotLoggedInException at any step makes the pair compare equal (0), because relation is
 * still 0 whenever one is thrown. The comparator is raw, so both arguments must be JSContact or
 * the casts in compare fail.
 */
package com.selravex.cryptophone;

import com.selravex.cryptophone.jsdblib.JSContact;
import com.selravex.cryptophone.jsdblib.JSMessage;
import com.selravex.cryptophone.jsdblib.JSMessageList;
import com.selravex.cryptophone.jsdblib.NoSuchContactException;
import com.selravex.cryptophone.jsdblib.NoSuchIndexException;
import com.selravex.cryptophone.jsdblib.NotLoggedInException;

import java.util.Comparator;

final class ConversationComparator implements Comparator {
	// Contacts whose thread or first message is missing sort after the others.
	private int compareThreads(JSContact contact1, JSContact contact2) {
		int relation = 0;

		JSMessageList thread1 = null;
		JSMessageList thread2 = null;

		boolean thread1Found = false;
		try {
			thread1 = contact1.getContactThread();
			thread1Found = true;
		} catch (NoSuchContactException e) {
		} catch (NoSuchIndexException e) {
		} catch (NotLoggedInException e) {
			return relation;
		}

		boolean thread2Found = false;
		try {
			thread2 = contact2.getContactThread();
			thread2Found = true;
		} catch (NoSuchContactException e) {
		} catch (NoSuchIndexException e) {
		} catch (NotLoggedInException e) {
			return relation;
		}

		// Example: contact1 without a thread and contact2 with one gives 1, so contact1 sorts
		// after; if neither has a thread the result stays 0.
		if (!thread1Found) {
			if (thread2Found) {
				relation = 1;
			}
		} else if (!thread2Found) {
			relation = -1;
		} else {
			JSMessage message1 = null;
			JSMessage message2 = null;

			boolean message1Retrieved = false;
			boolean message2Retrieved = false;
			try {
				// An empty thread leaves message1Retrieved false, so it ranks like a missing
				// thread.
				if (thread1.size() > 0) {
					message1 = thread1.getElementAt(0);
					message1Retrieved = true;
				}
			} catch (Exception e) {
			}
			try {
				if (thread2.size() > 0) {
					message2 = thread2.getElementAt(0);
					message2Retrieved = true;
				}
			} catch (Exception e) {
				// An unreadable first message counts as missing, as for the first thread.
			}
			if (!message1Retrieved) {
				if (message2Retrieved) {
					relation = 1;
				}
			} else if (!message2Retrieved) {
				relation = -1;
			} else {
				try {
					// Two protocol-flagged first messages leave relation at 0; isRead is only
					// reached when neither message is protocol-flagged.
					if (message1.testFlag(JSMessage.FLAG_PROTOCOL)) {
						if (!message2.testFlag(JSMessage.FLAG_PROTOCOL)) {
							relation = 1;
						}
					} else if (message2.testFlag(JSMessage.FLAG_PROTOCOL)) {
						relation = -1;
					} else if (!isRead(message1)) {
						if (!isRead(message2)) {
							// Negated so the newer message comes first: if message1 is later,
							// compareTo is positive and the relation becomes negative.
							relation = message1.getTimestamp().compareTo(
									message2.getTimestamp()) * -1;
						} else {
							relation = -1;
						}
					} else {
						if (!isRead(message2)) {
							relation = 1;
						} else {
							relation = message1.getTimestamp().compareTo(
									message2.getTimestamp()) * -1;
						}
					}
				} catch (NotLoggedInException e) {
					return relation;
				}
			}
		}
		return relation;
	}

	/**
	 * FLAG_PROTOCOL overrides FLAG_READ: such a message never counts as read.
	 */
	private static boolean isRead(JSMessage message) throws NotLoggedInException {
		boolean read;
		if (message.testFlag(JSMessage.FLAG_PROTOCOL)) {
			read = false;
		} else {
			read = message.testFlag(JSMessage.FLAG_READ);
		}
		return read;
	}

	@Override
	public final int compare(Object object1, Object object2) {
		return compareThreads((JSContact) object1, (JSContact) object2);
	}
}
