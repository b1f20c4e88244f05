package com.selravex.cryptophone.standin;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

/**
 * Robolectric's hook after each test (it calls no @Resetter of shadows that a project lists
 * itself): the stand-ins and the device start the next test as a new phone would.
 */
public class StandInProvider implements ShadowProvider {

    @Override
    public void reset(ClassTracker tracker) {
        Device.reset();
        resetNatives();
        PhoneBookProvider.clear();
    }

    /** The memory of the native libraries and of the other stand-ins, as a new process has it. */
    static void resetNatives() {
        ShadowNativeIfImpl.reset();
        ShadowLocalServerSocket.reset();
        ShadowJSStorage.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
