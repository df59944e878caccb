/*
 * Drives RtaService against the TestTarget process over TCP. Each test starts that process, opens
 * a transport on the port it prints and configures a RuntimeEndpoint with the sample metadata,
 * with the service registered under id 3 before connecting. Commands are checked by the lines the
 * process prints, and replies by the clock frequency, the send queue length and an errors list
 * filled by an onError override. Some tests use endpoints with destination -2 on file or UDP
 * transports instead, and some hold the shared xportLock to stall replies or other senders.
 */
package com.ti.uia.host.service;

import static com.ti.uia.host.TestTarget.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.uia.host.TestTarget;
import com.ti.uia.host.core.ITransportAdaptor;
import com.ti.uia.host.endpoint.RuntimeEndpoint;
import com.ti.uia.host.servicesframework.EnumCmdType;
import com.ti.uia.host.servicesframework.EnumReasonForRefresh;
import com.ti.uia.host.servicesframework.UIACmdToken;
import com.ti.uia.host.transport.BinFileTransport;
import com.ti.uia.host.transport.TCPTransport;
import com.ti.uia.host.transport.UDPTransport;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RtaServiceTest {

    TestTarget target;
    RuntimeEndpoint endpoint;
    TCPTransport transport;
    RtaService rta;
    /**
     * Filled by onError, which may run off the test thread, so the list must allow reads while it
     * is appended to.
     */
    List<String> errors = new CopyOnWriteArrayList<String>();

    static RuntimeEndpoint endpoint(int destID, ITransportAdaptor transport) {
        RuntimeEndpoint endpoint = new RuntimeEndpoint();
        endpoint.config(null, "examples/sample.rta.xml", "examples/sample.uia.xml");
        endpoint.setDestID(destID);
        endpoint.attachTransport(transport);
        return endpoint;
    }

    @BeforeEach
    void connect() throws Exception {
        target = new TestTarget("tcp", "0");
        // Started with port 0, the process prints the port it got. tcpPort consumes that line, so
        // it must be read before any other.
        transport = (TCPTransport) TCPTransport.getFactory().createInstance(null, null, ITransportAdaptor.PortType.Default);
        transport.open("127.0.0.1", target.tcpPort());
        endpoint = endpoint(TestTarget.ADDRESS, transport);
        rta = new RtaService(3, endpoint) {
            @Override
            public void onError(Object sender, UIACmdToken token, byte[] data, String reason) {
                // Records the command id and reason, such as "3 ERR", then still runs the base
                // handling.
                errors.add(token.header.getCmdId() + " " + reason);
                super.onError(sender, token, data, reason);
            }
        };
        // The service is reset and registered before connect, so it is in place before any reply
        // can arrive.
        rta.reset();
        endpoint.getServiceMgr().registerService(3, rta);
        transport.connect();
    }

    @AfterEach
    void disconnect() throws Exception {
        transport.disconnect();
        target.close();
    }

    @Test
    void cpuSpeedAckSetsTheClockFrequency() throws Exception {
        rta.sendCmd(EnumCmdType.NORAML, "getCpuSpeed", null);

        // The first command carries sequence 2. Every tag below is 0x12345000 plus the command id.
        assertEquals("cmd 4 service 3 seq 2 tag 12345004 args ", target.nextCommand());
        // 0x1DCD65000 is 8,000,000,000, the frequency the getCpuSpeed reply must set. Queue length
        // 0 then shows that the ack removed the token.
        await(() -> endpoint.getTimeDomain().getClockFrequency() == 0x1DCD65000L);
        await(() -> rta.getSendQueueLength() == 0);
    }

    @Test
    void commandsReachTheTargetInItsByteOrder() throws Exception {
        rta.sendCmd(EnumCmdType.NORAML, "loggerOn", new String[] {"5", "true"});
        rta.sendCmd(EnumCmdType.NORAML, "writeMask", new String[] {"2", "0x1F"});
        rta.sendCmd(EnumCmdType.NORAML, "loggerOn", new String[] {"-1", "false"});
        rta.sendCmd(EnumCmdType.NORAML, "snapshot", new String[] {"true", "9"});

        // Args go out as little-endian 32-bit words, so 5 is 05000000. loggerOn with true sends
        // only its first argument.
        assertEquals("cmd 3 service 3 seq 2 tag 12345003 args 05000000", target.nextCommand());
        assertEquals("cmd 1 service 3 seq 3 tag 12345001 args 020000001f000000", target.nextCommand());
        // loggerOn with false becomes command 9 and sends no args, so the -1 never reaches the
        // target.
        assertEquals("cmd 9 service 3 seq 4 tag 12345009 args ", target.nextCommand());
        // The boolean goes out as the word 1 ahead of 9; the tag ends in c, which is command 12.
        assertEquals("cmd 12 service 3 seq 5 tag 1234500c args 0100000009000000", target.nextCommand());
    }

    @Test
    void secondCommandWaitsForTheFirstAck() throws Exception {
        // Holding xportLock stalls the handling of the first ack, so start stays queued behind
        // getCpuSpeed.
        rta.xportLock.lock();
        try {
            rta.sendCmd(EnumCmdType.NORAML, "getCpuSpeed", null);
            rta.sendCmd(EnumCmdType.NORAML, "start", null);
            assertEquals("cmd 4 service 3 seq 2 tag 12345004 args ", target.nextCommand());
            // the ack has come, but its handling waits for the lock held here
            assertEquals(1, rta.getSendQueueLength());
        } finally {
            rta.xportLock.unlock();
        }
        // Unlocking lets the ack free the window, and start goes out with the next sequence
        // number. Four consecutive event records must then arrive before stop is sent.
        assertEquals("cmd 7 service 3 seq 3 tag 12345007 args ", target.nextCommand());
        TestTarget.decodeRecords(endpoint, 4);
        rta.sendCmd(EnumCmdType.NORAML, "stop", null);
        assertEquals("cmd 8 service 3 seq 4 tag 12345008 args ", target.nextCommand());
    }

    @Test
    void errorReplyReachesOnErrorAndFreesTheWindow() throws Exception {
        rta.sendCmd(EnumCmdType.NORAML, "loggerOn", new String[] {"99", "true"});
        rta.sendCmd(EnumCmdType.NORAML, "getCpuSpeed", null);

        // 63000000 is 99, which the target answers with an error. getCpuSpeed still goes out, so
        // the error reply freed the window.
        assertEquals("cmd 3 service 3 seq 2 tag 12345003 args 63000000", target.nextCommand());
        assertEquals("cmd 4 service 3 seq 3 tag 12345004 args ", target.nextCommand());
        await(() -> rta.getSendQueueLength() == 0);
        assertEquals(List.of("3 ERR"), errors);
    }

    @Test
    void failedWriteReachesOnErrorAndFreesTheWindow() throws Exception {
        // Accepting and then closing with linger 0 resets the connection, so the later write of
        // start fails. The broken transport is opened but never connected.
        try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TCPTransport broken = new TCPTransport();
            broken.open("127.0.0.1", gone.getLocalPort());
            endpoint.attachTransport(broken);
            Socket peer = gone.accept();
            peer.setSoLinger(true, 0);
            peer.close();

            rta.sendCmd(EnumCmdType.NORAML, "start", null);
        }
        // The failed write reports command 7 with reason CMD at once and keeps nothing queued.
        assertEquals(List.of("7 CMD"), errors);
        assertEquals(0, rta.getSendQueueLength());

        // A fresh process and transport show that the service works again after the failure.
        try (TestTarget again = new TestTarget("tcp", "0")) {
            TCPTransport next = new TCPTransport();
            next.open("127.0.0.1", again.tcpPort());
            endpoint.attachTransport(next);
            next.connect();
            rta.sendCmd(EnumCmdType.NORAML, "getCpuSpeed", null);
            await(() -> endpoint.getTimeDomain().getClockFrequency() == 0x1DCD65000L);
            next.disconnect();
        }
    }

    @Test
    void mistakenCommandsAreRefusedOrDropped() throws Exception {
        // A command given too few arguments, or none, throws before anything is sent.
        assertThrows(IllegalArgumentException.class, () -> rta.sendCmd(EnumCmdType.NORAML, "loggerOn", new String[] {"5"}));
        assertThrows(IllegalArgumentException.class, () -> rta.sendCmd(EnumCmdType.NORAML, "readMask", null));
        // With two arguments readMask passes the count check and is then refused as unsupported,
        // so the count is checked first.
        assertEquals("Unsupported command: readMask", assertThrows(RuntimeException.class,
                () -> rta.sendCmd(EnumCmdType.NORAML, "readMask", new String[] {"1", "2"})).getMessage());
        assertEquals("Unsupported command: reboot", assertThrows(RuntimeException.class,
                () -> rta.sendCmd(EnumCmdType.NORAML, "reboot", null)).getMessage());
        // A non-numeric argument does not throw, and the command is dropped without using a
        // sequence number, since getCpuSpeed below still carries sequence 2.
        rta.sendCmd(EnumCmdType.NORAML, "loggerOn", new String[] {"abc", "true"});
        rta.sendCmd(EnumCmdType.NORAML, "getCpuSpeed", null);

        assertEquals("cmd 4 service 3 seq 2 tag 12345004 args ", target.nextCommand());
    }

    @Test
    void refreshRaisedByTheServiceReachesItsViews() {
        List<String> refreshes = new CopyOnWriteArrayList<String>();
        endpoint.getServiceMgr().registerViewWithService("RTA", (source, reason) -> refreshes.add(source + " " + reason));

        endpoint.getServiceMgr().onRefreshRequired(rta, EnumReasonForRefresh.NEW_DATA);

        // The refresh reaches the view registered as RTA with the service itself as the source,
        // shown through its toString.
        assertEquals(List.of(rta + " NEW_DATA"), refreshes);
    }

    @Test
    void sendOnlyCommandMovesEveryShadowTokenOfItsCommand() {
        RuntimeEndpoint broadcast = endpoint(-2, new BinFileTransport());
        RtaService service = new RtaService(3, broadcast);
        broadcast.getServiceMgr().registerService(3, service);

        service.sendCmd(EnumCmdType.ACK_ONLY, "loggerOn", new String[] {"1", "true"});
        service.sendCmd(EnumCmdType.ACK_ONLY, "loggerOn", new String[] {"1", "true"});
        // ACK_ONLY sends leave nothing in the send queue.
        assertEquals(0, service.getSendQueueLength());
        service.sendCmd(EnumCmdType.SEND_ONLY, "loggerOn", new String[] {"1", "true"});

        // The SEND_ONLY loggerOn brings the two earlier ACK_ONLY tokens of the same command into
        // the queue.
        assertEquals(2, service.getSendQueueLength());
    }

    @Test
    void sendOnlyTokensAndFailedAckOnlyTokensAreNotKept() {
        // an unopened UDP transport fails every write
        RuntimeEndpoint broadcast = endpoint(-2, new UDPTransport());
        RtaService service = new RtaService(3, broadcast);

        // Calls the service manager directly with service 3 and command 7. The SEND_ONLY token
        // comes back already recycled.
        UIACmdToken token = broadcast.getServiceMgr().sendCmd(EnumCmdType.SEND_ONLY, service, 3, 7, null, 0, service);
        assertEquals("RECYCLED", token.getFactoryObjectStatus());

        service.sendCmd(EnumCmdType.ACK_ONLY, "loggerOn", new String[] {"1", "true"});
        service.sendCmd(EnumCmdType.SEND_ONLY, "loggerOn", new String[] {"1", "true"});
        // The ACK_ONLY write fails and keeps no token, so the SEND_ONLY after it has none to bring
        // in.
        assertEquals(0, service.getSendQueueLength());
    }

    @Test
    void servicesOfTwoEndpointsTakeTurnsAtTheQueuesTheyShare() throws Exception {
        RtaService other = new RtaService(3, endpoint(-2, new BinFileTransport()));
        Thread sender = new Thread(() -> other.sendCmd(EnumCmdType.SEND_ONLY, "start", null));
        rta.xportLock.lock();
        try {
            sender.start();
            // Still alive after 300 ms means the other endpoint's service waits on the same
            // xportLock held here. Once the lock is released it must finish within ten seconds.
            sender.join(300);
            assertTrue(sender.isAlive());
        } finally {
            rta.xportLock.unlock();
        }
        sender.join(10000);
        assertFalse(sender.isAlive());
    }
}
