package com.ti.uia.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.uia.host.core.Endpoint;
import com.ti.uia.host.core.EventRecord;
import com.ti.uia.host.core.EvtRecHeader;
import com.ti.uia.host.decoder.BaseLoggerDecoder;
import com.ti.uia.host.decoder.TargetEncoder;
import com.ti.uia.host.decoder.TargetType;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The target stand-in (stubs/device/TargetBoard) run as a process of its own, and the event
 * records it sends: record n has sequence n, timestamp 1000*n, module n, event n+1, args n+2, n+3.
 */
public class TestTarget implements AutoCloseable {

    public static final int ADDRESS = 1;

    private final Process process;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();

    public TestTarget(String... args) throws IOException {
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", "target/classes", "device.TargetBoard"));
        command.addAll(Arrays.asList(args));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                // the process has ended
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** The next line the stand-in printed. */
    public String nextLine() throws InterruptedException {
        String line = lines.poll(10, TimeUnit.SECONDS);
        assertNotNull(line, "the target stand-in printed nothing");
        return line;
    }

    /** The next command the stand-in printed that it received. */
    public String nextCommand() throws InterruptedException {
        String line = nextLine();
        while (!line.startsWith("cmd ")) {
            line = nextLine();
        }
        return line;
    }

    /** Waits up to ten seconds for the condition. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(10);
        }
    }

    /** The port that the stand-in in tcp mode listens on. */
    public int tcpPort() throws InterruptedException {
        return Integer.parseInt(nextLine().substring("port ".length()));
    }

    public void waitFor() throws InterruptedException {
        process.waitFor(20, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws InterruptedException {
        process.destroyForcibly().waitFor();
    }

    /** A record as the stand-in writes it: type 1, 64-bit timestamp, event word and two args. */
    public static byte[] record(long n) {
        byte[] rec = new byte[24];
        TargetEncoder enc = new TargetEncoder(TargetType.Endianess.LITTLE);
        enc.encodeBytes(rec, 0, (1 << 27) | (24 << 16) | (n & 0xFFFF), 4);
        enc.encodeBytes(rec, 4, 1000 * n, 8);
        enc.encodeBytes(rec, 12, (((n + 1) & 0xFFFF) << 16) | (n & 0xFFFF), 4);
        enc.encodeBytes(rec, 16, n + 2, 4);
        enc.encodeBytes(rec, 20, n + 3, 4);
        return rec;
    }

    /** An event packet from src to dest that carries the given records. */
    public static byte[] packet(int src, int dest, byte[]... records) {
        EvtRecHeader header = new EvtRecHeader();
        int size = header.getRawSize();
        for (byte[] rec : records) {
            size += rec.length;
        }
        header.setEventLength(size);
        header.setSenderAdrs(src);
        header.setDestAdrs(dest);
        header.pack();
        byte[] packet = Arrays.copyOf(header.getRaw(), size);
        int pos = header.getRawSize();
        for (byte[] rec : records) {
            System.arraycopy(rec, 0, packet, pos, rec.length);
            pos += rec.length;
        }
        return packet;
    }

    /**
     * Decodes count records from the endpoint's stream, waiting up to ten seconds for them, and
     * checks that each is a record of the stand-in, one after the other. Returns the first
     * record's number n.
     */
    public static long decodeRecords(Endpoint endpoint, int count) throws Exception {
        BaseLoggerDecoder decoder = new BaseLoggerDecoder();
        decoder.setDec(endpoint.getTargetWordDecoder());
        long first = -1;
        long deadline = System.currentTimeMillis() + 10000;
        for (int i = 0; i < count; i++) {
            while (endpoint.getInputStream().available() == 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            EventRecord rec = decoder.decode(endpoint.getInputStream());
            long n = rec.timestamp / 1000;
            if (first < 0) {
                first = n;
            }
            assertEquals(first + i, n);
            assertEquals(n & 0xFFFF, rec.sequenceNum);
            assertEquals(n & 0xFFFF, rec.moduleID);
            assertEquals((n + 1) & 0xFFFF, rec.eventID);
            assertEquals(Arrays.toString(new long[] {(n + 2) & 0xFFFFFFFFL, (n + 3) & 0xFFFFFFFFL}), Arrays.toString(rec.args));
        }
        return first;
    }
}
