package com.selravex.cryptophone.standin;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stands in for android.net.LocalServerSocket (Robolectric has no sockets for it): the name is
 * bound in a registry inside the JVM, and ShadowLocalSocket.connect joins a client to it through
 * two BytePipes.
 */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private static final Map<String, ShadowLocalServerSocket> bound = new HashMap<>();

    /**
     * Waiting clients queue here without limit, unlike the bounded backlog of a real listening
     * socket.
     */
    private final BlockingQueue<LocalSocket> connecting = new LinkedBlockingQueue<>();
    private String name;

    @Implementation
    protected void __constructor__(String name) throws IOException {
        synchronized (bound) {
            if (bound.containsKey(name)) {
                throw new IOException("Address already in use");
            }
            bound.put(name, this);
            this.name = name;
        }
    }

    /**
     * Waits for the next client. After close no client can reach this socket any more, so a
     * thread waiting here waits for good: LocalSocketServer calls accept again after every
     * IOException, and a closed accept that kept throwing would make it spin.
     */
    @Implementation
    protected LocalSocket accept() throws IOException {
        try {
            return connecting.take();
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
    }

    @Implementation
    protected void close() {
        synchronized (bound) {
            if (bound.get(name) == this) {
                bound.remove(name);
            }
        }
    }

    /** Connects a client to the server bound to name: hands the server its end of the pipes. */
    static void connect(String name, ShadowLocalSocket client) throws IOException {
        ShadowLocalServerSocket server;
        synchronized (bound) {
            server = bound.get(name);
        }
        if (server == null) {
            throw new IOException("Connection refused");
        }
        BytePipe toServer = new BytePipe();
        BytePipe toClient = new BytePipe();
        client.attach(toClient, toServer);
        LocalSocket serverEnd = new LocalSocket();
        ((ShadowLocalSocket) Shadow.extract(serverEnd)).attach(toServer, toClient);
        server.connecting.add(serverEnd);
    }

    @Resetter
    public static void reset() {
        synchronized (bound) {
            bound.clear();
        }
    }
}
