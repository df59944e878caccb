package com.ti.uia.host.core;

import com.ti.uia.host.decoder.TargetDecoder;
import com.ti.uia.host.decoder.TargetEncoder;

import java.io.IOException;

/**
 * A link to the target: it delivers the packets it receives to the streams registered for the
 * packet's source address (or for -1, every source), and writes to the target.
 */
public interface ITransportAdaptor {

    enum PortType { Default, DataOnly }

    interface TransportOutputStream {
        /**
         * Takes one whole packet, header included.
         */
        void write(byte[] b, int off, int len) throws IOException;

        /**
         * Takes one packet whose header is apart from its body.
         */
        void write(byte[] header, byte[] b, int off, int len) throws IOException;
    }

    void connect();

    void disconnect();

    void startTransfer();

    void stopTransfer();

    void write(byte[] buffer) throws IOException;

    void setTargetCodec(TargetDecoder dec, TargetEncoder enc);

    void registerReceiver(int destID, TransportOutputStream outputStream);

    void unregisterReceiver(int destID, TransportOutputStream outputStream);
}
