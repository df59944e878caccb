/*
 * Drives the file, TCP and UDP transports against byte files, a local target process and loopback
 * sockets, and checks what reaches the receivers and the endpoint. Most tests build a transport,
 * attach it to a RuntimeEndpoint through endpoint(), register a PacketTypes receiver with -1, then
 * call connect(). They then wait on join() for file replay, or on nextCommand or decodeRecords for
 * the sockets. PacketTypes keeps only header types, so the checks are on how many packets of which
 * type arrived and in what order. The last test checks which session and endpoint combinations
 * each factory refuses.
 */
package com.ti.uia.host.transport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.uia.host.TestTarget;
import com.ti.uia.host.core.Endpoint;
import com.ti.uia.host.core.IFactory;
import com.ti.uia.host.core.ITransportAdaptor;
import com.ti.uia.host.core.Session;
import com.ti.uia.host.core.UAMsgHeader;
import com.ti.uia.host.core.UAPacket;
import com.ti.uia.host.endpoint.RuntimeEndpoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransportTest {

    /**
     * Port type passed to every factory call in this class.
     */
    static final ITransportAdaptor.PortType DEFAULT = ITransportAdaptor.PortType.Default;

    /** Keeps the header type of each packet it is given. */
    static class PacketTypes implements ITransportAdaptor.TransportOutputStream {
        /**
         * Filled by the transport's delivery calls and read by the test thread; a copy-on-write
         * list lets both touch it without locking.
         */
        List<Integer> types = new CopyOnWriteArrayList<Integer>();

        public void write(byte[] b, int off, int len) {
            // A packet handed over whole: its header type is peeked at off, where the packet
            // begins inside b.
            types.add(UAPacket.peekHeaderType(null, b, off));
        }

        public void write(byte[] header, byte[] b, int off, int len) {
            // A packet handed over as a separate header and body: the type comes from the start of
            // header, and the body is never looked at.
            types.add(UAPacket.peekHeaderType(null, header, 0));
        }
    }

    /**
     * Configures the endpoint from the sample rta and uia files, points it at the target's address
     * and attaches the transport; the tests then read decoded records back through it.
     */
    static Endpoint endpoint(ITransportAdaptor transport) {
        RuntimeEndpoint endpoint = new RuntimeEndpoint();
        endpoint.config(null, "examples/sample.rta.xml", "examples/sample.uia.xml");
        endpoint.setDestID(TestTarget.ADDRESS);
        endpoint.attachTransport(transport);
        return endpoint;
    }

    /**
     * Binding to port 0 makes the system pick a free UDP port; the socket is closed on return so
     * the transport can bind that number itself.
     */
    static int freeUdpPort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void fileReplaySkipsJunkJoinsCutPacketsAndStopsAtAForeignDestination(@TempDir Path dir) throws Exception {
        // Layout: packets with records 0 and then 1 and 2 for 0xFFFF, eight junk bytes after the
        // first, then a packet for 0x1234 with record 3 and one more for 0xFFFF with record 4.
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(TestTarget.packet(TestTarget.ADDRESS, 0xFFFF, TestTarget.record(0)));
        file.write(new byte[] {0, 0, 0, 8, 0, 0, 0, 0});
        file.write(TestTarget.packet(TestTarget.ADDRESS, 0xFFFF, TestTarget.record(1)));
        file.write(TestTarget.packet(TestTarget.ADDRESS, 0xFFFF, TestTarget.record(2)));
        file.write(TestTarget.packet(TestTarget.ADDRESS, 0x1234, TestTarget.record(3)));
        file.write(TestTarget.packet(TestTarget.ADDRESS, 0xFFFF, TestTarget.record(4)));
        Path bin = dir.resolve("events.bin");
        Files.write(bin, file.toByteArray());
        Session session = new Session(new Session.Config(new Session.Config.Transport(null, bin.toString()), Map.of()));

        BinFileTransport transport = (BinFileTransport) BinFileTransport.getFactory().createInstance(session, null, DEFAULT);
        // With blocks of at most 64 bytes, any file longer than 64 bytes is read in more than one
        // piece.
        transport.maxBlockSize = 64;
        Endpoint endpoint = endpoint(transport);
        PacketTypes all = new PacketTypes();
        transport.registerReceiver(-1, all);
        transport.connect();
        // Waits up to ten seconds for the replay to end.
        transport.join(10000);

        // Only records 0 to 2 reach the endpoint, and nothing is left unread in its input stream,
        // so neither the 0x1234 packet nor the one after it got through.
        assertEquals(0, TestTarget.decodeRecords(endpoint, 3));
        assertEquals(0, endpoint.getInputStream().available());
        // Exactly three packets, all of header type 10, reached the receiver.
        assertEquals(List.of(10, 10, 10), all.types);
    }

    /** Replays the bytes as a file in blocks of 64 bytes and waits for the read to end. */
    static PacketTypes replay(Path dir, byte[] bytes) throws Exception {
        // A fresh temp file per call, so one test can replay several byte arrays in the same
        // directory.
        Path bin = Files.write(Files.createTempFile(dir, "events", ".bin"), bytes);
        BinFileTransport transport = new BinFileTransport("File", bin.toString());
        transport.maxBlockSize = 64;
        PacketTypes all = new PacketTypes();
        transport.registerReceiver(-1, all);
        transport.connect();
        transport.join(10000);
        // isDone must hold after join, so the read ended by itself rather than join timing out.
        assertTrue(transport.isDone());
        return all;
    }

    @Test
    void fileReplayJoinsJunkCutAtABlockEndAndEndsAtACutPacketOrAnEmptyJunkRecord(@TempDir Path dir) throws Exception {
        // Junk here is 32 bytes whose first word reads 32 and the rest zero, followed by a packet
        // and then only the first 20 bytes of a third packet.
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(TestTarget.packet(TestTarget.ADDRESS, 0xFFFF, TestTarget.record(0)));
        file.write(Arrays.copyOf(new byte[] {0, 0, 0, 32}, 32));
        file.write(TestTarget.packet(TestTarget.ADDRESS, 0xFFFF, TestTarget.record(1)));
        file.write(Arrays.copyOf(TestTarget.packet(TestTarget.ADDRESS, 0xFFFF, TestTarget.record(2)), 20));
        // Two packets come out: the junk record is passed over and the cut third packet is not
        // delivered.
        assertEquals(List.of(10, 10), replay(dir, file.toByteArray()).types);

        // Four zero bytes between two packets: only the first is delivered, so the replay ends
        // there instead of skipping on to the second.
        file.reset();
        file.write(TestTarget.packet(TestTarget.ADDRESS, 0xFFFF, TestTarget.record(0)));
        file.write(new byte[4]);
        file.write(TestTarget.packet(TestTarget.ADDRESS, 0xFFFF, TestTarget.record(1)));
        assertEquals(List.of(10), replay(dir, file.toByteArray()).types);
    }

    @Test
    void tcpCarriesCommandsToTheTargetAndItsPacketsToTheReceivers() throws Exception {
        // Port 0 lets the target pick its own port, read back through tcpPort().
        try (TestTarget target = new TestTarget("tcp", "0")) {
            TCPTransport transport = (TCPTransport) TCPTransport.getFactory().createInstance(null, null, DEFAULT);
            transport.open("127.0.0.1", target.tcpPort());
            Endpoint endpoint = endpoint(transport);
            PacketTypes all = new PacketTypes();
            transport.registerReceiver(-1, all);
            transport.connect();

            // A bare command with id 7 and sequence 1; its length is just the header size, so it
            // carries no arguments.
            UAMsgHeader start = new UAMsgHeader();
            start.setCmdId(7);
            start.setSeqNum(1);
            start.setMsgLength(start.getRawSize());
            start.setDestAddr(TestTarget.ADDRESS);
            start.setSrcAddr(0xFFFF);
            start.pack();
            transport.getOutputStream().write(start.getRaw());

            // The target prints what it parsed; the empty args confirm the length covered only the
            // header.
            assertEquals("cmd 7 service 0 seq 1 tag 0 args ", target.nextCommand());
            // Eight records decode through the endpoint; the first packet the receiver saw is of
            // type 9 and the next of type 10.
            assertEquals(0, TestTarget.decodeRecords(endpoint, 8));
            assertEquals(9, all.types.get(0));
            assertEquals(10, all.types.get(1));
            transport.disconnect();
        }
    }

    @Test
    void tcpTransportClosesAfterAFailedOpenAndIsNotStartedTwice() throws Exception {
        // Binding a server socket and closing it again leaves a port number nothing listens on, so
        // open is refused with an IOException.
        int refused;
        try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            refused = gone.getLocalPort();
        }
        TCPTransport failed = new TCPTransport();
        assertThrows(IOException.class, () -> failed.open("127.0.0.1", refused));
        // close() after a failed open must return without throwing.
        failed.close();

        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TCPTransport transport = new TCPTransport();
            transport.open("127.0.0.1", server.getLocalPort());
            transport.connect();
            // Disconnect, join and a second connect then run against a reader that has started,
            // and the second connect must not throw.
            TestTarget.await(() -> !transport.stop);
            transport.disconnect();
            transport.join(10000);
            transport.connect();
        }
    }

    @Test
    void udpDeliversEveryRecordOfEachDatagram() throws Exception {
        int port = freeUdpPort();
        UDPTransport transport = (UDPTransport) UDPTransport.getFactory().createInstance(null, null, DEFAULT);
        transport.open("127.0.0.1", port);
        Endpoint endpoint = endpoint(transport);
        // registers a receiver from another thread while each datagram is handed out
        transport.registerReceiver(-1, new PacketTypes() {
            public void write(byte[] b, int off, int len) {
                // The join is capped at 200 ms, so a registration that cannot finish during
                // delivery slows each datagram but cannot hang the test.
                Thread register = new Thread(() -> transport.registerReceiver(-1, new PacketTypes()));
                register.start();
                try {
                    register.join(200);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // Connected before the target process starts, so reading is under way before the first
        // datagram is sent.
        transport.connect();
        try (TestTarget target = new TestTarget("udp", "127.0.0.1", String.valueOf(port), "5")) {
            target.waitFor();
            // Five datagrams give twenty records, four per datagram, and all twenty must decode.
            assertEquals(0, TestTarget.decodeRecords(endpoint, 20));
        } finally {
            // The transport is disconnected whatever the outcome of the assertions.
            transport.disconnect();
        }
    }

    @Test
    void udpWritesToTheTargetAtTheBoundPort() throws Exception {
        // The transport sends to the host and port it is bound to, so what it writes comes back to
        // its own read().
        UDPTransport transport = new UDPTransport("UDP", "127.0.0.1", freeUdpPort());
        byte[] data = TestTarget.packet(TestTarget.ADDRESS, 0xFFFF, TestTarget.record(7));

        transport.write(data);

        assertArrayEquals(data, transport.read());
        transport.close();
    }

    @Test
    void factoriesRefuseWhatTheyDoNotTake() {
        Endpoint endpoint = new RuntimeEndpoint();
        Session session = new Session(new Session.Config(new Session.Config.Transport(null, "events.bin"), Map.of()));

        // A non-null endpoint makes the TCP, UDP and file factories throw
        // UnsupportedTypeException.
        assertThrows(IFactory.UnsupportedTypeException.class, () -> TCPTransport.getFactory().createInstance(null, endpoint, DEFAULT));
        assertThrows(IFactory.UnsupportedTypeException.class, () -> UDPTransport.getFactory().createInstance(null, endpoint, DEFAULT));
        assertThrows(IFactory.UnsupportedTypeException.class, () -> BinFileTransport.getFactory().createInstance(session, endpoint, DEFAULT));
        // Without a session the file factory throws a FactoryException that is not
        // UnsupportedTypeException, and the UART factory throws one with neither session nor
        // endpoint.
        assertFalse(assertThrows(IFactory.FactoryException.class, () -> BinFileTransport.getFactory().createInstance(null, null, DEFAULT))
                instanceof IFactory.UnsupportedTypeException);
        assertThrows(IFactory.FactoryException.class, () -> UARTTransport.getFactory().createInstance(null, null, DEFAULT));
    }
}
