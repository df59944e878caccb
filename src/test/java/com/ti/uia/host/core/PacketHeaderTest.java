/*
 * Checks both packet header kinds. Each test packs a header with set values and reads the fields
 * back two ways: through the static UAPacket peek helpers, given a null first argument, and
 * through a fresh header's read. A further test checks that each header kind rejects bytes packed
 * by the other.
 */
package com.ti.uia.host.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PacketHeaderTest {

    @Test
    void messageHeaderPacksBigEndianAndReadsBack() throws Exception {
        UAMsgHeader header = new UAMsgHeader();
        header.setPayloadEndian(1);
        header.setCmdId(4);
        header.setMsgLength(24);
        header.setMsgType(UAMsgHeader.EnumMsgType.ERR);
        header.setServiceId(3);
        header.setSeqNum(0x1234);
        header.setTag(0x12345004);
        header.setDestAddr(1);
        header.setSrcAddr(-1);
        header.pack();
        byte[] raw = header.getRaw();

        // The fields come out most significant byte first: length 24 as 0x00 0x18 and sequence
        // 0x1234 as 0x12 0x34. The leading 0x98 is where peekHeaderType finds 9.
        assertArrayEquals(new byte[] {(byte) 0x98, 0x04, 0x00, 0x18, 0x20, 0x03, 0x12, 0x34}, Arrays.copyOf(raw, 8));
        assertEquals(9, UAPacket.peekHeaderType(null, raw, 0));
        assertEquals(24, UAPacket.peekRecLength(null, raw, 0));
        assertEquals(1, UAPacket.peekDestAddr(null, raw, 0));
        // A source address of -1 reads back as 0xFFFF, so the address field holds 16 bits and
        // comes back unsigned.
        assertEquals(0xFFFF, UAPacket.peekSrcAddr(null, raw, 0));

        UAMsgHeader read = new UAMsgHeader();
        read.read(raw, 0);
        assertEquals(1, read.getPayloadEndian());
        assertEquals(4, read.getCmdId());
        assertEquals(24, read.getMsgLength());
        assertEquals(UAMsgHeader.EnumMsgType.ERR, read.getMsgType());
        assertEquals(3, read.getServiceId());
        assertEquals(0x1234, read.getSeqNum());
        assertEquals(0x12345004, read.getTag());
        assertEquals(1, read.getDestAddr());
        assertEquals(0xFFFF, read.getSrcAddr());
    }

    @Test
    void eventHeaderPacksItsLengthAndAddresses() throws Exception {
        EvtRecHeader header = new EvtRecHeader();
        header.setEventLength(0x123456);
        header.setSenderAdrs(7);
        header.setDestAdrs(-1);
        header.pack();
        byte[] raw = header.getRaw();

        assertEquals(10, UAPacket.peekHeaderType(null, raw, 0));
        // 0x123456 needs 21 bits, so this shows that the event length field is wider than the
        // 16-bit address fields.
        assertEquals(0x123456, UAPacket.peekRecLength(null, raw, 0));
        assertEquals(0xFFFF, UAPacket.peekDestAddr(null, raw, 0));
        assertEquals(7, UAPacket.peekSrcAddr(null, raw, 0));
        EvtRecHeader read = new EvtRecHeader();
        read.read(raw, 0);
        assertEquals(0x123456, read.getEventLength());
    }

    @Test
    void headerRefusesBytesOfTheOtherKind() {
        EvtRecHeader event = new EvtRecHeader();
        event.pack();
        UAMsgHeader message = new UAMsgHeader();
        message.pack();

        // Even default-valued headers are rejected by the reader of the other kind, so read checks
        // the header kind rather than trusting the caller.
        assertThrows(AbstractMessage.IllegalMessageException.class, () -> new UAMsgHeader().read(event.getRaw(), 0));
        assertThrows(AbstractMessage.IllegalMessageException.class, () -> new EvtRecHeader().read(message.getRaw(), 0));
    }
}
