package com.ti.uia.host.core;

import java.io.IOException;

/**
 * Byte queue between the thread that receives event records and the thread that decodes them.
 * Reads never block: with nothing queued, read returns -1.
 */
public class InputStream extends java.io.InputStream {

    private byte[] buffer = new byte[4096];
    private int start = 0;
    private int end = 0;

    /**
     * Appends len bytes of b at the end of the queue.
     */
    public synchronized void write(byte[] b, int off, int len) {
        int size = end - start;
        if (end + len > buffer.length) {
            byte[] target = (size + len > buffer.length) ? new byte[Math.max(2 * buffer.length, size + len)] : buffer;
            System.arraycopy(buffer, start, target, 0, size);
            buffer = target;
            start = 0;
            end = size;
        }
        System.arraycopy(b, off, buffer, end, len);
        end += len;
    }

    /**
     * Copies up to len bytes from the head of the queue without taking them out.
     */
    public synchronized int peek(byte[] b, int off, int len) {
        int n = Math.min(len, end - start);
        System.arraycopy(buffer, start, b, off, n);
        return n;
    }

    @Override
    public synchronized int available() {
        return end - start;
    }

    @Override
    public synchronized int read() {
        if (start == end) {
            return -1;
        }
        return buffer[start++] & 0xFF;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int n = peek(b, off, len);
        if (n == 0) {
            return -1;
        }
        start += n;
        return n;
    }
}
