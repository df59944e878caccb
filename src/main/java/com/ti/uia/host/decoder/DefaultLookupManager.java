package com.ti.uia.host.decoder;

import com.ti.uia.host.core.Endpoint;

import java.math.BigInteger;

/**
* Management of all possible runtime look ups. 
* The manager keeps a lookup table for every type of lookup, 
* and allows access to the lookup tables with convenience methods.
*
* <p>
* A typical use is  
* </p>
* 
* <pre>
*  DefaultLookupManager mgr = new DefaultLookupManager();
*  mgr.addRefLookup(ref, data);
*  String name   = mgr.lookupRefString(ref);  
* </pre>
*/

public class DefaultLookupManager extends LookupManager {

    public static String TABLE_STATIC_SYMBOL = "symbol";
    public static String TABLE_STATIC_FUNCTION = "function";
    public static String TABLE_STATIC_TARGET_STRING = "targetString";
    public static String TABLE_RUNTIME_STRING = "runtimeString";
    public static String TABLE_RUNTIME_REF = "runtimeRef";

    /**
     * This is not a built-in table. Until createTable is called for it, lookup on it returns null
     * and put does nothing.
     */
    public static String TABLE_KERNELUSER = "user";

    Endpoint parentEndpoint;

    /**
     * super() calls reset(), which this class overrides. So the built-in tables exist once
     * construction ends, but addBuiltIn runs before this class's instance fields are initialized.
     */
    public DefaultLookupManager() {
        super("UIA_Default");
    }

    /**
     * Reset the lookup manager. Removes and recreates all built-in tables
     */
    public void reset(){
         super.reset();
         addBuiltIn();
    }

    /**
     * createTable clears any existing table of the same name, so calling this again empties all
     * built-in tables.
     */
    protected void addBuiltIn(){
        createTable(TABLE_STATIC_SYMBOL);
        createTable(TABLE_STATIC_FUNCTION);
        createTable(TABLE_STATIC_TARGET_STRING);
        // all runtime tables
        createTable(TABLE_RUNTIME_STRING);
        createTable(TABLE_RUNTIME_REF);
    }

    /**
     * Returns the first candidate, or null for a null or empty array.
     */
    String getBestSymbol(String [] candidates){
        String best = null;
        if(candidates != null && candidates.length > 0){
            best = candidates[0];
        }
        return best;
    }

    /**
     * Key is the address
     * @param addr Address to look up
     * @return symbol name or null if not found
     */
    public String lookupSymbolName(BigInteger addr){
        // Keys are masked to defaultHandleSize, so handles that differ only above the pointer
        // width share one entry.
        addr = maskHandle(addr);
        String name;
        // A stored null reads back the same as a missing key. An unresolved address therefore
        // queries symTable again on every call.
        name = lookup(TABLE_STATIC_SYMBOL, addr);
        if(name != null){
            return name;
        }

        // allow external symbol table
        if(symTable != null){
            name = getBestSymbol(symTable.lookupDataSymbol(addr));
        }

        // cache the result even if it is null
        put(TABLE_STATIC_SYMBOL, addr, name);

        return name;
    }

    String getBestFuncSymbol(String [] candidates){
        String best = null;
        if(candidates != null && candidates.length > 0){
            best = candidates[0];
        }
        return best;
    }

    /**
     * Key is the address
     * @param addr Address to look up
     * @return function name or null if not found
     */
    public String lookupFunctionName(BigInteger addr){
        addr = maskHandle(addr);
        String name;
        name = lookup(TABLE_STATIC_FUNCTION, addr);
        if(name != null){
            return name;
        }

        // allow external symbol table
        if(symTable != null){
            name = getBestFuncSymbol(symTable.lookupFuncName(addr));
        }

        // cache the result even if it is null
        put(TABLE_STATIC_FUNCTION, addr, name);

        return name;
    }


    /**
     * Key is the BigInteger address
     * @param addr Address to look up
     * @return target string or null if not found
     */
    public String lookupTargetString(BigInteger addr){
        addr = maskHandle(addr);
        String value;
        value = lookup(TABLE_STATIC_TARGET_STRING, addr);
        if(value != null){
            return value;
        }

        // allow external symbol table
        if(symTable != null){
            value = symTable.getDataString(addr);
        }

        // cache the result even if it is null
        put(TABLE_STATIC_TARGET_STRING, addr, value);

        return value;
    }


    /**
     * Key is the BigInteger address. The lookup first tries any runtime strings, and then
     * the static ones. If no value is found, the hex String representation of the masked
     * address is returned.
     *
     * @param addr Address
     * @return value looked up, or String representation of the address
     */
    public String lookupTargetStringEx(BigInteger addr){
        addr = maskHandle(addr);
        String value;
        value = lookup(TABLE_RUNTIME_STRING, addr);
        if(value == null){
            value = lookupTargetString(addr);
        }
        if(value == null){
            // Hex without a prefix; for example, 4096 becomes "1000".
            value = addr.toString(16);
        }
        return value;
    }

    /**
     * Requires both runtime tables to exist. If either one was removed, get returns null here.
     */
    void resetRuntimeTables() {
        // clear the runtime string table
        lookupTables.get(TABLE_RUNTIME_STRING).clear();
        // clear the runtime reference table
        lookupTables.get(TABLE_RUNTIME_REF).clear();

    }

    String bytesToString(byte bb[]){
        // Uses the platform default charset. The trim() in the callers also strips NUL padding,
        // because it removes every char <= U+0020.
        return new String(bb);
    }

    /**
     * Add a runtime direct content string lookup.<br>
     * Here we have content that has been sent down through the log stream
     * <p>
     * The bytes are converted to a string and trimmed to determine the string
     * associated with the val
     * </p>
     * @param moduleID Module for which this string occurs
     * @param val Handle used in logs to identify the value, usually a 32- or 64-bit value
     * @param bb array from which we extract the data
     */
    public String addStringLookup(BigInteger moduleID, BigInteger val, byte[] bb){
        String value = bytesToString(bb);
        value = value.trim();
        // Stored under val exactly as given, without maskHandle. lookupTargetStringEx looks up the
        // masked address, so the two match only when val already fits in defaultHandleSize bits.
        put(TABLE_RUNTIME_STRING, val, value);
        return value;
   }

    /**
     * Look up a value by address.
     * <p>
     * Looks only in the direct content string table.
     * </p>
     *
     * @param addr Address that indexes the given string
     * @return String or null if the string is not present
     */
    public String lookupRuntimeString(BigInteger addr){
        return lookup(TABLE_RUNTIME_STRING, addr);
    }


    /**
     * Add a runtime direct reference lookup
     * <p>
     * The bytes are converted to a string and trimmed to determine the string
     * associated with the val
     * </p>
     *
     * @param val Reference value for which this string occurs.
     * @param bb array from which we extract the data
     */
    public String addRefLookup(BigInteger val, byte[] bb){
        String value = bytesToString(bb);
        value = value.trim();
        put(TABLE_RUNTIME_REF, val, value);
        return value;
    }

    /**
     * Look up a string from the runtime direct reference table.
     *
     * @param refID The reference value
     * @return String or null if the string is not present
     */
    public String lookupRefString(BigInteger refID){
        return lookup(TABLE_RUNTIME_REF, refID);
    }

  /**
   * Return the parent for this lookup manager.
   * @return Parent endpoint, or null
   */
  public Endpoint getParentEndpoint() {
    return parentEndpoint;
  }

    public  void setParentEndpoint(Endpoint parentEndpoint) {
        this.parentEndpoint = parentEndpoint;
        if(parentEndpoint == null){
            // be forgiving
            defaultHandleSize = 0;
        }
        else{
            // For example, 32 bits masks handles to their low 32 bits.
            defaultHandleSize = parentEndpoint.getMetaModel().getPtrSizeInBits();
        }
  }

    IExternalSymbolTable symTable;
    public IExternalSymbolTable getSymTable() {
        return symTable;
    }

    public void setSymTable(IExternalSymbolTable symTable) {
        this.symTable = symTable;
    }

}
