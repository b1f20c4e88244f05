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
	 * Show addressbook.
	 */
	void showAddressBook();
	
	/**
	 * Show favorites.
	 */
	void showFavorites();
	
	/**
	 * Show inbox.
	 */
	void showInbox();
	
	/**
	 * Show compose.
	 */
	void showCompose();
	
	/**
	 * Show call history.
	 */
	void showCallHistory();
	
	/**
	 * Show dialpad.
	 */
	void showDialpad();
	/**
	 * Open number.
	 * 
	 * @param number
	 *            the number
	 */
	void openNumber(String number);

	/**
	 * Open contact.
	 * 
	 * @param id
	 *            the id
	 */
	void openContact(long id);

	/**
	 * Open contact details.
	 * 
	 * @param contact
	 *            the contact
	 */
	void openContactDetails(JSContact contact);

	/**
	 * Open contact number.
	 * 
	 * @param number
	 *            the number
	 * @param contactId
	 *            the contact id
	 */
	void openContactNumber(long number, String contactId);

	/**
	 * Call contact.
	 * 
	 * @param contactId
	 *            the contact id
	 */
	void callContact(long contactId);

	/**
	 * Call number.
	 * 
	 * @param number
	 *            on number
	 */
	void callNumber(String number);

	/**
	 * Message contact.
	 * 
	 * @param id
	 *            contact id
	 */
	void messageContact(long id);

	/**
	 * message number.
	 * 
	 * @param number
	 *            on number
	 */
	void messageNumber(String number);

	/**
	 * Refresh tab.
	 */
	void refreshTab();

}
