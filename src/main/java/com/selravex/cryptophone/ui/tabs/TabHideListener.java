/*
 * Callback a tab controller can call to make a listener stop its proximity handling.
 */
package com.selravex.cryptophone.ui.tabs;

public interface TabHideListener {

	public abstract void disableProximity();

}
