/*
 * Checked exception whose only content is the message passed to Exception.
 */
package com.selravex.cryptophone.jsdblib;

@SuppressWarnings("serial")
public class NotACryptoMessageException extends Exception {
	public NotACryptoMessageException(String string) {
		super(string);
	} 

}
