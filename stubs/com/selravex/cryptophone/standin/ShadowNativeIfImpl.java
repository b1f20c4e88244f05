package com.selravex.cryptophone.standin;

import com.selravex.cryptophone.NativeIfImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stands in for the natives of NativeIfImpl (the phone engine in libcryptophone): each hands over
 * to PhoneEngineStandIn, or to SecureStoreStandIn for the store's passphrase and erase. The
 * settings nothing reads back (data dir, audio, logging, ringer, GSM call, the UI's state) keep
 * Robolectric's default of a native: they do nothing.
 */
@Implements(NativeIfImpl.class)
public class ShadowNativeIfImpl {

    @Implementation
    protected static void setCallHistoryModeN(int mode) {
        PhoneEngineStandIn.setCallHistoryMode(mode);
    }

    @Implementation
    protected static void setCallMuteN(boolean muted) {
        PhoneEngineStandIn.setCallMute(muted);
    }

    @Implementation
    protected static int startPhoneN() {
        return PhoneEngineStandIn.startPhone();
    }

    @Implementation
    protected static void triggerAcceptN() {
        PhoneEngineStandIn.accept();
    }

    @Implementation
    protected static boolean triggerDialN(String number) {
        return PhoneEngineStandIn.dial(number);
    }

    @Implementation
    protected static void triggerHangupN() {
        PhoneEngineStandIn.hangup();
    }

    @Implementation
    protected static void triggerReconnectN() {
        PhoneEngineStandIn.reconnect();
    }

    @Implementation
    protected static int sendIPMessageN(String recipient, String text, long messageId) {
        return PhoneEngineStandIn.sendIPMessage(recipient, text);
    }

    @Implementation
    protected static int changePassphraseN(String oldPassphrase, String newPassphrase) {
        return SecureStoreStandIn.changePassphrase(oldPassphrase, newPassphrase);
    }

    @Implementation
    protected static int getPhoneStateN() {
        return PhoneEngineStandIn.getPhoneState();
    }

    @Implementation
    protected static void connectedN() {
        PhoneEngineStandIn.connected();
    }

    @Implementation
    protected static void notconnectedN() {
        PhoneEngineStandIn.notConnected();
    }

    @Implementation
    protected static boolean isInCallN() {
        return PhoneEngineStandIn.isInCall();
    }

    @Implementation
    protected static String getOwnNumberN() {
        return PhoneEngineStandIn.ownNumber();
    }

    @Implementation
    protected static void emergencyEraseN() {
        SecureStoreStandIn.erase();
    }

    @Resetter
    public static void reset() {
        PhoneEngineStandIn.reset();
    }
}
