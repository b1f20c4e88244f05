package com.selravex.cryptophone.standin;

import com.selravex.cryptophone.jsdblib.JSMessageImpl;
import com.selravex.cryptophone.jsdblib.NotLoggedInException;
import com.selravex.cryptophone.standin.SecureStoreStandIn.Contact;
import com.selravex.cryptophone.standin.SecureStoreStandIn.Data;
import com.selravex.cryptophone.standin.SecureStoreStandIn.Message;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the natives of JSMessageImpl (a message or note of the native secure store): the
 * handle is the message id; setters write through, timestamps are seconds. A handle whose
 * message was deleted reads as empty and ignores changes.
 */
@Implements(JSMessageImpl.class)
public class ShadowJSMessageImpl {

    @Implementation
    protected long newEmptyN() throws NotLoggedInException {
        Message m = SecureStoreStandIn.newMessage(SecureStoreStandIn.data());
        SecureStoreStandIn.save();
        return m.id;
    }

    /** Releases the wrapper only; the message stays stored. */
    @Implementation
    protected void destroyN(long ptr) {
    }

    @Implementation
    protected static boolean deleteFromDBN(long ptr) throws NotLoggedInException {
        boolean removed = SecureStoreStandIn.data().messages.remove(ptr) != null;
        SecureStoreStandIn.save();
        return removed;
    }

    /** Makes the contact the message's peer (a message has one peer). */
    @Implementation
    protected void addPeerN(long ptr, long contact) throws NotLoggedInException {
        Message m = SecureStoreStandIn.message(ptr);
        if (m != null && SecureStoreStandIn.data().contacts.containsKey(contact)) {
            m.peer = contact;
            SecureStoreStandIn.save();
        }
    }

    /** A contact list handle holding the peer, if any. */
    @Implementation
    protected long getPeersN(long ptr) throws NotLoggedInException {
        Message m = SecureStoreStandIn.message(ptr);
        List<Long> ids = new ArrayList<>();
        if (m != null && SecureStoreStandIn.data().contacts.containsKey(m.peer)) {
            ids.add(m.peer);
        }
        return SecureStoreStandIn.newList(ids);
    }

    /** The peer's IP number, else its primary GSM number; "" without a peer. */
    @Implementation
    protected String getOutNumberN(long ptr) throws NotLoggedInException {
        Message m = SecureStoreStandIn.message(ptr);
        Data d = SecureStoreStandIn.data();
        Contact peer = m == null ? null : d.contacts.get(m.peer);
        return peer == null ? "" : SecureStoreStandIn.outNumber(peer);
    }

    @Implementation
    protected String getBodyN(long ptr) throws NotLoggedInException {
        Message m = SecureStoreStandIn.message(ptr);
        return m == null ? "" : m.body;
    }

    @Implementation
    protected void setBodyN(long ptr, String body) throws NotLoggedInException {
        Message m = SecureStoreStandIn.message(ptr);
        if (m != null) {
            m.body = body == null ? "" : body;
            SecureStoreStandIn.save();
        }
    }

    /** The text to send, "" if the messenger made none. */
    @Implementation
    protected String getCipherTextN(long ptr) throws NotLoggedInException {
        Message m = SecureStoreStandIn.message(ptr);
        return m == null ? "" : m.cipher;
    }

    @Implementation
    protected int getFlagsN(long ptr) throws NotLoggedInException {
        Message m = SecureStoreStandIn.message(ptr);
        return m == null ? 0 : m.flags;
    }

    @Implementation
    protected void setFlagN(long ptr, int flag) throws NotLoggedInException {
        Message m = SecureStoreStandIn.message(ptr);
        if (m != null) {
            m.flags |= flag;
            SecureStoreStandIn.save();
        }
    }

    @Implementation
    protected static void clearFlagN(long ptr, int flag) throws NotLoggedInException {
        Message m = SecureStoreStandIn.message(ptr);
        if (m != null) {
            m.flags &= ~flag;
            SecureStoreStandIn.save();
        }
    }

    /** Seconds since the epoch. */
    @Implementation
    protected long getTimestampN(long ptr) throws NotLoggedInException {
        Message m = SecureStoreStandIn.message(ptr);
        return m == null ? 0 : m.time;
    }

    /** Sets now. */
    @Implementation
    protected static void setTimestampN(long ptr) throws NotLoggedInException {
        Message m = SecureStoreStandIn.message(ptr);
        if (m != null) {
            m.time = System.currentTimeMillis() / 1000;
            SecureStoreStandIn.save();
        }
    }

    /** Takes seconds since the epoch as decimal digits; false for anything else. */
    @Implementation
    protected static boolean setTimestampStringN(long ptr, String timestamp) throws NotLoggedInException {
        Message m = SecureStoreStandIn.message(ptr);
        if (m == null || timestamp == null || !timestamp.trim().matches("\\d{1,18}")) {
            return false;
        }
        m.time = Long.parseLong(timestamp.trim());
        SecureStoreStandIn.save();
        return true;
    }
}
