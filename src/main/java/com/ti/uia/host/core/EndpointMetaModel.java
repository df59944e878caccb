package com.ti.uia.host.core;

import com.ti.uia.host.decoder.TargetType;

/**
 * What the metadata files tell of a target. Without them: little-endian, 32-bit pointers.
 */
public class EndpointMetaModel {

    private TargetType.Endianess endianess = TargetType.Endianess.LITTLE;
    private int ptrSizeInBits = 32;

    public TargetType.Endianess getEndianess() {
        return endianess;
    }

    public void setEndianess(TargetType.Endianess endianess) {
        this.endianess = endianess;
    }

    public int getPtrSizeInBits() {
        return ptrSizeInBits;
    }

    public void setPtrSizeInBits(int ptrSizeInBits) {
        this.ptrSizeInBits = ptrSizeInBits;
    }
}
