/*
 * Checked exception whose only content is the message passed to Exception.
 */
package com.selravex.cryptophone.jsdblib;

@SuppressWarnings("serial")
public class NoSuchFolderException extends Exception {
	public NoSuchFolderException(String string) {
		super(string);
	} 

}
