package com.selravex.cryptophone.standin;

import com.selravex.cryptophone.jsdblib.NoSuchContactException;
import com.selravex.cryptophone.jsdblib.NotLoggedInException;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the secure store of the native library (cryptophone): the encrypted files
 * {@code <dataDir>/securestorage/SecStore.idx} (salt and passphrase check) and {@code SecStore.dat}
 * (contacts, messages, call history; AES/GCM with a PBKDF2 key), and the data of the unlocked
 * store. The jsdblib shadows work on it; the engine stand-in calls the three public methods.
 */
public final class SecureStoreStandIn {

    private SecureStoreStandIn() {
    }

    // ---- the data -------------------------------------------------------------------------

    static final class Contact {
        long id;
        String name = "";
        String ip = "";
        String gsm1 = "";
        String gsm2 = "";
        int kex;
        String kexHistory = "";
    }

    static final class Message {
        long id;
        int flags;
        long time;          // seconds
        String body = "";
        String cipher = "";
        long peer;          // contact id, 0 for none
    }

    static final class Call {
        long id;
        String phone = "";
        int event;
        long time;          // seconds
    }

    static final class Data {
        long nextContact = 1;
        long nextMessage = 1;
        long nextCall = 1;
        final Map<Long, Contact> contacts = new LinkedHashMap<>();
        final Map<Long, Message> messages = new LinkedHashMap<>();
        final List<Call> calls = new ArrayList<>();
    }

    private static final int IDX_MAGIC = 0x53534931; // "SSI1"
    private static final int ITERATIONS = 10000;

    /** The unlocked store; null while locked. */
    private static Data data;
    private static byte[] salt;
    private static byte[] check;
    private static byte[] key;
    /** Calls logged while the store was locked, written in at the next login. */
    private static final List<Call> pendingCalls = new ArrayList<>();
    /** Contact and message list handles (JSContactList, JSMessageList): ids in list order. */
    private static final Map<Long, List<Long>> lists = new ConcurrentHashMap<>();
    /** Never reset, so a finalizer of an old list cannot release a new one. */
    private static final AtomicLong nextList = new AtomicLong(1);

    // ---- the public API (engine stand-in) ------------------------------------------------

    /** The engine's changePassphraseN: 0 and the files re-keyed when old is right, non-zero otherwise. */
    public static synchronized int changePassphrase(String oldPassphrase, String newPassphrase) {
        byte[][] files = readFiles(oldPassphrase);
        if (files == null) {
            return -1;
        }
        byte[][] k = newKey(newPassphrase);
        writeFiles(k, files[3]);
        if (data != null) {
            salt = k[0];
            key = k[1];
            check = k[2];
        }
        return 0;
    }

    /** The engine's emergencyEraseN: locks the store and deletes its files. */
    public static synchronized void erase() {
        lock();
        pendingCalls.clear();
        idxFile().delete();
        datFile().delete();
    }

    /**
     * The engine logs a call that ended: event 0 incoming, 1 outgoing, 2 rejected, 3 missed;
     * timestamp in seconds.
     */
    public static synchronized void addHistory(String phone, int event, long timestampSeconds) {
        Call call = new Call();
        call.phone = phone == null ? "" : phone;
        call.event = event;
        call.time = timestampSeconds;
        if (data == null) {
            pendingCalls.add(call);
        } else {
            call.id = data.nextCall++;
            data.calls.add(call);
            save();
        }
    }

    // ---- lock state and files (JSStorage) --------------------------------------------------

    static synchronized void reset() {
        lock();
        pendingCalls.clear();
        lists.clear();
    }

    static synchronized boolean isUnlocked() {
        return data != null;
    }

    static boolean filesExist() {
        return idxFile().isFile() && datFile().isFile();
    }

    static synchronized boolean initialize(String passphrase) {
        lock();
        data = new Data();
        byte[][] k = newKey(passphrase);
        salt = k[0];
        key = k[1];
        check = k[2];
        takePendingCalls();
        save();
        return true;
    }

    /** True and unlocked (from the files) only for the right passphrase. */
    static synchronized boolean login(String passphrase) {
        byte[][] files = readFiles(passphrase);
        if (files == null) {
            return false;
        }
        try {
            data = deserialize(files[3]);
        } catch (IOException e) {
            return false;
        }
        salt = files[0];
        key = files[1];
        check = files[2];
        if (takePendingCalls()) {
            save();
        }
        return true;
    }

    /** Every change is already in the files, so locking only forgets the data. */
    static synchronized void lock() {
        data = null;
        salt = null;
        check = null;
        key = null;
    }

    /** The unlocked data; throws while locked. */
    static synchronized Data data() throws NotLoggedInException {
        if (data == null) {
            throw new NotLoggedInException("secure store locked");
        }
        return data;
    }

    /** Writes the unlocked data through to both files. */
    static synchronized void save() {
        if (data != null) {
            writeFiles(new byte[][] {salt, key, check}, serialize(data));
        }
    }

    private static boolean takePendingCalls() {
        for (Call call : pendingCalls) {
            call.id = data.nextCall++;
            data.calls.add(call);
        }
        boolean any = !pendingCalls.isEmpty();
        pendingCalls.clear();
        return any;
    }

    static File dir() {
        return new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "securestorage");
    }

    private static File idxFile() {
        return new File(dir(), "SecStore.idx");
    }

    private static File datFile() {
        return new File(dir(), "SecStore.dat");
    }

    /**
     * {salt, key, check, decrypted SecStore.dat}, or null for a wrong passphrase or missing or
     * damaged files.
     */
    private static byte[][] readFiles(String passphrase) {
        if (!filesExist()) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(read(idxFile())));
            if (in.readInt() != IDX_MAGIC) {
                return null;
            }
            byte[] fileSalt = new byte[16];
            byte[] fileCheck = new byte[32];
            in.readFully(fileSalt);
            in.readFully(fileCheck);
            byte[][] k = derive(passphrase, fileSalt);
            if (!MessageDigest.isEqual(k[1], fileCheck)) {
                return null;
            }
            return new byte[][] {fileSalt, k[0], fileCheck, open(k[0], read(datFile()))};
        } catch (IOException | GeneralSecurityException | UncheckedIOException e) {
            return null;
        }
    }

    /** k = {salt, key, check}. */
    private static void writeFiles(byte[][] k, byte[] plain) {
        try {
            dir().mkdirs();
            ByteArrayOutputStream idx = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(idx);
            out.writeInt(IDX_MAGIC);
            out.write(k[0]);
            out.write(k[2]);
            Files.write(idxFile().toPath(), idx.toByteArray());
            Files.write(datFile().toPath(), seal(k[1], plain));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- crypto ------------------------------------------------------------------------------

    /** A fresh salt and what it gives: {salt, key, check}. */
    private static byte[][] newKey(String passphrase) {
        byte[] newSalt = new byte[16];
        new SecureRandom().nextBytes(newSalt);
        byte[][] k = derive(passphrase, newSalt);
        return new byte[][] {newSalt, k[0], k[1]};
    }

    /** PBKDF2: {AES key, passphrase check}. */
    private static byte[][] derive(String passphrase, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec((passphrase == null ? "" : passphrase).toCharArray(), salt, ITERATIONS, 512);
            byte[] out = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return new byte[][] {Arrays.copyOfRange(out, 0, 32), Arrays.copyOfRange(out, 32, 64)};
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** AES/GCM: 12 byte IV followed by the cipher text. */
    static byte[] seal(byte[] aesKey, byte[] plain) {
        try {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, iv));
            byte[] body = cipher.doFinal(plain);
            byte[] out = Arrays.copyOf(iv, 12 + body.length);
            System.arraycopy(body, 0, out, 12, body.length);
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] open(byte[] aesKey, byte[] sealed) throws GeneralSecurityException {
        if (sealed.length < 12) {
            throw new GeneralSecurityException("too short");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, sealed, 0, 12));
        return cipher.doFinal(sealed, 12, sealed.length - 12);
    }

    // ---- serialisation (inside SecStore.dat) -------------------------------------------------

    private static byte[] serialize(Data d) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeLong(d.nextContact);
            out.writeLong(d.nextMessage);
            out.writeLong(d.nextCall);
            out.writeInt(d.contacts.size());
            for (Contact c : d.contacts.values()) {
                out.writeLong(c.id);
                writeString(out, c.name);
                writeString(out, c.ip);
                writeString(out, c.gsm1);
                writeString(out, c.gsm2);
                out.writeInt(c.kex);
                writeString(out, c.kexHistory);
            }
            out.writeInt(d.messages.size());
            for (Message m : d.messages.values()) {
                out.writeLong(m.id);
                out.writeInt(m.flags);
                out.writeLong(m.time);
                writeString(out, m.body);
                writeString(out, m.cipher);
                out.writeLong(m.peer);
            }
            out.writeInt(d.calls.size());
            for (Call c : d.calls) {
                out.writeLong(c.id);
                writeString(out, c.phone);
                out.writeInt(c.event);
                out.writeLong(c.time);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Data deserialize(byte[] plain) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
        Data d = new Data();
        d.nextContact = in.readLong();
        d.nextMessage = in.readLong();
        d.nextCall = in.readLong();
        for (int n = in.readInt(); n > 0; n--) {
            Contact c = new Contact();
            c.id = in.readLong();
            c.name = readString(in);
            c.ip = readString(in);
            c.gsm1 = readString(in);
            c.gsm2 = readString(in);
            c.kex = in.readInt();
            c.kexHistory = readString(in);
            d.contacts.put(c.id, c);
        }
        for (int n = in.readInt(); n > 0; n--) {
            Message m = new Message();
            m.id = in.readLong();
            m.flags = in.readInt();
            m.time = in.readLong();
            m.body = readString(in);
            m.cipher = readString(in);
            m.peer = in.readLong();
            d.messages.put(m.id, m);
        }
        for (int n = in.readInt(); n > 0; n--) {
            Call c = new Call();
            c.id = in.readLong();
            c.phone = readString(in);
            c.event = in.readInt();
            c.time = in.readLong();
            d.calls.add(c);
        }
        return d;
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    // ---- lookups used by the shadows ---------------------------------------------------------

    static Contact contact(long id) throws NotLoggedInException, NoSuchContactException {
        Contact c = data().contacts.get(id);
        if (c == null) {
            throw new NoSuchContactException("no contact " + id);
        }
        return c;
    }

    /** The message, or null for an unknown handle (its wrapper may outlive it). */
    static Message message(long id) throws NotLoggedInException {
        return data().messages.get(id);
    }

    /** The number messages to this contact go to: its IP number, else its primary GSM number. */
    static String outNumber(Contact c) {
        String ip = strip(c.ip);
        return ip.isEmpty() ? strip(c.gsm1) : ip;
    }

    /** The number without any whitespace ("" for null). */
    static String strip(String number) {
        return number == null ? "" : number.replaceAll("\\s+", "");
    }

    /** The contact having this number, or null: as IP number when ip, else as a GSM number. */
    static Contact findByNumber(Data d, String number, boolean ip) {
        String n = strip(number);
        if (n.isEmpty()) {
            return null;
        }
        for (Contact c : d.contacts.values()) {
            if (ip ? n.equals(strip(c.ip)) : n.equals(strip(c.gsm1)) || n.equals(strip(c.gsm2))) {
                return c;
            }
        }
        return null;
    }

    /** Adds one line to the contact's key exchange history. */
    static void kexStep(Contact c, int state, String text) {
        c.kex = state;
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + text;
        c.kexHistory = c.kexHistory.isEmpty() ? line : c.kexHistory + "\n" + line;
    }

    /** A stored message for the outbox, as the messenger queues it. */
    static Message queue(Data d, Contact peer, String text, int flags) {
        Message m = newMessage(d);
        m.flags = flags;
        m.peer = peer.id;
        m.body = text;
        m.cipher = text;
        return m;
    }

    static Message newMessage(Data d) {
        Message m = new Message();
        m.id = d.nextMessage++;
        m.time = System.currentTimeMillis() / 1000;
        d.messages.put(m.id, m);
        return m;
    }

    // ---- list handles ------------------------------------------------------------------------

    static long newList(List<Long> ids) {
        long handle = nextList.getAndIncrement();
        lists.put(handle, ids);
        return handle;
    }

    static List<Long> list(long handle) {
        List<Long> ids = lists.get(handle);
        return ids == null ? new ArrayList<>() : ids;
    }

    /** The id at index, 0 for a bad index or handle. */
    static long member(long handle, int index) {
        List<Long> ids = list(handle);
        return index >= 0 && index < ids.size() ? ids.get(index) : 0L;
    }

    static void dropList(long handle) {
        lists.remove(handle);
    }

    static synchronized List<Long> callIds() {
        List<Long> ids = new ArrayList<>();
        if (data != null) {
            for (Call c : data.calls) {
                ids.add(c.id);
            }
        }
        return ids;
    }

    static synchronized Call call(long id) {
        if (data != null) {
            for (Call c : data.calls) {
                if (c.id == id) {
                    return c;
                }
            }
        }
        return null;
    }
}
