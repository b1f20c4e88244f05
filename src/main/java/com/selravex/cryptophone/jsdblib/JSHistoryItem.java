/*
 * Read-only wrapper of a native call history handle. Each getter passes the stored handle to its
 * native and returns the result unchanged, throwing the declared exceptions when the native fails.
 */
package com.selravex.cryptophone.jsdblib;

/**
 * One call history entry of the native storage.
 */
public class JSHistoryItem {

	private long _sitemptr;

	public JSHistoryItem(long ptr) {
		_sitemptr = ptr;
	}

	private native String getPhoneN(long ptr) throws NotLoggedInException, NoSuchHistoryItemException;
	public String getPhone() throws NotLoggedInException, NoSuchHistoryItemException {
		return getPhoneN(_sitemptr);
	}

	// 0 incoming, 1 outgoing, 2 rejected, 3 missed
	private native long getEventN(long ptr) throws NotLoggedInException, NoSuchHistoryItemException;
	public long getEvent() throws NotLoggedInException, NoSuchHistoryItemException {
		return getEventN(_sitemptr);
	}

	// seconds since the epoch
	private native long getTimestampN(long ptr) throws NotLoggedInException, NoSuchHistoryItemException;
	/**
	 * The value is in seconds, so multiply by 1000 before building a java.util.Date; for example,
	 * 1700 becomes 1700000 ms.
	 */
	public long getTimestamp() throws NotLoggedInException, NoSuchHistoryItemException {
		return getTimestampN(_sitemptr);
	}
}
