package com.selravex.cryptophone.standin;

import com.selravex.cryptophone.jsdblib.JSHistoryItem;
import com.selravex.cryptophone.jsdblib.NoSuchHistoryItemException;
import com.selravex.cryptophone.jsdblib.NotLoggedInException;
import com.selravex.cryptophone.standin.SecureStoreStandIn.Call;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the natives of JSHistoryItem (a call history entry of the native secure store):
 * the handle is the entry's id.
 */
@Implements(JSHistoryItem.class)
public class ShadowJSHistoryItem {

    @Implementation
    protected String getPhoneN(long ptr) throws NotLoggedInException, NoSuchHistoryItemException {
        return call(ptr).phone;
    }

    @Implementation
    protected long getEventN(long ptr) throws NotLoggedInException, NoSuchHistoryItemException {
        return call(ptr).event;
    }

    @Implementation
    protected long getTimestampN(long ptr) throws NotLoggedInException, NoSuchHistoryItemException {
        return call(ptr).time;
    }

    private static Call call(long ptr) throws NotLoggedInException, NoSuchHistoryItemException {
        SecureStoreStandIn.data();
        Call c = SecureStoreStandIn.call(ptr);
        if (c == null) {
            throw new NoSuchHistoryItemException("no history item " + ptr);
        }
        return c;
    }
}
