package com.ti.uia.host.core;

/**
 * Thrown when fewer bytes are at hand than a whole record needs.
 */
public class InsufficientDataException extends Exception {

    private static final long serialVersionUID = 1L;

    public InsufficientDataException(int needed, int available) {
        super("Needed " + needed + " bytes, " + available + " available");
    }
}
