/*
 * Exercises BaseLoggerDecoder on three hand-built records, in both byte orders. It covers decoding
 * from an array, where each call returns the bytes consumed, and an array cut short. It also
 * covers an InputStream that receives a record in two writes, and a header whose length is too
 * small to hold a header. Records are written with a TargetEncoder and read with a TargetDecoder
 * of the same order.
 */
package com.ti.uia.host.decoder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ti.uia.host.core.EventRecord;
import com.ti.uia.host.core.InputStream;
import com.ti.uia.host.core.InsufficientDataException;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class BaseLoggerDecoderTest {

    /** Three records of the given byte order, one after the other. */
    static byte[] records(TargetType.Endianess endianess) {
        TargetEncoder enc = new TargetEncoder(endianess);
        // 74 bytes hold records of 20, 32 and 22 bytes. The length in each header word must match
        // its slot, or the offsets 20 and 52 used below would not line up.
        byte[] buf = new byte[20 + 32 + 22];
        // MinSeq with a 32-bit timestamp: header, timestamp, event word, two args
        enc.encodeBytes(buf, 0, (9 << 27) | (20 << 16) | 0x1234, 4);
        enc.encodeBytes(buf, 4, 0x89ABCDEFL, 4);
        // The event word's high half, 7, becomes eventID and its low half, 3, becomes moduleID.
        enc.encodeBytes(buf, 8, (7 << 16) | 3, 4);
        // 0xFFFFFFFE checks that args come back as unsigned 32-bit values rather than as -2.
        enc.encodeBytes(buf, 12, 0xFFFFFFFEL, 4);
        enc.encodeBytes(buf, 16, 42, 4);
        // 64-bit timestamp, endpoint and process words, event word, two args
        enc.encodeBytes(buf, 20, (7 << 27) | (32 << 16) | 5, 4);
        // The lower timestamp word comes first: 2 here and 1 next decode to 0x100000002.
        enc.encodeBytes(buf, 24, 0x00000002L, 4);
        enc.encodeBytes(buf, 28, 0x00000001L, 4);
        // Only the low half, 0x42, is expected in endpointID. The 0xBB above it is not.
        enc.encodeBytes(buf, 32, 0x00BB0042, 4);
        enc.encodeBytes(buf, 36, 0x1234, 4);
        enc.encodeBytes(buf, 40, (9 << 16) | 8, 4);
        enc.encodeBytes(buf, 44, 0x55, 4);
        enc.encodeBytes(buf, 48, 0x66, 4);
        // 128-bit timestamp (two arg words) and a 6-byte payload that is no run of args
        enc.encodeBytes(buf, 52, (14 << 27) | (22 << 16) | 6, 4);
        // The decoded timestamp is 0x20 << 32 | 0x10, so the word at offset 60 forms the high
        // half.
        enc.encodeBytes(buf, 56, 0x10, 4);
        enc.encodeBytes(buf, 60, 0x20, 4);
        enc.encodeBytes(buf, 64, 1, 4);
        // These six bytes end the 22-byte record exactly, and they must come back unchanged in
        // payload in either byte order.
        for (int i = 0; i < 6; i++) {
            buf[68 + i] = (byte) (0xA0 + i);
        }
        return buf;
    }

    static BaseLoggerDecoder decoder(TargetType.Endianess endianess) {
        BaseLoggerDecoder decoder = new BaseLoggerDecoder();
        decoder.setDec(new TargetDecoder(endianess));
        return decoder;
    }

    @ParameterizedTest
    @EnumSource(TargetType.Endianess.class)
    void decodesEachRecordKindFromAnArray(TargetType.Endianess endianess) throws Exception {
        byte[] buf = records(endianess);
        BaseLoggerDecoder decoder = decoder(endianess);
        EventRecord rec = new EventRecord();

        // The same EventRecord is filled three times. Each return value is the record length,
        // which is the step to the next record's offset.
        assertEquals(20, decoder.decode(rec, buf, 0));
        // For this kind the sequence number comes out as 0x14, which is the length 20 packed into
        // the header, not the 0x1234 in its low half.
        assertEquals(0x14, rec.sequenceNum);
        assertEquals(0x89ABCDEFL, rec.timestamp);
        assertEquals(7, rec.eventID);
        assertEquals(3, rec.moduleID);
        assertArrayEquals(new long[] {0xFFFFFFFEL, 42}, rec.args);

        assertEquals(32, decoder.decode(rec, buf, 20));
        assertEquals(5, rec.sequenceNum);
        assertEquals(0x100000002L, rec.timestamp);
        assertEquals(0x42, rec.endpointID);
        assertEquals(0x1234, rec.processID);
        assertEquals(9, rec.eventID);
        assertArrayEquals(new long[] {0x55, 0x66}, rec.args);

        assertEquals(22, decoder.decode(rec, buf, 52));
        assertEquals(0x2000000010L, rec.timestamp);
        assertEquals(6, rec.sequenceNum);
        // args is cleared even though the previous decode into this object set it, so stale args
        // cannot leak between records.
        assertNull(rec.args);
        assertArrayEquals(new byte[] {(byte) 0xA0, (byte) 0xA1, (byte) 0xA2, (byte) 0xA3, (byte) 0xA4, (byte) 0xA5}, rec.payload);
    }

    @ParameterizedTest
    @EnumSource(TargetType.Endianess.class)
    void arrayShortOfTheRecordIsInsufficientData(TargetType.Endianess endianess) {
        // Cutting the array at 51 leaves 31 of the 32 bytes of the record at offset 20, which
        // gives the exact message.
        byte[] cut = Arrays.copyOf(records(endianess), 51);

        InsufficientDataException e = assertThrows(InsufficientDataException.class,
                () -> decoder(endianess).decode(new EventRecord(), cut, 20));
        assertEquals("Needed 32 bytes, 31 available", e.getMessage());
    }

    @Test
    void streamYieldsARecordOnlyOnceItHasAllOfIt() throws Exception {
        byte[] buf = records(TargetType.Endianess.LITTLE);
        BaseLoggerDecoder decoder = decoder(TargetType.Endianess.LITTLE);
        InputStream is = new InputStream();
        // 36 bytes are the whole 20-byte first record and 16 bytes of the 32-byte second one.
        is.write(buf, 0, 36);

        assertEquals(0x14, decoder.decode(is).sequenceNum);
        // A short record throws and leaves its bytes in the stream, with all 16 still available,
        // so the retry after the next write starts from the record's first byte.
        assertThrows(InsufficientDataException.class, () -> decoder.decode(is));
        assertEquals(16, is.available());

        // These 16 bytes complete the second record. The third is never written, so the stream
        // ends empty.
        is.write(buf, 36, 16);
        EventRecord second = decoder.decode(is);
        assertEquals(5, second.sequenceNum);
        assertEquals(0x100000002L, second.timestamp);
        assertEquals(0, is.available());
    }

    @Test
    void recordShorterThanItsHeaderIsCorrupt() {
        byte[] buf = new byte[8];
        // The header claims a length of 2 with all else zero, which is shorter than its own header
        // word. Any RuntimeException is accepted, even though all 8 bytes are present.
        new TargetEncoder(TargetType.Endianess.LITTLE).encodeBytes(buf, 0, 2 << 16, 4);
        InputStream is = new InputStream();
        is.write(buf, 0, buf.length);

        assertThrows(RuntimeException.class, () -> decoder(TargetType.Endianess.LITTLE).decode(is));
    }
}
