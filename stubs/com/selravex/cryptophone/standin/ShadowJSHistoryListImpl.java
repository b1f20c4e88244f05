package com.selravex.cryptophone.standin;

import com.selravex.cryptophone.jsdblib.JSHistoryListImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the natives of JSHistoryListImpl (the call history of the native secure store):
 * syncNow takes the stored entries into this list, size and member read what it took.
 */
@Implements(JSHistoryListImpl.class)
public class ShadowJSHistoryListImpl {

    private static final Map<JSHistoryListImpl, List<Long>> synced =
            Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject
    private JSHistoryListImpl realList;

    @Resetter
    public static void reset() {
        synced.clear();
    }

    /** 0, or -1 while the store is locked (the list is then empty). */
    @Implementation
    protected int syncNowN() {
        synced.put(realList, SecureStoreStandIn.callIds());
        return SecureStoreStandIn.isUnlocked() ? 0 : -1;
    }

    @Implementation
    protected int sizeN() {
        return entries().size();
    }

    /** The history item handle at position, 0 for a bad position. */
    @Implementation
    protected long memberN(int position) {
        List<Long> ids = entries();
        return position >= 0 && position < ids.size() ? ids.get(position) : 0L;
    }

    private List<Long> entries() {
        List<Long> ids = synced.get(realList);
        return ids == null ? new ArrayList<>() : ids;
    }
}
