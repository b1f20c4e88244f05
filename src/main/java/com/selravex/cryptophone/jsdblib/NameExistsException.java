/*
 * Checked exception that carries the name already taken, readable through UnavailName.
 */
package com.selravex.cryptophone.jsdblib;

@SuppressWarnings("serial")
public class NameExistsException extends Exception {
	String _name;
	public NameExistsException(String name) {
		super(name);
		// Copies the name; a null name throws NullPointerException here.
		_name = new String(name);
	}
	
	public String UnavailName () {
		return _name;
	}
}
