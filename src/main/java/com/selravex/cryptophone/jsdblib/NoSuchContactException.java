/*
 * Checked exception whose only content is the message passed to Exception.
 */
package com.selravex.cryptophone.jsdblib;

@SuppressWarnings("serial")
public class NoSuchContactException extends Exception {
	public NoSuchContactException(String string) {
		super(string);
	} 

}
