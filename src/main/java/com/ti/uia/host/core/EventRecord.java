/*
 * Plain holder for one decoded event record; reset sets every number to zero and both arrays to
 * null, so one instance can be refilled record after record.
 */
package com.ti.uia.host.core;

/**
 * One event record as BaseLoggerDecoder decodes it.
 */
public class EventRecord {

    public int recLength;
    public int payloadSize;
    public int type;
    public int priority;
    public int moduleID;
    public int eventID;
    public int endpointID;
    public int processID;
    public int sequenceNum;
    public long timestamp;
    public long[] args;
    public byte[] payload;

    public void reset() {
        recLength = 0;
        payloadSize = 0;
        type = 0;
        priority = 0;
        moduleID = 0;
        eventID = 0;
        endpointID = 0;
        processID = 0;
        sequenceNum = 0;
        timestamp = 0;
        args = null;
        payload = null;
    }
}
