/*
 * Maps the 16-byte message header to and from its fields. pack writes the fields into the four
 * big-endian words of raw. unpack reads them back, rejecting any header whose type is not 9 or
 * whose message type is outside CMD, ACK and ERR. Setters mask values to their field widths, so
 * pack never lets one field spill into another.
 */
package com.ti.uia.host.core;

/**
 * Header of a command, ack or error message (packet header type 9).
 */
public class UAMsgHeader extends AbstractMessage {

    public enum EnumMsgType { CMD, ACK, ERR }

    private int serviceId;
    private int destAddr;
    private int srcAddr;
    private int cmdId;
    private int tag;
    private int seqNum;
    private int msgLength;
    private EnumMsgType msgType = EnumMsgType.CMD;
    private int payloadEndian;

    @Override
    public void pack() {
        // Type 9, the endian flag in bit 27, cmdId in bits 16 to 26 and the length in the low 16;
        // for example, cmdId 3 and length 20 give 0x90030014.
        setWord(0, (UAPacket.TYPE_MSG << 28) | (payloadEndian << 27) | (cmdId << 16) | msgLength);
        // The ordinal goes in the top four bits: CMD 0, ACK 1, ERR 2.
        setWord(1, (msgType.ordinal() << 28) | (serviceId << 16) | seqNum);
        setWord(2, tag);
        setWord(3, (destAddr << 16) | srcAddr);
    }

    @Override
    protected void unpack() throws IllegalMessageException {
        int word = getWord(0);
        if ((word >>> 28) != UAPacket.TYPE_MSG) {
            throw new IllegalMessageException("Not a message header, type " + (word >>> 28));
        }
        payloadEndian = (word >> 27) & 0x1;
        cmdId = (word >> 16) & 0x7FF;
        msgLength = word & 0xFFFF;
        word = getWord(1);
        // Values 3 to 15 would index past EnumMsgType.values(), so they are rejected first.
        if ((word >>> 28) >= EnumMsgType.values().length) {
            throw new IllegalMessageException("Unknown message type " + (word >>> 28));
        }
        msgType = EnumMsgType.values()[word >>> 28];
        serviceId = (word >> 16) & 0xFFF;
        seqNum = word & 0xFFFF;
        // The tag takes the whole of word 2.
        tag = getWord(2);
        destAddr = getWord(3) >>> 16;
        srcAddr = getWord(3) & 0xFFFF;
    }

    public int getServiceId() {
        return serviceId;
    }

    public void setServiceId(int serviceId) {
        // Twelve bits, so 0x1003 becomes 3.
        this.serviceId = serviceId & 0xFFF;
    }

    public int getDestAddr() {
        return destAddr;
    }

    public void setDestAddr(int destAddr) {
        this.destAddr = destAddr & 0xFFFF;
    }

    public int getSrcAddr() {
        return srcAddr;
    }

    public void setSrcAddr(int srcAddr) {
        this.srcAddr = srcAddr & 0xFFFF;
    }

    public int getCmdId() {
        return cmdId;
    }

    public void setCmdId(int cmdId) {
        this.cmdId = cmdId & 0x7FF;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public int getSeqNum() {
        return seqNum;
    }

    public void setSeqNum(int seqNum) {
        // Sixteen bits, so sequence numbers past 65535 wrap back to 0 and up.
        this.seqNum = seqNum & 0xFFFF;
    }

    public int getMsgLength() {
        return msgLength;
    }

    public void setMsgLength(int msgLength) {
        this.msgLength = msgLength & 0xFFFF;
    }

    public EnumMsgType getMsgType() {
        return msgType;
    }

    public void setMsgType(EnumMsgType msgType) {
        this.msgType = msgType;
    }

    public int getPayloadEndian() {
        return payloadEndian;
    }

    public void setPayloadEndian(int payloadEndian) {
        this.payloadEndian = payloadEndian & 0x1;
    }
}
