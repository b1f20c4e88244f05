/*
 * An unbounded blocking byte queue. Its InputStream and OutputStream views share one lock and one
 * closed flag, so closing either end closes both.
 */
package com.selravex.cryptophone.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayDeque;

/**
 * Stands in for the kernel buffer of a local socket, one direction: a blocking byte pipe between
 * threads (used by ShadowLocalSocket). read waits for data; after close, read drains what is left
 * and then returns -1, and write fails. Unlike java.io.PipedInputStream it does not care which
 * threads write or whether they are still alive.
 */
final class BytePipe {
    private final ArrayDeque<Byte> bytes = new ArrayDeque<>();
    private boolean closed;

    /**
     * A write never waits: the deque has no capacity, unlike a socket buffer, whose writer blocks
     * once the buffer is full.
     */
    synchronized void write(byte[] b, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("Broken pipe");
        }
        for (int i = 0; i < len; i++) {
            bytes.add(b[off + i]);
        }
        notifyAll();
    }

    /** Waits for at least one byte and returns what is there, up to len; -1 once closed and empty. */
    synchronized int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        while (bytes.isEmpty() && !closed) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
        if (bytes.isEmpty()) {
            return -1;
        }
        int n = 0;
        while (n < len && !bytes.isEmpty()) {
            b[off + n++] = bytes.poll();
        }
        return n;
    }

    synchronized void close() {
        closed = true;
        notifyAll();
    }

    InputStream input() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return BytePipe.this.read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return BytePipe.this.read(b, off, len);
            }

            @Override
            public void close() {
                BytePipe.this.close();
            }
        };
    }

    OutputStream output() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                BytePipe.this.write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                BytePipe.this.write(b, off, len);
            }

            @Override
            public void close() {
                BytePipe.this.close();
            }
        };
    }
}
