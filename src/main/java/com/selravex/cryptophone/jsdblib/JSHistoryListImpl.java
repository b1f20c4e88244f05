/*
 * Answers each list call through a native function that takes no handle, so the list's state lives
 * on the native side. getElementAt wraps the returned native handle in a JSHistoryItem.
 */
package com.selravex.cryptophone.jsdblib;

/**
 * Native-backed list of history items.
 */
public class JSHistoryListImpl extends JSHistoryList {

	protected JSHistoryListImpl() {	}
	
	@Override
	public JSHistoryItem getElementAt(int position) {
		long ptr = memberN(position);
		return new JSHistoryItem(ptr);
	}
	public native long memberN(int position);

	@Override
	public int size() {
		return sizeN();
	}
	public native int sizeN();
	
    @Override
    public void syncNow() {
    	syncNowN();
    }
    private native int syncNowN();

}
