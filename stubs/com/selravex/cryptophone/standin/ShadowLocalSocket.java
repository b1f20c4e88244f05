package com.selravex.cryptophone.standin;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stands in for android.net.LocalSocket (Robolectric has no sockets for it): either end of a
 * connection made inside the JVM with ShadowLocalServerSocket. Closing one end ends the other's
 * input (read returns -1) and makes its writes fail.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private BytePipe in;
    private BytePipe out;

    synchronized void attach(BytePipe in, BytePipe out) {
        this.in = in;
        this.out = out;
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        synchronized (this) {
            if (in != null) {
                throw new IOException("already connected");
            }
        }
        // Only the name is used and the endpoint's namespace is ignored, so unlike Android, the
        // same name in different namespaces reaches the same server.
        ShadowLocalServerSocket.connect(endpoint.getName(), this);
    }

    @Implementation
    protected synchronized InputStream getInputStream() throws IOException {
        if (in == null) {
            throw new IOException("not connected");
        }
        return in.input();
    }

    @Implementation
    protected synchronized OutputStream getOutputStream() throws IOException {
        if (out == null) {
            throw new IOException("not connected");
        }
        return out.output();
    }

    @Implementation
    protected synchronized void close() {
        if (in != null) {
            in.close();
            out.close();
        }
    }
}
