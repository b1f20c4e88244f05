package com.selravex.cryptophone.standin;

import com.selravex.cryptophone.jsdblib.JSContactList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the natives of JSContactList (a contact list of the native secure store): the
 * handle names a list of contact ids taken when the list was made.
 */
@Implements(JSContactList.class)
public class ShadowJSContactList {

    @Implementation
    protected int sizeN(long ptr) {
        return SecureStoreStandIn.list(ptr).size();
    }

    /** The contact handle at index, 0 for a bad index. */
    @Implementation
    protected long memberN(long ptr, int index) {
        return SecureStoreStandIn.member(ptr, index);
    }
}
