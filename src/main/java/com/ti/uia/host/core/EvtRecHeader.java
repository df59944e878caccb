/*
 * Maps the 16-byte event packet header to and from its fields: word 0 holds the type and length,
 * word 1 the sequence count and logger id, word 3 the two addresses, and word 2 is written as
 * zero. Setters mask each value to its field width.
 */
package com.ti.uia.host.core;

/**
 * Header of an event packet (packet header types 2, 10, 11 and 12); its body is a run of event
 * records.
 */
public class EvtRecHeader extends AbstractMessage {

    private int eventLength;
    private int eventSequenceCount;
    private int loggerId;
    private int senderAdrs;
    private int destAdrs;

    @Override
    public void pack() {
        // Type 10 sits in the top four bits above a 28-bit length; for example, length 64 packs as
        // 0xA0000040.
        setWord(0, (UAPacket.TYPE_EVENT << 28) | eventLength);
        setWord(1, (eventSequenceCount << 16) | loggerId);
        setWord(2, 0);
        setWord(3, (destAdrs << 16) | senderAdrs);
    }

    @Override
    protected void unpack() throws IllegalMessageException {
        int word = getWord(0);
        // The unsigned shift keeps the type in 0 to 15 even when the first byte's top bit is set.
        int type = word >>> 28;
        if (type != 2 && type != 10 && type != 11 && type != 12) {
            throw new IllegalMessageException("Not an event packet header, type " + type);
        }
        eventLength = word & 0x0FFFFFFF;
        eventSequenceCount = getWord(1) >>> 16;
        loggerId = getWord(1) & 0xFFFF;
        destAdrs = getWord(3) >>> 16;
        senderAdrs = getWord(3) & 0xFFFF;
    }

    public int getEventLength() {
        return eventLength;
    }

    public void setEventLength(int eventLength) {
        // Masked to 28 bits so pack cannot overwrite the type bits.
        this.eventLength = eventLength & 0x0FFFFFFF;
    }

    public void setEventSequenceCount(int eventSequenceCount) {
        this.eventSequenceCount = eventSequenceCount & 0xFFFF;
    }

    public void setLoggerId(int loggerId) {
        this.loggerId = loggerId & 0xFFFF;
    }

    public void setSenderAdrs(int senderAdrs) {
        this.senderAdrs = senderAdrs & 0xFFFF;
    }

    public void setDestAdrs(int destAdrs) {
        this.destAdrs = destAdrs & 0xFFFF;
    }
}
