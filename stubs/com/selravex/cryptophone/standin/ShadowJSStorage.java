package com.selravex.cryptophone.standin;

import com.selravex.cryptophone.jsdblib.JSMessage;
import com.selravex.cryptophone.jsdblib.JSStorage;
import com.selravex.cryptophone.jsdblib.NameExistsException;
import com.selravex.cryptophone.jsdblib.NoSuchContactException;
import com.selravex.cryptophone.jsdblib.NotLoggedInException;
import com.selravex.cryptophone.standin.SecureStoreStandIn.Contact;
import com.selravex.cryptophone.standin.SecureStoreStandIn.Data;
import com.selravex.cryptophone.standin.SecureStoreStandIn.Message;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the natives of JSStorage (native secure store): lock state, login, contact
 * lookup and creation, contact list and message folders. The data is in SecureStoreStandIn.
 */
@Implements(JSStorage.class)
public class ShadowJSStorage {

    /**
     * Clears all in-memory state of the store stand-in: locked, no pending history, no list
     * handles, no synced history lists (the files stay: each test has its own data dir).
     */
    @Resetter
    public static void reset() {
        SecureStoreStandIn.reset();
        ShadowJSHistoryListImpl.reset();
    }

    @Implementation
    protected void construct() {
        // the native store keeps its directory from the start (a restore renames it)
        SecureStoreStandIn.dir().mkdirs();
    }

    @Implementation
    protected boolean isInitialized() {
        return SecureStoreStandIn.filesExist();
    }

    @Implementation
    protected boolean isValid() {
        return SecureStoreStandIn.filesExist();
    }

    @Implementation
    protected boolean isUnlocked() {
        return SecureStoreStandIn.isUnlocked();
    }

    @Implementation
    protected boolean initializeN(String password) {
        return SecureStoreStandIn.initialize(password);
    }

    @Implementation
    protected boolean loginN(String password) {
        if (!SecureStoreStandIn.login(password)) {
            return false;
        }
        try {
            PhoneEngineStandIn.report("73");
        } catch (RuntimeException e) {
            // no engine connection: the store works without it
        }
        return true;
    }

    @Implementation
    protected void logout() {
        SecureStoreStandIn.lock();
        try {
            PhoneEngineStandIn.report("74");
        } catch (RuntimeException e) {
            // no engine connection: the store works without it
        }
    }

    @Implementation
    protected long findContactByPhoneN(String number, boolean simpleNumber)
            throws NotLoggedInException, NoSuchContactException {
        Contact c = SecureStoreStandIn.findByNumber(SecureStoreStandIn.data(), number, simpleNumber);
        if (c == null) {
            throw new NoSuchContactException("no contact with number " + number);
        }
        return c.id;
    }

    /** Throws NameExistsException (undeclared by JSStorage, as JNI can) for a taken name. */
    @Implementation
    protected long newContactN(String name) throws NotLoggedInException, NameExistsException {
        Data d = SecureStoreStandIn.data();
        String n = name == null ? "" : name;
        for (Contact c : d.contacts.values()) {
            if (c.name.equals(n)) {
                throw new NameExistsException(n);
            }
        }
        Contact c = new Contact();
        c.id = d.nextContact++;
        c.name = n;
        d.contacts.put(c.id, c);
        SecureStoreStandIn.save();
        return c.id;
    }

    /** A list handle of all contacts; 0 while locked. */
    @Implementation
    protected long filterContactsN() {
        try {
            return SecureStoreStandIn.newList(new ArrayList<>(SecureStoreStandIn.data().contacts.keySet()));
        } catch (NotLoggedInException e) {
            return 0;
        }
    }

    /** Inbox, Outbox, Drafts, Sent or Notes, oldest first; an unknown name gives an empty list. */
    @Implementation
    protected long getMessageListFromFolderN(String folder) throws NotLoggedInException {
        List<Long> ids = new ArrayList<>();
        for (Message m : SecureStoreStandIn.data().messages.values()) {
            if (folderOf(m.flags).equals(folder)) {
                ids.add(m.id);
            }
        }
        return SecureStoreStandIn.newList(ids);
    }

    /** Protocol messages (other than those waiting in the outbox) are in their contact's thread only. */
    private static String folderOf(int flags) {
        if ((flags & JSMessage.FLAG_NOTE) != 0) {
            return "Notes";
        }
        if ((flags & JSMessage.FLAG_SENDPENDING) != 0) {
            return "Outbox";
        }
        if ((flags & JSMessage.FLAG_PROTOCOL) != 0) {
            return "";
        }
        if ((flags & JSMessage.FLAG_DRAFT) != 0) {
            return "Drafts";
        }
        if ((flags & JSMessage.FLAG_OUTGOING) != 0) {
            return "Sent";
        }
        return "Inbox";
    }
}
