package com.ti.uia.host.decoder;

/**
 * Reads values that the target wrote in its own byte order.
 */
public class TargetDecoder {

    private TargetType.Endianess endianess;

    public TargetDecoder(TargetType.Endianess endianess) {
        this.endianess = endianess;
    }

    /**
     * Reads numBytes (1..8) bytes at offset. With signExtend the top bit of the value read fills
     * the upper bits of the result.
     */
    public long decodeBytes(byte[] buf, int offset, int numBytes, boolean signExtend) {
        long value = 0;
        for (int i = 0; i < numBytes; i++) {
            int index = (endianess == TargetType.Endianess.BIG) ? offset + i : offset + numBytes - 1 - i;
            value = (value << 8) | (buf[index] & 0xFF);
        }
        if (signExtend && numBytes < 8) {
            int shift = 64 - 8 * numBytes;
            value = (value << shift) >> shift;
        }
        return value;
    }
}
