package com.ti.uia.host.decoder;

import com.ti.uia.host.core.EventRecord;
import com.ti.uia.host.core.ILoggerDecoder;
import com.ti.uia.host.core.InputStream;
import com.ti.uia.host.core.InsufficientDataException;

import java.io.IOException;

/**
 * Decodes UIA logger records from a stream or a byte array. dec must be set through setDec before
 * any decode. Instances are not for concurrent use: the ping-pong records and the header and arg
 * scratch arrays are shared by every call.
 */
public class BaseLoggerDecoder implements ILoggerDecoder{

    protected TargetDecoder dec;
    /**
     * Payloads larger than maxArgs*argWordSize bytes (8*4 = 32 by default) yield only the first
     * maxArgs words as args.
     */
    protected int maxArgs = 8;
    protected PingPongRecords dualRecords = new PingPongRecords();
    /**
     * Staging buffer for stream reads. It only grows, and its offset stays 0, so records are
     * always copied to its start.
     */
    ByteBuffer defaultBuffer = new ByteBuffer(128);

    public BaseLoggerDecoder() {
    }

    /*
     * Protocol version 1 can be summarized below:
     * - Type_Event: just the payload without [Tstamp] (see below)
     * - Type_Event_64T: full Event Record header
     * 
     * Protocol version 2 can be summarized below:
     * - Type_Event: just the payload without [Tstamp] (see below)
     * - Type_Event_64T: full Event Record header
     * 
     */
    
    public static final int
                    Type_Event                          = 0,  // LoggerCore: All Event, 16bit EventID.
                    Type_Event_64TS                     = 1,  // LoggerCore: Timestamp_64T_Base, All Event, 16bit EventID.
                    Type_EventWithSnapshotID            = 2,  // UIA: Snapshot, All Event, 16bit EventID.
                    Type_EventWithSnapshotID_64TS       = 3,  // UIA: Timestamp_64TALL_SNAPSHOTBase, All Event, 16bit EventID.
                    Type_EventWithEndpointID            = 4,  // LoggerCore: EndpointInfo, All Event, 16bit EventID.
                    Type_EventWithEndpointID_64TS       = 5,  // LoggerCore: Timestamp_64T_Base, EndpointInfo, All Event, 16bit EventID.
                    Type_EventWithSnapshotIDAndEndpointID         = 6,  // UIA: Snapshot, EndpointInfo, All Event, 16bit EventID.
                    Type_EventWithSnapshotIDAndEndpointID_64TS    = 7,  // UIA: Timestamp_64TALL, Snapshot, EndpointInfo, All Event, 16bit EventID.
                    Type_Event_MinSeq                   = 8,  // LoggerCore: All NoString sequence based Event, 16bit EventID.
                    Type_Event_MinSeq_32TS              = 9,  // LoggerCore: Timestamp_32T_Base, All NoString sequence based Event, 16bit EventID.
                    Type_Event_MinSeq_64TS              = 10, // LoggerCore: Timestamp_64T_Base, All sequence based NoString Event, 16bit EventID.
                    Type_EventWithSnapshotID_MinSeq     = 11, // UIA: Snapshot, All sequence based NoString Event, 16bit EventID.
                    Type_EventWithSnapshotID_MinSeq_64TS= 12, // UIA: Timestamp_64TALL_SNAPSHOTBase, All sequence based NoString Event, 16bit EventID.
                    Type_Event64_MinSeq                 = 13, // LoggerCore: Type_Event_MinSeq with extra wrap & limit parameters
                    Type_Event64_MinSeq_64TS            = 14, // LoggerCore: Type_Event_MinSeq_64TS with extra wrap & limit parameters
                    Type_Event64WithSnapshotID_MinSeq   = 15, // UIA: Type_EventWithSnapshotID_MinSeq with extra wrap & limit parameters
                    Type_Event64WithSnapshotID_MinSeq_64TS = 16, // UIA: Type_EventWithSnapshotID_MinSeq_64TS with extra wrap & limit parameters
                    Type_Reserved_Ex          = 31; // LoggerCore or UIA Extended types

    /**
     * Version 1 header word: sequence in bits 0..15, record length in bytes (header included) in
     * bits 16..26, so at most 2047, and type in bits 27..31, so 0..31.
     */
    class Ver01Rec{
        static final int T_MASK = 0x1F;
        static final int T_OFFSET = 27;

        static final int L_MASK = 0x7FF;
        static final int L_OFFSET = 16;

        // sequence for 16bit wrapping
        static final int S_MASK = 0xFFFF;
        static final int S_OFFSET = 0;
    }

    /**
     * Version 2 header word: sequence in bits 0..11, P in bits 12..14, M in bit 15, with L and T
     * placed as in version 1.
     */
    class Ver02Rec{
        static final int T_MASK = 0x1F;
        static final int T_OFFSET = 27;

        static final int L_MASK = 0x7FF;
        static final int L_OFFSET = 16;

        static final int M_MASK = 0x1;
        static final int M_OFFSET = 15;

        static final int P_MASK = 0x7;
        static final int P_OFFSET = 12;

        static final int S_MASK = 0xFFF;
        static final int S_OFFSET = 0;
    }
    
    /**
     * The shift is arithmetic, but the mask drops the sign-extended bits. For example, (0xF8000000
     * >> 27) & 0x1F = 31.
     */
    protected int mask(int src, int mask, int offset){
        return ((src>>offset) & mask);
    }

    
    // our ping-pong EventRecords: we will decode one and couple other may be still
    // in use by the receiver
    protected class PingPongRecords{
        EventRecord recPing;
        EventRecord recPong;
        boolean ping = true;

        PingPongRecords(){
            recPing = new EventRecord();
            recPong = new EventRecord();
        }

        EventRecord getCurrRecord(){
            return (ping ? recPing : recPong);
        }

        /**
         * A returned record stays intact only until the second decode after it. Two calls later
         * the same object is refilled.
         */
        void switchRec(){
            ping = !ping;
        }
    }
    
 /* (non-Javadoc)
     * @see com.ti.uia.host.core.ILoggerDecoder#decode(com.ti.uia.host.core.InputStream)
     */
    public EventRecord decode(InputStream is) throws InsufficientDataException {
        EventRecord aRec;

        aRec = dualRecords.getCurrRecord();

        // 0 means the stream failed and no record was decoded.
        if(decode(aRec, is) == 0){
            return null;
        }

        // Switched only after a successful decode. If decode throws, the next call reuses the same
        // record.
        dualRecords.switchRec();

        return aRec;
    }

     /* (non-Javadoc)
     * @see com.ti.uia.host.core.ILoggerDecoder#decode(com.ti.uia.host.core.EventRecord, com.ti.uia.host.core.InputStream)
     */
    public int decode(EventRecord result, InputStream is) throws InsufficientDataException {
        int len;
        int recLen;
        try {
            // Only peek is used until the whole record is known to be available, so a thrown
            // InsufficientDataException leaves the stream unconsumed and the call can be retried.
            len = is.available();
            if(len==0 || len < headerWordBytes.length){
                throw new InsufficientDataException(headerWordBytes.length, len);
            }

            // peek to get the length of the event by peeking the header
            is.peek(headerWordBytes, 0, headerWordBytes.length);
            recLen = (int)dec.decodeBytes(headerWordBytes, 0, headerWordSize, false);
            // Length is bits 16..26 of the first header word, the same field as Ver01Rec.L. For
            // example, 0x00140007 gives 0x14 = 20 bytes.
            recLen = mask(recLen, Ver01Rec.L_MASK, Ver01Rec.L_OFFSET);
            // A length shorter than one header word cannot even hold the header.
            if(recLen < headerWordSize){
                throw new RuntimeException("Corrupted data.");
            }

            // now make sure we have all needed data to extract one event:
            if(recLen > len || len == 0){
                throw new InsufficientDataException(recLen, len);
            }

            // May replace the staging array with a larger one. Earlier contents do not need to
            // survive.
            defaultBuffer.checkCapacity(recLen);
            is.read(defaultBuffer.buff, 0, recLen);
            // Returns the record length, which is the number of bytes taken from the stream.
            len = decode(result, defaultBuffer.buff, defaultBuffer.offset);

            return len;
        } catch (IOException e) {
            // 0 means no record was decoded, and result is not filled.
            e.printStackTrace();
            return 0;
        }
    }

    public EventRecord decode(byte[] buff, int offset) throws InsufficientDataException {
        EventRecord aRec;

        aRec = dualRecords.getCurrRecord();

        decode(aRec, buff, offset);

        dualRecords.switchRec();

        return aRec;
    }

        /* (non-Javadoc)
     * @see com.ti.uia.host.core.ILoggerDecoder#decode(com.ti.uia.host.core.EventRecord, byte[], int)
     */
    public int decode(EventRecord event, byte[] buff, int offset) throws InsufficientDataException {

        // A view over the caller's array. Reads advance only bb.offset, and the bounds checks use
        // buff.length, not recLength.
        ByteBuffer bb = new ByteBuffer();
        bb.init(buff, offset);
        event.reset();

        // get sequence, length & type
        int recLength=0;
        // After this call, payloadSize = recLength - 4. Each field read below subtracts the bytes
        // it takes.
        readHeader(1,  bb, event);
        recLength = event.recLength;

        // do we have all the data we need for this event?
        boolean hasAll = recLength <= buff.length - offset;
        if(!hasAll){
            throw new InsufficientDataException(recLength, buff.length-offset);
        }
        if(recLength < headerWordSize){
            throw new RuntimeException("Corrupted or unrecognized data.");
        }

        // ===== Handle decoded event type
        
         switch(event.type){
             // ===== ALL event types : both LoggerCore and UIA
             case     Type_Event                :
             {
                // LoggerCore: All Event, 16bit EventID.
                readEvent(bb, event);
                 break;
             }
             case     Type_Event_64TS           :
             {
                // LoggerCore: Timestamp_64T_Base, All Event, 16bit EventID.
                readTimestamp(bb, event, 64);
                readEvent(bb, event);
                 break;
             }
             case     Type_EventWithSnapshotID           :
             {
                // UIA: Snapshot, All Event, 16bit EventID.
                readSnapshot(bb, event);
                readEvent(bb, event);
                 break;
             }
             case     Type_EventWithSnapshotID_64TS           :
             {
                // UIA: Timestamp_64TALL_SNAPSHOTBase, All Event, 16bit EventID.
                readTimestamp(bb, event, 64);
                readSnapshot(bb, event);
                readEvent(bb, event);
                 break;
             }
             case     Type_EventWithEndpointID           :
             {
                // LoggerCore: EndpointInfo, All Event, 16bit EventID.
                readEndpoint(bb, event);
                readEvent(bb, event);
                 break;
             }
             case     Type_EventWithEndpointID_64TS           :
             {
                // LoggerCore: Timestamp_64T_Base, EndpointInfo, All Event, 16bit EventID.
                readTimestamp(bb, event, 64);
                readEndpoint(bb, event);
                readEvent(bb, event);
                 break;
             }
             case     Type_EventWithSnapshotIDAndEndpointID           :
             {
                // UIA: Snapshot, EndpointInfo, All Event, 16bit EventID.
                readEndpoint(bb, event);
                readSnapshot(bb, event);
                readEvent(bb, event);
                 break;
             }
             case     Type_EventWithSnapshotIDAndEndpointID_64TS           :
             {
                // UIA: Timestamp_64TALL, Snapshot, EndpointInfo, All Event, 16bit EventID.
                readTimestamp(bb, event, 64);
                // Fields follow on the wire in this order: timestamp, endpoint, snapshot, then the
                // event word. Each read advances bb, so reordering the calls shifts every later
                // field.
                readEndpoint(bb, event);
                readSnapshot(bb, event);
                readEvent(bb, event);
                 break;
             }

             // ==== UIA & LoggerCore: Sequence based
             case     Type_Event_MinSeq         :
             {
                // LoggerCore: All NoString sequence based Event, 16bit EventID.
                readEvent(bb, event);
                // Runs after readEvent. The 16-bit sequence is cut to 5 bits, e.g. 0x1234 becomes
                // 0x14.
                adjustMinSeq(event);
                 break;
             }
             case     Type_Event_MinSeq_32TS           :
             {
                // LoggerCore: Timestamp_32T_Base, All NoString sequence based Event, 16bit EventID.
                readTimestamp(bb, event, 32);
                readEvent(bb, event);
                adjustMinSeq(event);
                 break;
             }
             case     Type_Event_MinSeq_64TS           :
             {
                // LoggerCore: Timestamp_64T_Base, All sequence based NoString Event, 16bit EventID.
                readTimestamp(bb, event, 64);
                readEvent(bb, event);
                adjustMinSeq(event);
                 break;
             }
             case     Type_EventWithSnapshotID_MinSeq:
             {
                // UIA: Snapshot, All sequence based NoString Event, 16bit EventID.
                readSnapshot(bb, event);
                readEvent(bb, event);
                adjustMinSeq(event);
                 break;
             }
             case     Type_EventWithSnapshotID_MinSeq_64TS:
             {
                // UIA: Timestamp_64TALL_SNAPSHOTBase, All sequence based NoString Event, 16bit EventID.
                readTimestamp(bb, event, 64);
                readSnapshot(bb, event);
                readEvent(bb, event);
                adjustMinSeq(event);
                 break;
             }
             case     Type_Event64_MinSeq         :
             {
                // LoggerCore: All NoString sequence based Event, 16bit EventID, 64-bit SEQ wrap & limit params
                readEvent(bb, event);
                adjustMinSeq(event);
                 break;
            }
             case     Type_Event64_MinSeq_64TS           :
             {
                // LoggerCore: Timestamp_128T_Base, All sequence based NoString Event, 16bit EventID, 64-bit SEQ wrap & limit params
                readTimestamp(bb, event, 128);
                readEvent(bb, event);
                adjustMinSeq(event);
                 break;
             }
             case     Type_Event64WithSnapshotID_MinSeq:
             {
                // UIA: Snapshot, All sequence based NoString Event, 16bit EventID, 64-bit SEQ wrap & limit params
                readSnapshot(bb, event);
                readEvent(bb, event);
                adjustMinSeq(event);
                 break;
             }
             case     Type_Event64WithSnapshotID_MinSeq_64TS:
             {
                // UIA: Timestamp_128TALL_SNAPSHOTBase, All sequence based NoString Event, 16bit EventID, 64-bit SEQ wrap & limit params
                readTimestamp(bb, event, 128);
                readSnapshot(bb, event);
                readEvent(bb, event);
                adjustMinSeq(event);
                 break;
             }
             // Type 31 reads only the event word. The rest of the record is treated as payload.
             case     Type_Reserved_Ex:
             {
                // Reserved for future...
                readEvent(bb, event);
                 break;
             }
             default:
                 // Types 17..30 land here. With assertions disabled, no field beyond the header is
                 // read, and everything after the header counts as payload.
                 assert(false);
         }
        

        // arguments must be at the tail-end 
        event.args=null;

        // payloadSize goes negative when the fixed fields need more than recLength. For example,
        // recLength 8 with a 64-bit timestamp gives 8-4-8-4 = -8.
        if(event.payloadSize < 0){
            throw new RuntimeException("Data corruption? Invalid payloadSize.");
        }

        // If the payload is 32 bytes or less and not a multiple of argWordSize (for example 6
        // bytes), args stays null. The payload is still copied.
        if(event.payloadSize > maxArgs*argWordSize){
            // sane way to handle this is to grab the 32bit data, and parse it using the format.
            event.args = new long[maxArgs];
            for(int i=0; i < maxArgs; i++){
                long arg = bb.readArg();
                event.args[i] = arg;
            }
        }
        else if(event.payloadSize % argWordSize == 0){
            // Args are read from bb right after the fixed fields. For example, with recLength 20
            // and Type_Event: payloadSize = 20-4-4 = 12, which gives 3 args.
            int numArgs = event.payloadSize/argWordSize;

            if(numArgs < 0){
                throw new RuntimeException("Data corruption? Invalid numArgs.");
            }

            event.args = new long[numArgs];
            for(int i=0; i < numArgs; i++){
                long arg = bb.readArg();
                event.args[i] = arg;
            }

        }
        // grab the payload
        event.payload = new byte[event.payloadSize];
        // The payload is the last payloadSize bytes of the record, covering the same bytes the
        // args were read from. In the example above it is copied from offset+8.
        System.arraycopy(buff, offset+recLength-event.payloadSize, event.payload, 0, event.payloadSize);
        // return the length of the overall record
        return event.recLength;
    }


    // ------------------------------
    // HOST DEPENDENT METHODS
    // These methods interface with host-dependent objects
    // ------------------------------

    private void readHeader(int protoVer, ByteBuffer bb, EventRecord event) throws InsufficientDataException {
        // use local adaptive buffer
        if(protoVer != 1){
            // Only protocol version 1 is decoded. With assertions disabled, the event is left
            // exactly as reset() made it.
            assert(false);
            return;
        }

        int word = bb.readHeaderWord();

        if(protoVer==1){
            event.sequenceNum = mask(word, Ver01Rec.S_MASK, Ver01Rec.S_OFFSET);

            int len = mask(word, Ver01Rec.L_MASK, Ver01Rec.L_OFFSET);

            event.type = mask(word, Ver01Rec.T_MASK, Ver01Rec.T_OFFSET);

            event.priority = 0;
            event.recLength = len;
            // At this point the payload is everything after the header word. Later reads reduce
            // it.
            event.payloadSize = len - headerWordSize;
        }
        else{
            assert(false);
        }

    }

    private void adjustMinSeq(EventRecord event){
        // MinSeq events keep only the low 5 bits of the sequence number
        event.sequenceNum &= 0x1FL;
    }
    private void readTimestamp(ByteBuffer bb, EventRecord event, int numBits) throws InsufficientDataException {

        // readHeaderWord returns an int. Widening to long sign-extends, so 0x80000000 would become
        // negative without the mask below.
        if(numBits==32){
            // add timestamp where specified
            event.timestamp = bb.readHeaderWord();
            // make sure this number is positive ;-)
            event.timestamp &= 0xFFFFFFFFl;
            event.payloadSize -= headerWordSize;
        }
        else if(numBits==64){
            // add timestamp where specified
            event.timestamp = bb.readHeaderLong();
            // Two header words, with the low word first. See readHeaderLong.
            event.payloadSize -= 2*headerWordSize;

        }
        else if(numBits==128){
            // A 128-bit timestamp does not fit in a long: keep the low 32 bits
            // of each of the two words, the low word comes first.
            long lo = bb.readArg() & 0x00000000FFFFFFFFl;
            event.timestamp = ((bb.readArg() & 0x00000000FFFFFFFFl) << 32) | lo;

            event.payloadSize -= 2*argWordSize;
        }
        else {
            assert(false);
        }
    }

    private void readEvent(ByteBuffer bb, EventRecord event) throws InsufficientDataException {
        int word;

        word = bb.readHeaderWord();
        // Event word layout: module ID in the low 16 bits, event ID in the high 16 bits. For
        // example, 0x00050003 gives eventID 5 and moduleID 3.
        event.payloadSize -= headerWordSize;

        // set the fields
        event.moduleID = mask(word, 0xFFFF, 0);
        event.eventID = mask(word, 0xFFFF, 16);
    }

    private void readEndpoint(ByteBuffer bb, EventRecord event) throws InsufficientDataException {
        int word;
        // Two words: the endpoint ID is the low 16 bits of the first, and the process ID is the
        // whole second word.
        word = bb.readHeaderWord();

        // set the fields
        event.endpointID = mask(word, 0xFFFF, 0);
        word = bb.readHeaderWord();
        event.processID = word;
        event.payloadSize -= 2*headerWordSize;
    }

    private void readSnapshot(ByteBuffer bb, EventRecord result) throws InsufficientDataException {
        // no-op
    }

    /**
     * Sequential reader over a byte array. Every read checks bounds against buff.length, then
     * advances offset by the bytes it consumed.
     */
    public class ByteBuffer {

        byte buff[];
        int offset = 0;

        public ByteBuffer(int cap){
            buff = new byte[cap];
            offset = 0;
        }

        public ByteBuffer() {
            buff = null;
            offset = 0;
        }

        public void init(byte inBuff[], int off){
            buff = inBuff;
            offset = off;
        }

        /**
         * Grows only. A grown array starts empty, because old contents are not copied.
         */
        public void checkCapacity(int len){
            if(buff==null || buff.length < len){
                buff = new byte[len];
            }
        }

        /**
         * Copies destBuff.length bytes starting at offset, without advancing. It throws if fewer
         * bytes remain. The destination is a shared scratch array that the next read overwrites.
         */
        public byte[] extract(byte destBuff[]) throws InsufficientDataException {
            int n = buff.length-offset;
            int len = destBuff.length;
            if(n < len){
                throw new InsufficientDataException(len, n);
            }

            for(int i=0, j=offset; i < len; i++, j++){
                destBuff[i] = buff[j];
            }

            return destBuff;
        }

        public byte[] getBuff(){
            return buff;
        }

        public int getOffset(){
            return offset;
        }

        public int readHeaderWord() throws InsufficientDataException {
            int word;
            extract(headerWordBytes);
            word = (int)dec.decodeBytes(headerWordBytes, 0, headerWordSize, false);
            offset += headerWordBytes.length;
            return word;
        }

         /**
          * The first word is the low half. For example, words decoded as 0x1 then 0x2 give
          * 0x0000000200000001.
          */
         public long readHeaderLong() throws InsufficientDataException {

            long parts = 2;

            long sum = 0;

            extract(headerLongBytes);

            for(int i=0; i < parts; i++){
                long part = dec.decodeBytes(headerLongBytes, i*headerWordSize, headerWordSize, false);
                sum = sum | (part<<(i*headerWordSize*8));
            }

            offset += headerLongBytes.length;
            return sum;
        }

        public long readArg() throws InsufficientDataException {
            long arg;
            extract(argWordBytes);
            arg = dec.decodeBytes(argWordBytes, 0, argWordSize, false);
            offset += argWordBytes.length;
            return arg;
        }

         /**
          * Same composition as readHeaderLong, using two argWordSize words with the low word
          * first.
          */
         public long readLongArg() throws InsufficientDataException {

            long parts = 2;

            long sum = 0;

            extract(argLongBytes);

            for(int i=0; i < parts; i++){
                long part = dec.decodeBytes(argLongBytes, i*argWordSize, argWordSize, false);
                sum = sum | (part<<(i*argWordSize*8));
            }

            offset += argLongBytes.length;
            return sum;
        }
    }


    // ======================================================================================
    // target-specific serialization sizes (we assume all ua content was generated on the
    // same architecture.)
    private int headerWordSize = 4;
    /**
     * Field initializers run in textual order, so headerWordSize must be declared above these
     * arrays. The arrays are shared by peek and every ByteBuffer.
     */
    private byte headerWordBytes[] = new byte[headerWordSize];
    private byte headerLongBytes[] = new byte[headerWordSize*2];

    protected int wordSize=4;
    protected int ptrSize=4;
    protected int argWordSize=4;
    private byte argWordBytes[] = new byte[argWordSize];
    private byte argLongBytes[] = new byte[argWordSize*2];

    public void setWordSize(int wordSize) {
        if(wordSize < 1 || wordSize > 8){
            throw new IllegalArgumentException();
        }
        this.wordSize = wordSize;
    }

    public void setPtrSize(int ptrSize){
        if(ptrSize < 1 || ptrSize > 8){
            throw new IllegalArgumentException();
        }
        this.ptrSize = ptrSize;
    }

    /**
     * Also reallocates the arg scratch arrays, so readArg and readLongArg use the new width. Only
     * 1..8 bytes are accepted.
     */
    public void setArgWordSize(int argWordSize) {
        if(argWordSize < 1 || argWordSize > 8){
            throw new IllegalArgumentException();
        }
        this.argWordSize = argWordSize;
        this.argWordBytes = new byte[this.argWordSize];
        this.argLongBytes = new byte[this.argWordSize*2];
    }


    /**
     * All multi-byte fields are decoded through dec, always with false as its last argument.
     */
    public void setDec(TargetDecoder dec) {
        this.dec = dec;
    }

    
}
