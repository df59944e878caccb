/*
 * Checks AddrUtil's unsigned 64-bit arithmetic on longs, where results wrap modulo 2^64.
 */
package com.ti.uia.host.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AddrUtilTest {

    @Test
    void subtractionThatBorrowsWrapsModulo2To64() {
        assertEquals(0xFFFFFFFFFFFFFFFFL, AddrUtil.subtractULong(1, 2));
        assertEquals(0xFFFFFFFFFFFFFF00L, AddrUtil.subtractULong(0, 0x100));
    }

    @Test
    void allBitsSetIsTheLargestUnsignedValue() {
        // -1 has all 64 bits set, so it compares above 0 and adding 1 wraps to 0.
        assertTrue(AddrUtil.compareULong(-1, 0) > 0);
        assertEquals(0, AddrUtil.addULong(-1, 1));
        assertEquals(0xFFFFFFFFFFFFFFFEL, AddrUtil.subtractULong(-1, 1));
        assertEquals(1, AddrUtil.subtractULong(0, -1));
    }
}
