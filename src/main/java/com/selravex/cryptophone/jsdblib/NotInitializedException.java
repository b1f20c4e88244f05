/*
 * Checked exception whose only content is the message passed to Exception.
 */
package com.selravex.cryptophone.jsdblib;

@SuppressWarnings("serial")
public class NotInitializedException extends Exception {
	public NotInitializedException(String string) {
		super(string);
	} 

}
