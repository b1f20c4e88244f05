/*
 * Thin wrapper around a native contact handle. Every public accessor passes the stored handle to
 * its private native and returns the result, so each call reads or writes the store directly, with
 * no caching in Java. Failures arrive as the declared checked exceptions. compareTo supplies the
 * natural ordering that Collections.sort uses on JSContact lists.
 */
package com.selravex.cryptophone.jsdblib;

/**
 * A contact of the native secure storage, identified by its handle.
 */
public class JSContact implements Comparable {

	/**
	 * The handle never changes after construction; equals and hashCode are not overridden, so two
	 * wrappers of the same handle are distinct objects to collections.
	 */
	private long _scontactidx;

	/**
	 * Accepts any long without a check, so a bad handle fails only when a native accessor is
	 * called.
	 */
	public JSContact(long ptr) {
		_scontactidx = ptr;
	}

	public long get_scontactidx() {
		return _scontactidx;
	}

	private native String getNameN(long ptr) throws NotLoggedInException, NoSuchContactException;
	public String getName() throws NotLoggedInException, NoSuchContactException {
		return getNameN(_scontactidx);
	}

	private native void setNameN(long ptr, String name) throws NotLoggedInException, NoSuchContactException;
	public void setName(String name) throws NotLoggedInException, NoSuchContactException {
		setNameN(_scontactidx, name);
	}

	private native String getIPNumberN(long ptr) throws NotLoggedInException, NoSuchContactException;
	public String getIPNumber() throws NotLoggedInException, NoSuchContactException {
		return getIPNumberN(_scontactidx);
	}

	private native void setIPNumberN(long ptr, String number) throws NotLoggedInException, NoSuchContactException;
	public void setIPNumber(String number) throws NotLoggedInException, NoSuchContactException {
		setIPNumberN(_scontactidx, number);
	}

	private native String getGSMNumberPrimaryN(long ptr) throws NotLoggedInException, NoSuchContactException;
	public String getGSMNumberPrimary() throws NotLoggedInException, NoSuchContactException {
		return getGSMNumberPrimaryN(_scontactidx);
	}

	private native void setGSMNumberPrimaryN(long ptr, String number) throws NotLoggedInException, NoSuchContactException;
	public void setGSMNumberPrimary(String number) throws NotLoggedInException, NoSuchContactException {
		setGSMNumberPrimaryN(_scontactidx, number);
	}

	private native String getGSMNumberSecondaryN(long ptr) throws NotLoggedInException, NoSuchContactException;
	public String getGSMNumberSecondary() throws NotLoggedInException, NoSuchContactException {
		return getGSMNumberSecondaryN(_scontactidx);
	}

	private native void setGSMNumberSecondaryN(long ptr, String number) throws NotLoggedInException, NoSuchContactException;
	public void setGSMNumberSecondary(String number) throws NotLoggedInException, NoSuchContactException {
		setGSMNumberSecondaryN(_scontactidx, number);
	}

	/**
	 * Key exchange state: 0 none, 1 invited, 4 accepted by the peer, 16 invitation received,
	 * 19 invitation accepted, 32 keyed, negative on errors.
	 */
	private native int getKEXStateN(long ptr) throws NotLoggedInException, NoSuchContactException;
	public int getKEXState() throws NotLoggedInException, NoSuchContactException {
		return getKEXStateN(_scontactidx);
	}

	// one line per key exchange step
	private native String getKEXHistoryN(long ptr) throws NotLoggedInException, NoSuchContactException;
	public String getKEXHistory() throws NotLoggedInException, NoSuchContactException {
		return getKEXHistoryN(_scontactidx);
	}

	// the messages exchanged with this contact, newest first
	private native long getContactThreadN(long ptr) throws NotLoggedInException, NoSuchContactException, NoSuchIndexException;
	/**
	 * Each call fetches a new native list handle, which callers walk by index from 0 to size()-1.
	 */
	public JSMessageList getContactThread() throws NotLoggedInException, NoSuchContactException, NoSuchIndexException {
		return new JSMessageList(getContactThreadN(_scontactidx));
	}

	private native void deleteProtocolMessagesN(long ptr) throws NotLoggedInException;
	/**
	 * Unlike the other accessors, this one declares no NoSuchContactException.
	 */
	public void deleteProtocolMessages() throws NotLoggedInException {
		deleteProtocolMessagesN(_scontactidx);
	}

	private native boolean deleteFromDBN(long ptr) throws NotLoggedInException, NoSuchContactException;
	/**
	 * Returns the native's boolean unchanged; _scontactidx keeps its value after the delete.
	 */
	public boolean deleteFromDB() throws NotLoggedInException, NoSuchContactException {
		return deleteFromDBN(_scontactidx);
	}

	/**
	 * Orders by name; contacts that cannot be read count as equal.
	 */
	@Override
	public int compareTo(Object another) {
		try {
			// For example, "anna" against "Bob" is negative, so anna sorts first regardless of
			// case. A non-JSContact argument throws ClassCastException, and a null name throws
			// NullPointerException; neither is caught.
			return getName().compareToIgnoreCase(((JSContact) another).getName());
		} catch (NotLoggedInException e) {
		} catch (NoSuchContactException e) {
		}
		return 0;
	}
}
