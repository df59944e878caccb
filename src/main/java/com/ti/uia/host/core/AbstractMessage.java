package com.ti.uia.host.core;

import java.nio.ByteBuffer;

/**
 * A packet header: its raw bytes and the fields packed into them. The raw bytes are always in
 * network (big-endian) order.
 */
public abstract class AbstractMessage {

    protected byte[] raw = new byte[UAPacket.HEADER_SIZE];

    public byte[] getRaw() {
        return raw;
    }

    public int getRawSize() {
        return raw.length;
    }

    /**
     * Writes the fields into the raw bytes.
     */
    public abstract void pack();

    /**
     * Copies getRawSize() bytes from buf at pos and sets the fields from them.
     */
    public void read(byte[] buf, int pos) throws IllegalMessageException {
        System.arraycopy(buf, pos, raw, 0, raw.length);
        unpack();
    }

    protected abstract void unpack() throws IllegalMessageException;

    protected int getWord(int index) {
        return ByteBuffer.wrap(raw).getInt(4 * index);
    }

    protected void setWord(int index, int value) {
        ByteBuffer.wrap(raw).putInt(4 * index, value);
    }

    public static class IllegalMessageException extends Exception {

        private static final long serialVersionUID = 1L;

        public IllegalMessageException(String message) {
            super(message);
        }
    }
}
