package com.ti.uia.host.decoder;

import java.math.BigInteger;

/**
 * A simple external symbol table interface. Allows UIA to use
 * any symbol table method without needing to know about the format.
 *
 */
public interface IExternalSymbolTable {

    /**
     * Lookup symbol by address
     * @param addr address
     * @return string symbol or null
     */
    public String getSymbolName(BigInteger addr);

    /**
     * Lookup function name by address
     * @param addr address
     * @return function name or null
     */
    public String getFunctionName(BigInteger addr);

    /**
     * Lookup string from the symbol table
     * @param addr address
     * @return a string or null if not found
     */
    public String getDataString(BigInteger addr);

    /**
     * Look up symbol value by name
     * @param name name of symbol to look up
     * @return value
     */
    public BigInteger getSymbolValue(String name);

    /**
     * Look up all data symbols at an address
     * @param addr address
     * @return array of strings of symbol names; the first entry is
     * used as the best candidate
     */
    public String [] lookupDataSymbol(BigInteger addr);

        /**
     * Look up all function names at an address
     * @param addr address
     * @return array of strings of function names; the first entry is
     * used as the best candidate
     */
    public String [] lookupFuncName(BigInteger addr);

    /**
     * Lookup the ISA that the table represents.
     * @return ISA identifier
     */
    public int getISA();
}
