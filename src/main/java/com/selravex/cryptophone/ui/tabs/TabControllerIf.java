package com.selravex.cryptophone.ui.tabs;

import com.selravex.cryptophone.jsdblib.JSContact;

/**
 * The Interface TabControllerIf.
 */
public interface TabControllerIf {
	
	/**
	 * Register hide listener.
	 *
	 * @param h the listener
	 */
	void registerHideListener(TabHideListener h);
	
	/**
	 * Show the call tab.
	 */
	void showSecureCall();
	
	/**
	 * Show the contacts tab.
	 */
	void showContacts();
	
	/**
	 * Open the editor for a new contact.
	 */
	void addContact();
	
	/**
	 * Ask for the login while the storage is locked.
	 */
	void requestLogin();
	
	/**
	 * Put the contact list back in place of the contact details.
	 */
	void closeContactDetails();
	
	/**
	 * Show dialpad.
	 */
	void showDialpad();
	/**
	 * Dial number.
	 * 
	 * @param number
	 *            the number
	 */
	void dialNumber(String number);

	/**
	 * Call contact.
	 * 
	 * @param id
	 *            the id
	 */
	void callContact(long id);

	/**
	 * Open the key exchange with the contact.
	 * 
	 * @param contact
	 *            the contact
	 */
	void openKeyExchange(JSContact contact);

	/**
	 * Open contact number.
	 * 
	 * @param contactPointer
	 *            the contact pointer
	 * @param number
	 *            the number
	 */
	void openContactNumber(long contactPointer, String number);

	/**
	 * Message contact.
	 * 
	 * @param contactId
	 *            the contact id
	 */
	void messageContact(long contactId);

	/**
	 * Edit the contact with this number.
	 * 
	 * @param number
	 *            on number
	 */
	void editContactByNumber(String number);

	/**
	 * Edit contact.
	 * 
	 * @param id
	 *            contact id
	 */
	void editContact(long id);

	/**
	 * Call number.
	 * 
	 * @param number
	 *            on number
	 */
	void callNumber(String number);

	/**
	 * Refresh tab.
	 */
	void refreshTab();

}
