package com.ti.uia.host.util;

import java.math.BigInteger;

public class AddrUtil {
    
    /**
     * All 64 bits set, i.e. 2^64 - 1. checkUndef is false here because otherwise -1 would give
     * null.
     */
    static public BigInteger UndefValue = toBigInt(-1, false);

    /**
     * Converts SIGNED long to BigInteger as unsigned; -1 gives null
     * 
     * @param value
     * @return
     */
    static public BigInteger toBigInt(long value) {
        return toBigInt(value, true);
    }
    
    static private BigInteger toBigInt(long value, boolean checkUndef) {
        if (checkUndef == true) {
            if (value == -1)
                return null;
        }
        
        // The bits are copied big-endian and read as unsigned. For example, Long.MIN_VALUE gives
        // 9223372036854775808.
        byte[] barr = new byte[8];
        
        for (int i = barr.length - 1; i >= 0; i--) {
            barr[i] = (byte)(value & 0xff);
            value = value >> 8;
        }
        
        return new BigInteger(1, barr);
    }
    
    /**
     * Converts BigInteger as unsigned to SIGNED long; null gives -1
     * @param bigInt
     * @return
     */
    static public long toLong(BigInteger bigInt) {
        if (bigInt == null)
            return -1;
        
        // Values of 2^63 and above carry a leading zero sign byte. Shifting eight bytes into a
        // long keeps only the low 64 bits, so 2^64 - 1 comes back as -1.
        byte[] barr = bigInt.toByteArray();
        long addr = bigInt.signum() < 0 ? -1 : 0;
        
        for (int i = 0; i < barr.length; i++) {
            addr = (addr << 8) | (barr[i] & 0xff);
        }
        
        // Checked only when assertions are enabled.
        assert(addr == bigInt.longValue());
        
        return addr;
    }
    
    static public boolean isValid(BigInteger bigInt) {
        if (bigInt == null)
            return false;
        
        if (bigInt.compareTo(AddrUtil.UndefValue) == 0)
            return false;
        
        return true;
    }
    
    /**
     * Unsigned compare of unsigned long values
     * @param value1
     * @param value2
     * @return
     */
    static public int compareULong(long value1, long value2) {
        return toBigInt(value1, false).compareTo(toBigInt(value2, false));
    }
    
    /**
     * Add value2 to value1, treat both values as UNSIGNED
     * 
     * @param value1
     * @param value2
     * @return
     */
    static public long addULong(long value1, long value2) {
        // The sum wraps modulo 2^64. For example, addULong(0x7FFFFFFFFFFFFFFFL, 1) returns
        // Long.MIN_VALUE.
        return toLong(toBigInt(value1, false).add(toBigInt(value2, false)));
    }
    
    /**
     * Subtract value2 from value1, treat both values as UNSIGNED
     * 
     * @param value1
     * @param value2
     * @return
     */
    static public long subtractULong(long value1, long value2) {
        return toLong(toBigInt(value1, false).subtract(toBigInt(value2, false)));
    }
    
}
