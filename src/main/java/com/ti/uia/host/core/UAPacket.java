package com.ti.uia.host.core;

import com.ti.uia.host.decoder.TargetDecoder;

import java.nio.ByteBuffer;

/**
 * Reads the fields of a packet header in place. Packet headers are big-endian whatever the
 * target's byte order, so the decoder argument is not needed.
 */
public class UAPacket {

    static final int HEADER_SIZE = 16;
    static final int TYPE_MSG = 9;
    static final int TYPE_EVENT = 10;

    public static int peekHeaderType(TargetDecoder dec, byte[] buf, int pos) {
        return (buf[pos] >> 4) & 0xF;
    }

    /**
     * The packet's length in bytes, header included.
     */
    public static int peekRecLength(TargetDecoder dec, byte[] buf, int pos) {
        int word = ByteBuffer.wrap(buf).getInt(pos);
        return (peekHeaderType(dec, buf, pos) == TYPE_MSG) ? word & 0xFFFF : word & 0x0FFFFFFF;
    }

    public static int peekDestAddr(TargetDecoder dec, byte[] buf, int pos) {
        return ByteBuffer.wrap(buf).getInt(pos + 12) >>> 16;
    }

    public static int peekSrcAddr(TargetDecoder dec, byte[] buf, int pos) {
        return ByteBuffer.wrap(buf).getInt(pos + 12) & 0xFFFF;
    }
}
