/*
 * Runs UARTTransport against the host's end of the pty pair, with a target process or the test
 * itself writing records to the far end. attach() configures the sample endpoint under the name
 * board and gets the transport from the factory, given a session holding that endpoint's serial
 * settings. The tests check that records decode through the endpoint, that pausing, resuming,
 * reconnecting and an idle disconnect behave, that a missing port fails connect, and what main
 * prints. SerialPort.get shows whether the port is still open after disconnect.
 */
package com.ti.uia.host.transport;

import static com.ti.uia.host.TestTarget.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.uia.host.TestTarget;
import com.ti.uia.host.core.ITransportAdaptor;
import com.ti.uia.host.core.Session;
import com.ti.uia.host.endpoint.RuntimeEndpoint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Map;

import org.eclipse.cdt.serial.SerialPort;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test runs over a pty pair of its own made by socat: the host's end is linked as
 * /dev/ttyUSB<n>, the target stand-in writes to the other end.
 */
class UARTTransportTest {

    static final ITransportAdaptor.PortType DEFAULT = ITransportAdaptor.PortType.Default;

    /**
     * JUnit gives each test a new directory, which holds the link to the target's end.
     */
    @TempDir
    Path dir;
    Process socat;
    String device;
    String targetEnd;

    /**
     * Returns the first /dev/ttyUSB path from n upward that does not exist, so the link does not
     * take the name of an existing device.
     */
    static String freeTtyUSB(int n) {
        while (new File("/dev/ttyUSB" + n).exists()) {
            n++;
        }
        return "/dev/ttyUSB" + n;
    }

    @BeforeEach
    void ptyPair() throws Exception {
        device = freeTtyUSB(90);
        targetEnd = dir.resolve("target").toString();
        // raw and echo=0 stop the ptys from rewriting or echoing bytes, so records pass through
        // unchanged.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + device, "pty,raw,echo=0,link=" + targetEnd).start();
        // socat makes the links only after it starts; the test waits for both before anything
        // opens them.
        await(() -> new File(device).exists() && new File(targetEnd).exists());
    }

    @AfterEach
    void endPtyPair() throws Exception {
        // Waiting for socat to end means it is gone before the next test picks a device name.
        socat.destroy();
        socat.waitFor();
    }

    /** A transport on the host's end of the pty pair, attached to the endpoint of the sample pair. */
    UARTTransport attach(RuntimeEndpoint endpoint) throws Exception {
        endpoint.config(null, "examples/sample.rta.xml", "examples/sample.uia.xml");
        endpoint.setName("board");
        endpoint.setDestID(TestTarget.ADDRESS);
        // Port spec for the host's end: 115200 baud, 8 data bits, no parity, one stop bit.
        Session.Config.Transport serial = new Session.Config.Transport(device + ":115200/8N1", null);
        // The endpoint map's key is the name set on the endpoint above.
        Session session = new Session(new Session.Config(null, Map.of("board", new Session.Config.Endpoint(null, null, null, 0, serial))));
        UARTTransport transport = (UARTTransport) UARTTransport.getFactory().createInstance(session, endpoint, DEFAULT);
        endpoint.attachTransport(transport);
        return transport;
    }

    @Test
    void recordsComeThroughTheEndpointUntilDisconnect() throws Exception {
        RuntimeEndpoint endpoint = new RuntimeEndpoint();
        UARTTransport transport = attach(endpoint);

        try (TestTarget target = new TestTarget("uart", targetEnd)) {
            transport.connect();
            TestTarget.decodeRecords(endpoint, 100);

            transport.stopTX();
            // the block being read when the pause came is still delivered
            long paused;
            int waited = 0;
            // Samples the count every 700 ms until two samples match, giving up after 15 tries,
            // about 10.5 seconds, so bytes already in flight can land first.
            do {
                paused = transport.totalReceived;
                Thread.sleep(700);
            } while (paused != transport.totalReceived && ++waited < 15);
            // If the loop gave up, the count was still moving and this fails.
            assertEquals(paused, transport.totalReceived);
            long resumedFrom = paused;
            transport.startTX();
            // After startTX the count must pass the value it held while paused.
            await(() -> transport.totalReceived > resumedFrom);

            transport.disconnect();
            transport.readerThread.join(10000);
        }
        // With the reader thread ended, the port must no longer be registered as open.
        assertNull(SerialPort.get(device));
    }

    @Test
    void burstsComeOutWithoutLaterBytesAndAnIdleDisconnectClosesThePort() throws Exception {
        RuntimeEndpoint endpoint = new RuntimeEndpoint();
        UARTTransport transport = attach(endpoint);

        // The test writes to the target's end itself, so it decides when each byte arrives.
        try (FileOutputStream line = new FileOutputStream(targetEnd)) {
            transport.connect();
            // Waits until the transport has opened the port before writing anything.
            await(() -> SerialPort.get(device) != null);
            // 36 records in three bursts of 12, with a 300 ms gap before each burst.
            for (int n = 0; n < 36; n++) {
                if (n % 12 == 0) {
                    Thread.sleep(300);
                }
                line.write(TestTarget.record(n));
            }
            // decodeRecords must return 0 for the 36 records written.
            assertEquals(0, TestTarget.decodeRecords(endpoint, 36));

            // Disconnect while no bytes are arriving; the reader thread must still end within two
            // seconds.
            transport.disconnect();
            transport.readerThread.join(2000);
            assertFalse(transport.readerThread.isAlive());
        }
        assertNull(SerialPort.get(device));
        // Opening and closing the device again shows the transport let the port go.
        SerialPort again = new SerialPort(device);
        again.open();
        again.close();
    }

    @Test
    void connectWhileReadingHandsThePortToANewReader() throws Exception {
        RuntimeEndpoint endpoint = new RuntimeEndpoint();
        UARTTransport transport = attach(endpoint);

        try (TestTarget target = new TestTarget("uart", targetEnd)) {
            transport.connect();
            TestTarget.decodeRecords(endpoint, 10);
            // A second connect while the first reader is running.
            transport.connect();

            // Half a second later a reader is running and the count keeps rising, so reading
            // carries on after the second connect.
            Thread.sleep(500);
            assertTrue(transport.isThreadRunning());
            long before = transport.totalReceived;
            await(() -> transport.totalReceived > before);
            transport.disconnect();
            transport.readerThread.join(10000);
        }
    }

    @Test
    void portMissingFromTheListFailsConnect() throws Exception {
        // A path no device uses, searched from 200 upward.
        String missing = freeTtyUSB(200);
        Session session = new Session(new Session.Config(new Session.Config.Transport(missing, null), Map.of()));
        ITransportAdaptor transport = UARTTransport.getFactory().createInstance(session, null, DEFAULT);

        // The exact message, space before the colon included, is part of the check.
        RuntimeException e = assertThrows(RuntimeException.class, transport::connect);
        assertEquals("Cannot detect serial port :" + missing, e.getMessage());
    }

    @Test
    void mainListsAndProbesThePorts() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // System.out is swapped for a buffer while main runs and put back in finally, even if main
        // throws.
        System.setOut(new PrintStream(out, true));
        try {
            UARTTransport.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        String listing = out.toString();
        // The block for the host's pty: its settings, isOpen false at listing time, then an OK
        // line for each probe from open() to close().
        assertTrue(listing.contains("Port: " + device + "\n  BaudRate: 115200\n  ByteSize: 8\n  Parity  : None\n  StopBits: S1\n"
                + "  isOpen  : false\n  OK: open()\n  OK: getInputStream()\n  OK: getOutputStream()\n  OK: close()\n"), listing);
    }
}
