package com.selravex.cryptophone.standin;

import com.selravex.cryptophone.jsdblib.JSContact;
import com.selravex.cryptophone.jsdblib.JSMessage;
import com.selravex.cryptophone.jsdblib.NoSuchContactException;
import com.selravex.cryptophone.jsdblib.NotLoggedInException;
import com.selravex.cryptophone.standin.SecureStoreStandIn.Data;
import com.selravex.cryptophone.standin.SecureStoreStandIn.Message;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the natives of JSContact (a contact of the native secure store): its fields,
 * key exchange state and history, its message thread, deletion. Handles are contact ids.
 */
@Implements(JSContact.class)
public class ShadowJSContact {

    @Implementation
    protected String getNameN(long ptr) throws NotLoggedInException, NoSuchContactException {
        return SecureStoreStandIn.contact(ptr).name;
    }

    @Implementation
    protected void setNameN(long ptr, String name) throws NotLoggedInException, NoSuchContactException {
        SecureStoreStandIn.contact(ptr).name = name == null ? "" : name;
        SecureStoreStandIn.save();
    }

    @Implementation
    protected String getIPNumberN(long ptr) throws NotLoggedInException, NoSuchContactException {
        return SecureStoreStandIn.contact(ptr).ip;
    }

    @Implementation
    protected void setIPNumberN(long ptr, String number) throws NotLoggedInException, NoSuchContactException {
        SecureStoreStandIn.contact(ptr).ip = number == null ? "" : number;
        SecureStoreStandIn.save();
    }

    @Implementation
    protected String getGSMNumberPrimaryN(long ptr) throws NotLoggedInException, NoSuchContactException {
        return SecureStoreStandIn.contact(ptr).gsm1;
    }

    @Implementation
    protected void setGSMNumberPrimaryN(long ptr, String number) throws NotLoggedInException, NoSuchContactException {
        SecureStoreStandIn.contact(ptr).gsm1 = number == null ? "" : number;
        SecureStoreStandIn.save();
    }

    @Implementation
    protected String getGSMNumberSecondaryN(long ptr) throws NotLoggedInException, NoSuchContactException {
        return SecureStoreStandIn.contact(ptr).gsm2;
    }

    @Implementation
    protected void setGSMNumberSecondaryN(long ptr, String number) throws NotLoggedInException, NoSuchContactException {
        SecureStoreStandIn.contact(ptr).gsm2 = number == null ? "" : number;
        SecureStoreStandIn.save();
    }

    @Implementation
    protected int getKEXStateN(long ptr) throws NotLoggedInException, NoSuchContactException {
        return SecureStoreStandIn.contact(ptr).kex;
    }

    @Implementation
    protected String getKEXHistoryN(long ptr) throws NotLoggedInException, NoSuchContactException {
        return SecureStoreStandIn.contact(ptr).kexHistory;
    }

    /** A message list handle: the messages whose peer this contact is, newest first. */
    @Implementation
    protected long getContactThreadN(long ptr) throws NotLoggedInException, NoSuchContactException {
        SecureStoreStandIn.contact(ptr);
        List<Message> thread = new ArrayList<>();
        for (Message m : SecureStoreStandIn.data().messages.values()) {
            if (m.peer == ptr) {
                thread.add(m);
            }
        }
        thread.sort((a, b) -> a.time != b.time ? Long.compare(b.time, a.time) : Long.compare(b.id, a.id));
        List<Long> ids = new ArrayList<>();
        for (Message m : thread) {
            ids.add(m.id);
        }
        return SecureStoreStandIn.newList(ids);
    }

    @Implementation
    protected void deleteProtocolMessagesN(long ptr) throws NotLoggedInException {
        // those still waiting in the outbox stay until they are sent
        SecureStoreStandIn.data().messages.values().removeIf(m -> m.peer == ptr
                && (m.flags & JSMessage.FLAG_PROTOCOL) != 0 && (m.flags & JSMessage.FLAG_SENDPENDING) == 0);
        SecureStoreStandIn.save();
    }

    /** Deletes the contact and the messages of its thread. */
    @Implementation
    protected boolean deleteFromDBN(long ptr) throws NotLoggedInException, NoSuchContactException {
        Data d = SecureStoreStandIn.data();
        SecureStoreStandIn.contact(ptr);
        d.contacts.remove(ptr);
        d.messages.values().removeIf(m -> m.peer == ptr);
        SecureStoreStandIn.save();
        return true;
    }
}
