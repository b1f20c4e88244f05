/*
 * Checked exception whose only content is the message passed to Exception.
 */
package com.selravex.cryptophone.jsdblib;

@SuppressWarnings("serial")
public class NoSuchIndexException extends Exception {
	public NoSuchIndexException(String string) {
		super(string);
	} 

}
