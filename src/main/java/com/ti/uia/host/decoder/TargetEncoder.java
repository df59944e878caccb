package com.ti.uia.host.decoder;

/**
 * Writes values in the target's byte order.
 */
public class TargetEncoder {

    private TargetType.Endianess endianess;

    public TargetEncoder(TargetType.Endianess endianess) {
        this.endianess = endianess;
    }

    /**
     * Writes the low numBytes (1..8) bytes of value at offset.
     */
    public void encodeBytes(byte[] buf, int offset, long value, int numBytes) {
        for (int i = 0; i < numBytes; i++) {
            int index = (endianess == TargetType.Endianess.BIG) ? offset + numBytes - 1 - i : offset + i;
            buf[index] = (byte) value;
            value >>= 8;
        }
    }
}
