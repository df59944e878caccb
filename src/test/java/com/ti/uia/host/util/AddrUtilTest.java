package com.ti.uia.host.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AddrUtilTest {

    @Test
    void subtractionThatBorrowsWrapsModulo2To64() {
        assertEquals(0xFFFFFFFFFFFFFFFFL, AddrUtil.subtractULong(1, 2));
        assertEquals(0xFFFFFFFFFFFFFF00L, AddrUtil.subtractULong(0, 0x100));
    }
}
