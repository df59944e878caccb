/*
 * Checks how endpoint configuration turns metadata files into byte order, pointer width and word
 * codecs, and how PrintfFormatter uses an endpoint's string lookups and symbol table. Metadata
 * files are written into a JUnit temporary directory. bigEndian16 pairs an RTA file saying
 * little/32 with a UIA file saying big/16, so every result on that endpoint shows the UIA file's
 * values taking effect.
 */
package com.ti.uia.host.endpoint;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.uia.host.core.Endpoint;
import com.ti.uia.host.core.Session;
import com.ti.uia.host.decoder.IExternalSymbolTable;
import com.ti.uia.host.decoder.TargetType;
import com.ti.uia.host.util.PrintfFormatter;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuntimeEndpointTest {

    @TempDir
    Path dir;

    String metadata(String name, String target) throws Exception {
        Path file = dir.resolve(name);
        // The target element is nested inside meta/info, which works because the parser finds
        // target elements at any depth.
        Files.writeString(file, "<?xml version=\"1.0\"?><meta><info>" + target + "</info></meta>");
        return file.toString();
    }

    /** A big-endian target with 16-bit pointers, configured the way a session configures it. */
    Endpoint bigEndian16() throws Exception {
        String rta = metadata("t.rta.xml", "<target endianess=\"little\" ptrSizeInBits=\"32\"/>");
        String uia = metadata("t.uia.xml", "<target endianess=\"big\" ptrSizeInBits=\"16\"/>");
        Endpoint endpoint = ProcessEndpoint.getFactory().createInstance();
        // Goes through the Session.Config.Endpoint path, not the three-string config used for
        // RuntimeEndpoint below.
        endpoint.config(new Session.Config.Endpoint("out.bin", rta, uia, 2, null));
        return endpoint;
    }

    @Test
    void samplePairGivesALittleEndian32BitTarget() throws Exception {
        // The factory returns an Endpoint; the cast gives access to the three-argument config,
        // which reads the sample files under examples.
        RuntimeEndpoint endpoint = (RuntimeEndpoint) RuntimeEndpoint.getFactory().createInstance();
        endpoint.config("out.bin", "examples/sample.rta.xml", "examples/sample.uia.xml");

        assertEquals(TargetType.Endianess.LITTLE, endpoint.getTargetEndianess());
        assertEquals(32, endpoint.getMetaModel().getPtrSizeInBits());
        byte[] word = new byte[4];
        endpoint.getTargetWordEncoder().encodeBytes(word, 0, 0x01020304, 4);
        // Little-endian: 0x01020304 comes out least significant byte first.
        assertArrayEquals(new byte[] {4, 3, 2, 1}, word);
    }

    @Test
    void uiaFileDecidesTheCodecsAndTheHandleSize() throws Exception {
        Endpoint endpoint = bigEndian16();

        assertEquals(TargetType.Endianess.BIG, endpoint.getTargetEndianess());
        byte[] word = new byte[4];
        endpoint.getTargetWordEncoder().encodeBytes(word, 0, 0x01020304, 4);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, word);
        // Decoding the four big-endian bytes gives the same value back, so the encoder and decoder
        // agree on order.
        assertEquals(0x01020304, endpoint.getTargetWordDecoder().decodeBytes(word, 0, 4, false));

        endpoint.getLookupManager().addStringLookup(BigInteger.ONE, BigInteger.valueOf(0x1234), "hello\0\0".getBytes());
        // The lookup at 0xABCD1234 finds the string stored at 0x1234, because with 16-bit pointers
        // only the low 16 bits count. The trailing NUL bytes are dropped from the result.
        assertEquals("hello", endpoint.getLookupManager().lookupTargetStringEx(BigInteger.valueOf(0xABCD1234L)));
    }

    @Test
    void printfResolvesStringsAndSymbolsThroughTheEndpoint() throws Exception {
        Endpoint endpoint = bigEndian16();
        endpoint.getLookupManager().addStringLookup(BigInteger.ONE, BigInteger.valueOf(0x1234), "engine".getBytes());
        endpoint.getLookupManager().setSymTable(new SymbolTable());

        // The first %s finds "engine" at 0x1234 and %d prints 7. The last %s finds no string at
        // 0x5678 and prints the bare hex address.
        assertEquals("engine at 7: 5678",
                PrintfFormatter.printf("%s at %d: %s", new long[] {0x1234, 7, 0x5678}, endpoint));
        // With no endpoint a %s cannot be looked up, so it prints the marker with the hex address.
        assertEquals("<String @5678>", PrintfFormatter.printf("%s", new long[] {0x5678}, null));
        // %R hands the address masked to 16 bits, 0xBEEF, to the symbol table, giving main_beef,
        // while %p prints all of 0x1BEEF after an @.
        assertEquals("main_beef/@1beef", PrintfFormatter.printf("%R/%p", new long[] {0x1BEEF}, endpoint));
        assertEquals("A/Q", PrintfFormatter.printf("%c/%C", new long[] {'A', 'Q'}, endpoint));
        // With too few args the output is an error marker plus the text before the first unfilled
        // conversion; the rest is dropped.
        assertEquals("*** ERROR: value ", PrintfFormatter.printf("value %d %d", new long[] {}, endpoint));
    }

    @Test
    void unreadableMetadataFileIsNamed() {
        String missing = dir.resolve("missing.uia.xml").toString();
        RuntimeEndpoint endpoint = new RuntimeEndpoint();

        // A null output and null RTA file are allowed, and the missing UIA file fails with a
        // message that must name its path.
        RuntimeException e = assertThrows(RuntimeException.class, () -> endpoint.config(null, null, missing));
        assertTrue(e.getMessage().contains(missing));
    }

    /** Names each data address it is asked for after the address. */
    static class SymbolTable implements IExternalSymbolTable {
        /**
         * Only this method gives a name, the hex address after main_; every other method returns
         * null or 0.
         */
        public String[] lookupDataSymbol(BigInteger addr) {
            return new String[] {"main_" + addr.toString(16)};
        }

        public String getSymbolName(BigInteger addr) {
            return null;
        }

        public String getFunctionName(BigInteger addr) {
            return null;
        }

        public String getDataString(BigInteger addr) {
            return null;
        }

        public BigInteger getSymbolValue(String name) {
            return null;
        }

        public String[] lookupFuncName(BigInteger addr) {
            return null;
        }

        public int getISA() {
            return 0;
        }
    }
}
