package com.selravex.cryptophone.standin;

import com.selravex.cryptophone.jsdblib.JSMessageListImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the natives of JSMessageListImpl (a folder or thread of the native secure store):
 * the handle names a list of message ids taken when the list was made.
 */
@Implements(JSMessageListImpl.class)
public class ShadowJSMessageListImpl {

    @Implementation
    protected int sizeN(long ptr) {
        return SecureStoreStandIn.list(ptr).size();
    }

    /** The message handle at index, 0 for a bad index. */
    @Implementation
    protected long memberN(long ptr, int index) {
        return SecureStoreStandIn.member(ptr, index);
    }

    /** Releases the list handle only; the messages stay stored. */
    @Implementation
    protected void destroyN(long ptr) {
        SecureStoreStandIn.dropList(ptr);
    }
}
