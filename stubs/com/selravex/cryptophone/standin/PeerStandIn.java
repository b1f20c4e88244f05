package com.selravex.cryptophone.standin;

/**
 * Stand-in for the other phone's messenger (the crypto protocol of the native library on the
 * peer's side), for tests and runs that play that phone: it gives the texts the peer would send,
 * to be handed to PhoneEngineStandIn.incomingMessage(peerNumber, text), and reads what this
 * phone sent to the peer. Both ends derive their key and readout hash from the two numbers.
 */
public final class PeerStandIn {

    private PeerStandIn() {
    }

    /** The peer invites this phone to a key exchange. */
    public static String inviteText() {
        return ShadowJSMessengerImpl.INVITE;
    }

    /** The peer accepts this phone's invitation. */
    public static String acceptText() {
        return ShadowJSMessengerImpl.ACCEPT;
    }

    /** The peer cancels the key exchange. */
    public static String cancelText() {
        return ShadowJSMessengerImpl.CANCEL;
    }

    /** A crypto message from the peer with this number, encrypted for this phone. */
    public static String cryptoText(String peerNumber, String text) {
        return ShadowJSMessengerImpl.encrypt(peerNumber, text);
    }

    /**
     * The text of a crypto message this phone sent to the peer with this number (the parts the
     * sender split it into joined again), or null if wireText is no such message.
     */
    public static String readText(String peerNumber, String wireText) {
        return ShadowJSMessengerImpl.decrypt(peerNumber, wireText);
    }

    /** The readout hash the peer with this number shows (equal to this phone's). */
    public static String readoutHash(String peerNumber) {
        return ShadowJSMessengerImpl.readoutHash(peerNumber);
    }
}
