/*
 * Checked exception whose only content is the message passed to Exception.
 */
package com.selravex.cryptophone.jsdblib;

@SuppressWarnings("serial")
public class NoSuchHistoryItemException extends Exception {
	public NoSuchHistoryItemException(String string) {
		super(string);
	} 

}
