package com.selravex.cryptophone.standin;

import com.selravex.cryptophone.PhoneControl;
import com.selravex.cryptophone.jsdblib.JSMessage;
import com.selravex.cryptophone.jsdblib.JSMessenger;
import com.selravex.cryptophone.jsdblib.JSMessengerImpl;
import com.selravex.cryptophone.jsdblib.NoSuchContactException;
import com.selravex.cryptophone.jsdblib.NotLoggedInException;
import com.selravex.cryptophone.standin.SecureStoreStandIn.Contact;
import com.selravex.cryptophone.standin.SecureStoreStandIn.Data;
import com.selravex.cryptophone.standin.SecureStoreStandIn.Message;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the natives of JSMessengerImpl (the crypto messenger of the native library): a
 * plain key exchange with the state numbers the UI uses, and messages encrypted with a key
 * derived from the two phone numbers. Wire texts: "#BINB-INVITE", "#BINC-ACCEPT",
 * "#BIND-CANCEL", and "#BINA" + Base64(IV + AES/GCM(body)) for a crypto message.
 */
@Implements(JSMessengerImpl.class)
public class ShadowJSMessengerImpl {

    static final String CRYPTO = "#BINA";
    static final String INVITE = "#BINB-INVITE";
    static final String ACCEPT = "#BINC-ACCEPT";
    static final String CANCEL = "#BIND-CANCEL";

    private static final int PROTOCOL_OUT = JSMessage.FLAG_PROTOCOL | JSMessage.FLAG_SENDPENDING;
    private static final Pattern WIRE = Pattern.compile("<message phone=\"([^\"]*)\" body=\"([^\"]*)\"");

    /** 0 or 32 -> 1, an invite in the outbox. */
    @Implementation
    protected static int InitiateKeyExchangeN(long contactptr) {
        return step(contactptr, new int[] {0, 32}, 1, "invitation sent", INVITE);
    }

    /** 16 -> 19, an accept in the outbox. */
    @Implementation
    protected static int AcceptKeyExchangeN(long contactptr) {
        return step(contactptr, new int[] {16}, 19, "invitation accepted", ACCEPT);
    }

    /** Any exchange -> 0, a cancel in the outbox; with none under way nothing happens. */
    @Implementation
    protected static int CancelKeyExchangeN(long contactptr) {
        return step(contactptr, null, 0, "key exchange cancelled", CANCEL);
    }

    /** 4 or 19 -> 32 for the right hash; a wrong one changes nothing. */
    @Implementation
    protected static int AckKexReadoutHashN(long contactptr, String otherHash) {
        try {
            Contact c = SecureStoreStandIn.contact(contactptr);
            if (c.kex != 4 && c.kex != 19) {
                return JSMessenger.W2M_ERROR_PROTOCOL_MISMATCH;
            }
            if (otherHash == null || !otherHash.trim().equalsIgnoreCase(readoutHash(SecureStoreStandIn.outNumber(c)))) {
                return JSMessenger.W2M_ERROR_KEX_FAILED;
            }
            SecureStoreStandIn.kexStep(c, 32, "readout hash verified, keyed");
            SecureStoreStandIn.save();
            return JSMessenger.W2M_SUCCESS;
        } catch (NotLoggedInException e) {
            return JSMessenger.W2M_ERROR_NOT_LOGGED_IN;
        } catch (NoSuchContactException e) {
            return JSMessenger.W2M_ERROR_GARBLED_DATA;
        }
    }

    /** Six characters from the two numbers, while an exchange has keys (states 3-5, 19, 20, 32); else null. */
    @Implementation
    protected static String GetKexReadoutHashN(long contactptr) {
        try {
            Contact c = SecureStoreStandIn.contact(contactptr);
            switch (c.kex) {
                case 3: case 4: case 5: case 19: case 20: case 32:
                    return readoutHash(SecureStoreStandIn.outNumber(c));
                default:
                    return null;
            }
        } catch (NotLoggedInException | NoSuchContactException e) {
            return null;
        }
    }

    @Implementation
    protected static int MessageToMessageN(long messageptr) {
        return SendCryptoMessageN(messageptr);
    }

    /** Encrypts the body for the keyed peer and puts the message in the outbox. */
    @Implementation
    protected static int SendCryptoMessageN(long messageptr) {
        try {
            Data d = SecureStoreStandIn.data();
            Message m = SecureStoreStandIn.message(messageptr);
            Contact peer = m == null ? null : d.contacts.get(m.peer);
            if (peer == null) {
                return JSMessenger.W2M_ERROR_GARBLED_DATA;
            }
            if (peer.kex != 32) {
                return JSMessenger.W2M_ERROR_NOT_KEYED;
            }
            m.cipher = encrypt(SecureStoreStandIn.outNumber(peer), m.body);
            m.flags = (m.flags | JSMessage.FLAG_SENDPENDING) & ~JSMessage.FLAG_DRAFT;
            SecureStoreStandIn.save();
            return JSMessenger.W2M_SUCCESS;
        } catch (NotLoggedInException e) {
            return JSMessenger.W2M_ERROR_NOT_LOGGED_IN;
        }
    }

    /**
     * Reads the inbox file {@code <message phone=".." body=".."/>} into the message: a protocol
     * text advances the sender's exchange (the message becomes a protocol message), a crypto text
     * from a keyed sender becomes an unread incoming message. On an error other than
     * W2M_ERROR_KEX_FAILED (an incoming cancel) the message is dropped again.
     */
    @Implementation
    protected static int WireToMessageN(String wire, long messageptr) {
        Data d;
        Message m;
        try {
            d = SecureStoreStandIn.data();
            m = SecureStoreStandIn.message(messageptr);
        } catch (NotLoggedInException e) {
            return JSMessenger.W2M_ERROR_NOT_LOGGED_IN;
        }
        if (m == null) {
            return JSMessenger.W2M_ERROR_GARBLED_DATA;
        }
        int result = readWire(d, m, wire);
        if (result < 0 && result != JSMessenger.W2M_ERROR_KEX_FAILED) {
            d.messages.remove(m.id);
        }
        SecureStoreStandIn.save();
        return result;
    }

    private static int readWire(Data d, Message m, String path) {
        String xml;
        try {
            xml = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return JSMessenger.W2M_ERROR_GARBLED_DATA;
        }
        Matcher wire = WIRE.matcher(xml);
        if (!wire.find()) {
            return JSMessenger.W2M_ERROR_GARBLED_DATA;
        }
        String phone = htmlDecode(wire.group(1));
        String text = htmlDecode(wire.group(2));
        Contact c = SecureStoreStandIn.findByNumber(d, phone, true);
        if (c == null) {
            c = SecureStoreStandIn.findByNumber(d, phone, false);
        }
        if (c == null) {
            return JSMessenger.W2M_ERROR_GARBLED_DATA;
        }
        m.peer = c.id;
        if (text.startsWith(CRYPTO)) {
            if (c.kex != 32) {
                return JSMessenger.W2M_ERROR_NOT_KEYED;
            }
            String body = decrypt(SecureStoreStandIn.outNumber(c), text);
            if (body == null) {
                return JSMessenger.W2M_ERROR_CANT_DECRYPT;
            }
            m.body = body;
            m.flags &= ~(JSMessage.FLAG_OUTGOING | JSMessage.FLAG_SENDPENDING | JSMessage.FLAG_READ);
            return JSMessenger.W2M_SUCCESS;
        }
        m.body = text;
        m.flags |= JSMessage.FLAG_PROTOCOL;
        if (text.startsWith(INVITE.substring(0, 5))) {
            SecureStoreStandIn.kexStep(c, 16, "invitation received");
            return JSMessenger.W2M_SUCCESS;
        }
        if (text.startsWith(ACCEPT.substring(0, 5))) {
            if (c.kex != 1) {
                return JSMessenger.W2M_ERROR_PROTOCOL_MISMATCH;
            }
            SecureStoreStandIn.kexStep(c, 4, "invitation accepted by the peer");
            return JSMessenger.W2M_SUCCESS;
        }
        if (text.startsWith(CANCEL.substring(0, 5))) {
            SecureStoreStandIn.kexStep(c, 0, "key exchange cancelled by the peer");
            return JSMessenger.W2M_ERROR_KEX_FAILED;
        }
        return JSMessenger.W2M_ERROR_GARBLED_DATA;
    }

    /** Moves the contact from one of the from states (null: any but 0) to state to, queueing text. */
    private static int step(long contactptr, int[] from, int to, String line, String text) {
        try {
            Data d = SecureStoreStandIn.data();
            Contact c = SecureStoreStandIn.contact(contactptr);
            if (from == null && c.kex == 0) {
                return JSMessenger.W2M_SUCCESS;
            }
            boolean allowed = from == null;
            for (int state : from == null ? new int[0] : from) {
                allowed |= c.kex == state;
            }
            if (!allowed) {
                return JSMessenger.W2M_ERROR_PROTOCOL_MISMATCH;
            }
            SecureStoreStandIn.kexStep(c, to, line);
            SecureStoreStandIn.queue(d, c, text, PROTOCOL_OUT);
            SecureStoreStandIn.save();
            return JSMessenger.W2M_SUCCESS;
        } catch (NotLoggedInException e) {
            return JSMessenger.W2M_ERROR_NOT_LOGGED_IN;
        } catch (NoSuchContactException e) {
            return JSMessenger.W2M_ERROR_GARBLED_DATA;
        }
    }

    // ---- shared with PeerStandIn: both ends derive the same values from the two numbers ----

    /** The two numbers (whitespace removed) in sorted order, joined by '|'. */
    private static String pair(String peerNumber) {
        String own = SecureStoreStandIn.strip(PhoneControl.getOwnNumber());
        String peer = SecureStoreStandIn.strip(peerNumber);
        return own.compareTo(peer) <= 0 ? own + "|" + peer : peer + "|" + own;
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Six upper-case hex digits, equal on both ends. */
    static String readoutHash(String peerNumber) {
        byte[] digest = sha256("readout|" + pair(peerNumber));
        return String.format("%02X%02X%02X", digest[0], digest[1], digest[2]);
    }

    /** "#BINA" + Base64(IV + AES/GCM(text)), with the key of this phone and the peer. */
    static String encrypt(String peerNumber, String text) {
        byte[] sealed = SecureStoreStandIn.seal(sha256("message|" + pair(peerNumber)),
                (text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
        return CRYPTO + Base64.getEncoder().encodeToString(sealed);
    }

    /** The text of a crypto wire text between this phone and the peer, null if it is none. */
    static String decrypt(String peerNumber, String wireText) {
        if (wireText == null || !wireText.startsWith(CRYPTO)) {
            return null;
        }
        try {
            byte[] sealed = Base64.getDecoder().decode(wireText.substring(CRYPTO.length()).trim());
            return new String(SecureStoreStandIn.open(sha256("message|" + pair(peerNumber)), sealed),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return null;
        }
    }

    /** Undoes TextUtils.htmlEncode. */
    private static String htmlDecode(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
    }
}
