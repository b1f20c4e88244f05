/*
 * Wrapper of a native list handle: size and getElementAt call the natives on every use, and
 * getElementAt wraps the member handle in a new JSContact each time. Valid indexes run from 0 to
 * size()-1.
 */
package com.selravex.cryptophone.jsdblib;

/**
 * Native list of contacts.
 */
public class JSContactList {

	private long _slistptr;

	public JSContactList(long ptr) {
		_slistptr = ptr;
	}

	private native int sizeN(long ptr);
	public int size() {
		return sizeN(_slistptr);
	}

	private native long memberN(long ptr, int index);
	public JSContact getElementAt(int index) {
		return new JSContact(memberN(_slistptr, index));
	}
}
