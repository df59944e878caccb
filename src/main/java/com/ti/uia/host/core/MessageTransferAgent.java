/*
 * Carries an endpoint's commands out and its replies and event data in. sendMsg packs the header,
 * joins it to the args and writes one packet through the transport, first storing the listener
 * under the header's sequence number. The transport calls write for each received packet, which
 * either queues event data into the shared record stream or hands a message to the listener stored
 * for its sequence number. setTransport must be called before sendMsg.
 */
package com.ti.uia.host.core;

import com.ti.uia.host.util.UIATrace;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An endpoint's message agent. It writes messages through the transport and, as the transport's
 * receiver, matches each reply to its command by sequence number and puts the records of each
 * event packet into the endpoint's stream.
 */
public class MessageTransferAgent implements IMsgAgent, ITransportAdaptor.TransportOutputStream {

    private InputStream records;
    private ITransportAdaptor transport;
    private Map<Integer, IAckListener> listeners = new ConcurrentHashMap<Integer, IAckListener>();

    public MessageTransferAgent(InputStream records) {
        this.records = records;
    }

    public void setTransport(ITransportAdaptor transport) {
        this.transport = transport;
    }

    /**
     * A null listener sends the message without waiting for its reply. A failed write goes to
     * the listener's onError.
     */
    @Override
    public void sendMsg(Msg msg, IAckListener listener) {
        int argsLength = (msg.args == null) ? 0 : msg.args.length;
        int headerLength = msg.header.getRawSize();
        // Set before pack so word 0 carries the full packet length, of which only the low 16 bits
        // are kept.
        msg.header.setMsgLength(headerLength + argsLength);
        msg.header.pack();
        byte[] packet = new byte[headerLength + argsLength];
        System.arraycopy(msg.header.getRaw(), 0, packet, 0, headerLength);
        if (argsLength > 0) {
            System.arraycopy(msg.args, 0, packet, headerLength, argsLength);
        }
        // Stored before the write, so a reply handled on the receiving side before write returns
        // still finds its listener.
        if (listener != null) {
            listeners.put(msg.header.getSeqNum(), listener);
        }
        try {
            transport.write(packet);
        } catch (IOException e) {
            listeners.remove(msg.header.getSeqNum());
            if (listener == null) {
                UIATrace.logString("Message agent: cannot send " + msg.header.getSeqNum() + ": " + e.getMessage());
            } else {
                listener.onError(msg);
            }
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Any type other than 9 counts as event data: the 16-byte header is dropped and only the
        // body is queued.
        if (UAPacket.peekHeaderType(null, b, off) != UAPacket.TYPE_MSG) {
            records.write(b, off + UAPacket.HEADER_SIZE, len - UAPacket.HEADER_SIZE);
            return;
        }
        UAMsgHeader header = new UAMsgHeader();
        try {
            header.read(b, off);
        } catch (AbstractMessage.IllegalMessageException e) {
            throw new IOException(e.getMessage());
        }
        byte[] args = new byte[len - UAPacket.HEADER_SIZE];
        System.arraycopy(b, off + UAPacket.HEADER_SIZE, args, 0, args.length);
        Msg msg = new Msg(header, args);
        // remove rather than get, so a sequence number is answered once; a repeated reply finds no
        // listener and is only traced.
        IAckListener listener = listeners.remove(header.getSeqNum());
        if (listener == null) {
            UIATrace.logString("Message agent: no command waits for reply " + header.getSeqNum());
        } else if (header.getMsgType() == UAMsgHeader.EnumMsgType.ERR) {
            listener.onError(msg);
        } else {
            listener.onAck(msg);
        }
    }

    @Override
    public void write(byte[] header, byte[] b, int off, int len) throws IOException {
        // Rejoins header and body into one array so the single-array write can parse them.
        byte[] packet = new byte[header.length + len];
        System.arraycopy(header, 0, packet, 0, header.length);
        System.arraycopy(b, off, packet, header.length, len);
        write(packet, 0, packet.length);
    }
}
