package com.selravex.cryptophone.standin;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import com.selravex.cryptophone.service.CryptoPhoneService;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the native phone engine (libcryptophone) and its server: the state machine behind
 * NativeIfImpl's natives (ShadowNativeIfImpl calls in here), its reports to the service over the
 * local socket, and the other side of calls and messages for tests and runs.
 *
 * States as CryptoPhoneService.refreshPhoneStatus maps them: 0 disconnected, 1 disabled,
 * 2 connecting, 3 connected, 4 in call, 5 ringing. The server is not contacted: with a cpip.ini
 * naming one and the network up, registering always succeeds, and the line is perfect.
 */
public final class PhoneEngineStandIn {
    private static final String TAG = "PhoneEngineStandIn";
    private static final String SOCKET_NAME = "/com/selravex/cpsocket";
    private static final int LINE_QUALITY = 5;

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 2;
    private static final int CONNECTED = 3;
    private static final int IN_CALL = 4;
    private static final int RINGING = 5;

    private static int state;
    private static boolean started;
    private static boolean networkUp = true;
    private static String peer;
    private static boolean outgoing;
    private static int historyMode = 1;
    private static boolean callMuted;
    private static int nextRequestId = 1;
    private static final List<String[]> sent = new ArrayList<>();
    private static Thread lastDelivery;
    // reset counts up, so a delivery still pending from an earlier test is dropped
    private static int generation;

    private static final Object socketLock = new Object();
    private static LocalSocket socket;
    private static OutputStream socketOut;

    private PhoneEngineStandIn() {
    }

    // ---- the other side, for tests and runs ----

    /**
     * Writes one engine event, e.g. "73" or "1|+49123", to the service's local socket. Dropped
     * when no service listens.
     */
    public static void report(String message) {
        synchronized (socketLock) {
            try {
                connectSocket();
                socketOut.write((message + "0xff").getBytes(StandardCharsets.UTF_8));
                socketOut.flush();
            } catch (IOException e) {
                Log.w(TAG, "no service to report [" + message + "] to: " + e.getMessage());
                closeSocket();
            }
        }
    }

    /** The other side calls this phone; it rings only while connected (idle), else nothing happens. */
    public static synchronized void incomingCall(String number) {
        if (state != CONNECTED) {
            return;
        }
        state = RINGING;
        peer = number;
        outgoing = false;
        report("1|" + number);
        report("10");
    }

    /** The other side ends the call (a ringing call that ends so is missed). */
    public static synchronized void peerHangsUp() {
        if (state == IN_CALL) {
            endCall(outgoing ? 1 : 0);
        } else if (state == RINGING) {
            String caller = peer;
            state = CONNECTED;
            peer = null;
            report("72|5|3"); // was ringing; reason 3: the peer disconnected
            report("18");
            report("20");
            addHistory(caller, 3);
        }
    }

    /** The other side sends an IP message; the engine hands it to the service. */
    public static void incomingMessage(String fromNumber, String payload) {
        callService("signalIncomingMessage", new Class<?>[] {String.class, String.class}, fromNumber, payload);
    }

    /** What the app sent with sendIPMessageN, in order: {recipient, text}. */
    public static synchronized List<String[]> sentMessages() {
        return new ArrayList<>(sent);
    }

    // ---- values the app handed to the engine, for checks ----

    /** The engine state, as getPhoneStateN returns it. */
    public static synchronized int phoneState() {
        return state;
    }

    /** setCallHistoryModeN: 1 log all calls, 2 only missed ones, 3 none. */
    public static synchronized int historyMode() {
        return historyMode;
    }

    public static synchronized boolean isCallMuted() {
        return callMuted;
    }

    // ---- the natives (ShadowNativeIfImpl) ----

    static synchronized void setCallHistoryMode(int mode) {
        historyMode = mode;
    }

    static synchronized void setCallMute(boolean muted) {
        callMuted = muted;
    }

    static synchronized boolean isInCall() {
        return state == IN_CALL;
    }

    /** The service's initAssets: connects to the service and registers; non-zero without cpip.ini. */
    static synchronized int startPhone() {
        synchronized (socketLock) {
            try {
                connectSocket();
            } catch (IOException e) {
                Log.w(TAG, "no service to connect to: " + e.getMessage());
            }
        }
        if (!config().containsKey("serveraddr")) {
            return 1;
        }
        started = true;
        if (networkUp) {
            register();
        }
        return 0;
    }

    static synchronized void connected() {
        networkUp = true;
        reconnect();
    }

    static synchronized void notConnected() {
        networkUp = false;
        if (started) {
            state = DISCONNECTED;
            peer = null;
            report("6");
        }
    }

    static synchronized void reconnect() {
        if (started && networkUp && state != IN_CALL && state != RINGING) {
            register();
        }
    }

    static synchronized boolean dial(String number) {
        if (state != CONNECTED) {
            return false;
        }
        state = IN_CALL;
        peer = number;
        outgoing = true;
        callSetUp();
        return true;
    }

    static synchronized void accept() {
        if (state == RINGING) {
            state = IN_CALL;
            callSetUp();
        }
    }

    static synchronized void hangup() {
        if (state == IN_CALL) {
            endCall(outgoing ? 1 : 0);
        } else if (state == RINGING) {
            endCall(2);
        }
    }

    static synchronized int sendIPMessage(String recipient, String text) {
        if (state < CONNECTED) {
            return -1;
        }
        int requestId = nextRequestId++;
        sent.add(new String[] {recipient, text});
        int sentIn = generation;
        Thread previous = lastDelivery;
        // delivered at once; reported a little later, as the app stores the request id after
        // sendIPMessageN returns, and after the delivery of the message sent before
        lastDelivery = new Thread(() -> {
            try {
                Thread.sleep(20);
                if (previous != null) {
                    previous.join();
                }
            } catch (InterruptedException e) {
                return;
            }
            synchronized (PhoneEngineStandIn.class) {
                if (sentIn != generation) {
                    return;
                }
            }
            callService("signalMessageDelivered", new Class<?>[] {int.class, int.class}, requestId, 1);
        }, "engine-delivery-" + requestId);
        lastDelivery.setDaemon(true);
        lastDelivery.start();
        return requestId;
    }

    static synchronized int getPhoneState() {
        return state;
    }

    /** The own number: cpip.ini's number=, "" without one. */
    static String ownNumber() {
        String number = config().get("number");
        return number == null ? "" : number;
    }

    static void reset() {
        synchronized (PhoneEngineStandIn.class) {
            state = DISCONNECTED;
            started = false;
            networkUp = true;
            peer = null;
            outgoing = false;
            historyMode = 1;
            callMuted = false;
            nextRequestId = 1;
            sent.clear();
            lastDelivery = null;
            generation++;
        }
        synchronized (socketLock) {
            closeSocket();
        }
    }

    // ---- inside ----

    private static void register() {
        state = CONNECTING;
        report("5");
        state = CONNECTED;
        report("7");
    }

    private static void callSetUp() {
        report("21");
        report("3|" + keyHash(ownNumber(), peer));
        report("70|" + LINE_QUALITY);
    }

    private static void endCall(int historyEvent) {
        String other = peer;
        state = CONNECTED;
        peer = null;
        report("18");
        report("20");
        addHistory(other, historyEvent);
    }

    /** event 0 incoming, 1 outgoing, 2 rejected, 3 missed; kept as the history mode says. */
    private static void addHistory(String phone, int event) {
        if (historyMode == 1 || (historyMode == 2 && event == 3)) {
            SecureStoreStandIn.addHistory(phone, event, System.currentTimeMillis() / 1000);
        }
    }

    /** Six characters from both numbers, the same on both ends of the call. */
    private static String keyHash(String a, String b) {
        String pair = a.compareTo(b) <= 0 ? a + "|" + b : b + "|" + a;
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(pair.getBytes(StandardCharsets.UTF_8));
            return String.format("%02X%02X%02X", d[0], d[1], d[2]);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void connectSocket() throws IOException {
        if (socketOut == null) {
            LocalSocket s = new LocalSocket();
            s.connect(new LocalSocketAddress(SOCKET_NAME, LocalSocketAddress.Namespace.ABSTRACT));
            socket = s;
            socketOut = s.getOutputStream();
        }
    }

    private static void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing an in-JVM pipe does not fail
            }
        }
        socket = null;
        socketOut = null;
    }

    /** cpip.ini's key=value lines; empty without the file. */
    private static Map<String, String> config() {
        File ini = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cpipcfg/cpip.ini");
        Map<String, String> values = new HashMap<>();
        if (!ini.isFile()) {
            return values;
        }
        try {
            for (String line : Files.readAllLines(ini.toPath(), StandardCharsets.UTF_8)) {
                int eq = line.indexOf('=');
                if (eq > 0) {
                    values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return values;
    }

    /** Calls a private method of the running service, as the engine did through JNI. */
    private static void callService(String method, Class<?>[] types, Object... args) {
        try {
            Field instance = CryptoPhoneService.class.getDeclaredField("instance");
            instance.setAccessible(true);
            Object service = instance.get(null);
            if (service == null) {
                Log.w(TAG, "no service for " + method);
                return;
            }
            Method m = CryptoPhoneService.class.getDeclaredMethod(method, types);
            m.setAccessible(true);
            m.invoke(service, args);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
