/*
 * Checked exception whose only content is the message passed to Exception.
 */
package com.selravex.cryptophone.jsdblib;

@SuppressWarnings("serial")
public class NoSuchMessageException extends Exception {
	public NoSuchMessageException(String string) {
		super(string);
	} 

}
