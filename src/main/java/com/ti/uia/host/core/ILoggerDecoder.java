package com.ti.uia.host.core;

/**
 * Decodes event records from a stream or from a byte array.
 */
public interface ILoggerDecoder {

    EventRecord decode(InputStream is) throws InsufficientDataException;

    int decode(EventRecord result, InputStream is) throws InsufficientDataException;

    EventRecord decode(byte[] buff, int offset) throws InsufficientDataException;

    int decode(EventRecord event, byte[] buff, int offset) throws InsufficientDataException;
}
