package com.selravex.cryptophone.jsdblib;

import com.selravex.cryptophone.PhoneControl;
import com.selravex.cryptophone.sms.SmsDispatcher;

/**
 * Singleton front end to the native secure storage.
 */
public class JSStorage {
	
	private JSHistoryList 	_history;
	/**
	 * Process-wide instance. It is read and written only under the class lock of setInstance and
	 * getInstance.
	 */
	private static JSStorage _instance = null;
	
	/**
	 * These have the same values as the JSMessenger constants of the same names.
	 */
	private final static int W2M_ERROR_TEMPORARY_PRE_DECRYPT = -1;
    private final static int W2M_ERROR_TEMPORARY_POST_DECRYPT = -2;
	private final static int W2M_ERROR_CANT_DECRYPT = -3;
	private final static int W2M_ERROR_GARBLED_DATA = -4;
	private final static int W2M_ERROR_NOT_KEYED = -5;
	private final static int W2M_ERROR_PROTOCOL_MISMATCH = -6;
	private final static int W2M_SUCCESS_INCOMPLETE_MESSAGE = 1;

	/**
	 * construct() is not called here. Only getInstance() calls it, so an instance passed to
	 * setInstance gets no native setup from this class.
	 */
	public JSStorage() {
		super();
		
		_history = new JSHistoryList();
	}
	
	/**
	 * Use getInstance() to get Storage instance
	 */
	private native void construct();
	
	/**
	 * Null is ignored, so an installed instance cannot be cleared this way.
	 */
	public static synchronized void setInstance(JSStorage instance) {
		if (null != instance)
			_instance = instance;
	}
	
	/**
	 * Synchronized so that concurrent first calls create and construct exactly one instance.
	 */
	public static synchronized JSStorage getInstance() {
		if (null == _instance) {
			_instance = new JSStorage();
			_instance.construct();
		}
		return _instance;
	}
	
	/**
	 * Tests whether the storage has already been initialized or not.
	 * @return	true	When the storage has already been initialized.
	 * @return	false	When the storage has not yet been initialized.
	 */
	public native boolean isInitialized();

	/**
	 * Tests whether the storage is unlocked.
	 */
	public native boolean isUnlocked();

	public native boolean isNew();

	/**
	 * Test whether the storage is valid.
	 */
	public native boolean isValid();

	public native boolean initializeN(String password);

	public boolean initialize(String password) {
		return initializeN(password);
	}

	private native boolean loginN(String password);

	/**
	 * If this storage is not valid, throw an exception.
	 * @throws NotInitializedException 
	 */
	public boolean login(String password) throws NotInitializedException {
		if (!isValid())
			throw new NotInitializedException("A login attempt on an invalid secure storage");
	    // The number rewrite below runs after every login attempt, whether or not it succeeded.
	    // Its own failures are swallowed inside it.
	    boolean ok = loginN(password);
	    ipNumber2gsmNumber();
		return ok;
	}

	public native void logout();

	/**
	 * find JSContact by name. If there are more contacts with the same name, returns the first one, 
	 * If there are none, returns NULL.
	 */
    public JSContact findContactByName(String name) throws NotLoggedInException, NoSuchContactException {
        JSContactList cl = filterContacts();
        // Linear scan with an exact, case-sensitive match. The first match in list order wins.
        for (int i = 0; i < cl.size(); ++i) {
            JSContact c = cl.getElementAt(i);
            if (c.getName().compareTo(name) == 0) {
                return c;
            }
        }
        return null;
    }

	/**
	 * find JSContact by phone number.
	 */
	public JSContact findContactByPhone(String number, Boolean simpleNumber) throws NotLoggedInException, NoSuchContactException {
		// Always returns a new JSContact, never null. A null simpleNumber throws
		// NullPointerException when it is unboxed.
		return new JSContact(findContactByPhoneN(number, simpleNumber));
	}

	public native long findContactByPhoneN(String number, boolean simpleNumber) throws NotLoggedInException, NoSuchContactException;
	
	public native long newContactN(String name) throws NotLoggedInException;
	
	public JSContact initializeContact(String name) throws NotLoggedInException, NameExistsException {
		return new JSContact(newContactN(name));
	}

	/**
	 * Returns the contact list.
	 * @throws NotLoggedInException when the native side returns no list.
	 */
    public native long filterContactsN();
    public JSContactList filterContacts() throws NotLoggedInException {
    	long ptr = filterContactsN();
    	// A zero handle from the native side is taken to mean there is no session.
    	if (ptr == 0) throw new NotLoggedInException("not logged in");
    	return new JSContactList(ptr);
    }
	
	public native long getMessageListFromFolderN(String folder) throws NotLoggedInException;

	/**
	 * This function returns the messages of the named folder.
	 */
	public JSMessageList getMessageListFromFolder(String folder) throws NotLoggedInException {
		long ptr = getMessageListFromFolderN(folder);
		return new JSMessageList(ptr);
	}

	public JSMessageList getInbox() throws NotLoggedInException {
		return getMessageListFromFolder("Inbox");
	}

	public JSMessageList getOutbox() throws NotLoggedInException {
		return getMessageListFromFolder("Outbox");
	}

	public JSMessageList getDrafts() throws NotLoggedInException {
		return getMessageListFromFolder("Drafts");
	}

	public JSMessageList getSent() throws NotLoggedInException {
		return getMessageListFromFolder("Sent");
	}

	public JSMessageList getNotes() throws NotLoggedInException {
		return getMessageListFromFolder("Notes");
	}

	/**
	 * Syncs with native storage on every call, and always returns the same list object.
	 */
	public JSHistoryList getHistory() {
		_history.syncNow();
		return _history;
	}

    /**
    in case we use IP transport, this copies the IP number to contact's primary number; otherwise it restores the GSM number.
     */
    public void ipNumber2gsmNumber() {
    	// Any exception, including NotLoggedInException, silently ends the pass. Contacts already
    	// processed keep their changes.
    	try {
	        JSContactList l = filterContacts();
	        for (int i = 0; i < l.size(); ++i) {
	            ipNumber2gsmNumber(l.getElementAt(i));
	        }
    	} catch (Exception e) { }
    }

    public void ipNumber2gsmNumber(JSContact c) {
    	try {
	        // The prefix is the first four characters of the own number, so "+12345" gives "+123".
	        // A shorter number throws, and the contact is left unchanged.
	        String myCountryCodeGsm = PhoneControl.getOwnNumber().substring(0, 4);
	        // IP transport: a primary number that differs from the IP number is kept as secondary
	        // only when it lacks the own prefix. The IP number then becomes primary unless it is
	        // empty.
	        if (SmsDispatcher.isIpTransport()) {
	            if (c.getGSMNumberPrimary().compareTo(c.getIPNumber()) != 0) {
	                if (!c.getGSMNumberPrimary().startsWith(myCountryCodeGsm)) {
	                    c.setGSMNumberSecondary(c.getGSMNumberPrimary());
	                }
	                if (!c.getIPNumber().isEmpty()) {
	                	c.setGSMNumberPrimary(c.getIPNumber());
	                }
	            }
	        } else {
	            // Otherwise the swap is undone only when the primary equals the IP number and has
	            // the own prefix. In that case the secondary returns to primary and the secondary
	            // is cleared.
	            if (c.getIPNumber().compareTo(c.getGSMNumberPrimary()) == 0 && c.getGSMNumberPrimary().startsWith(myCountryCodeGsm)) {
	                c.setGSMNumberPrimary(c.getGSMNumberSecondary());
	                c.setGSMNumberSecondary("");
	            }
	        }
    	} catch (Exception e) {
    	}
    }
	
}
