package com.ti.uia.host.decoder;

import com.ti.uia.host.util.AddrUtil;

import java.math.BigInteger;
import java.util.HashMap;

/**
 * Named string tables keyed by long. BigInteger addresses are converted to a long with
 * AddrUtil.toLong before use as keys.
 */
public class LookupManager {
    String name;
    public HashMap<String , LookupTable> lookupTables = new HashMap<String, LookupTable>();


    // number of bits a handle is masked to; 0 or less disables masking
    public int defaultHandleSize = 0;

    public LookupManager(String name){
        this.name = name;
        // reset() is overridable and is called here before any subclass fields are initialized.
        reset();
    }

    protected LookupTable cacheTaskNameTable = new LookupTable("task");


    /**
     * Reset the lookup manager. Clears and removes all lookup tables
     */
    public void reset(){
        // clear all
        for(LookupTable table : lookupTables.values()){
            // Each table is cleared before the map is emptied, so a table someone obtained earlier
            // from getTable ends up empty too.
            table.clear();
        }
        lookupTables.clear();
    }


    /**
     * Create a new runtime lookup table of the given type. If a table of this type
     * already exists, it will be cleared. Since built-in tables are usually created in
     * the reset() method, it is advisable to not use reserved names to avoid accidentally
     * erasing the table
     *
     * @param keyword Type of runtime lookup table
     * @return the created or cleared table
     */
    public LookupTable createTable(String keyword){
        LookupTable lu;
        lu = lookupTables.get(keyword);

        // The existing object is kept, so references obtained earlier from getTable stay attached
        // to the map.
        if(lu != null){
            lu.clear();
        }
        else{
            lu = new LookupTable(keyword);
            lookupTables.put(keyword, lu);
        }
        return lu;
    }

    /**
     * Remove a runtime lookup table
     * @param keyword Type of lookup table to remove
     */
    public void removeTable(String keyword){
       lookupTables.remove(keyword);
    }

    /**
     * Returns a lookup table.
     * @param keyword Type of the runtime lookup table
     * @return The runtime lookup table of the given name, or null if no such table exists
     */
    public LookupTable getTable(String keyword){
         return lookupTables.get(keyword);
    }

    /**
     * Generic look up of the runtime lookup tables. See specialized looks up for convenience methods.
     * @param keyword Type of the runtime lookup table
     * @param addr Address of the string. BigInteger for all addresses, also the ones natively represented by long.
     * @return String value or null if the value is not present
     */
    public String lookup(String keyword,  BigInteger addr){
         LookupTable lu = lookupTables.get(keyword);
         if(lu == null){
            return null;
         }
         // An absent table and an absent key both return null.
         return lu.get(AddrUtil.toLong(addr));
    }

    /**
     *  Add a value to a runtime table.
     * @param keyword Type of the runtime lookup table
     * @param addr Address of the string. BigInteger for all addresses, also the ones natively represented by long.
     * @param value What the address is looked up for
     */
    public String put(String keyword,  BigInteger addr, String value){
         LookupTable lu = lookupTables.get(keyword);
         if(lu == null){
            // With no table of this name, the value is dropped and null is returned.
            return null;
         }
         return lu.put(AddrUtil.toLong(addr), value);
    }

    // mask a handle address to the given number of bits
    private long maskHandle(long addr, int mask){
        if(mask <= 0){
            return addr;
        }

        long maskVal;
        if(mask >= 64){
            // ~0 is the int -1, which widens to a long with all 64 bits set.
            maskVal = ~0;
        }
        else if(mask == 63){
            maskVal = 0x7FFFFFFFFFFFFFFFl;
        }
        else{
            // For example, mask 32 gives 0xFFFFFFFF, so 0x100001234 becomes 0x1234.
            maskVal = (1L << mask) - 1;
        }
        addr = maskVal & addr;
        return addr;
    }

    // mask a handle address to the default handle size
    public long maskHandle(long addr){
        return maskHandle(addr, defaultHandleSize);
    }


    // mask a handle address to the default handle size
    public BigInteger maskHandle(BigInteger addr){
        return AddrUtil.toBigInt(maskHandle(AddrUtil.toLong(addr)));
    }

    // mask a handle address to the given number of bits
    public BigInteger maskHandle(BigInteger addr, int mask){
        return AddrUtil.toBigInt(maskHandle(AddrUtil.toLong(addr), mask));
    }


    /**
     * Lookup table from a long key to a string value.
     */
    public class LookupTable {
        String name;
        public HashMap<Long, String> lookupTable = new HashMap<Long, String>();

        public LookupTable(String name){
            this.name = name;
        }

        public void clear(){
            lookupTable.clear();
        }

        public String get(long key){
            return lookupTable.get(key);
        }

        public String put(long key, String value){
            // Returns the previous value for the key, or null if there was none.
            return lookupTable.put(key, value);
        }
    }
}
