/*
 * Runs two SerialPorts on the ends of a pseudo-terminal pair created by a socat process, so bytes
 * written to one port are read from the other. send writes raw frame bytes on port a, reads them
 * back on b and feeds them one at a time into a Frame, whose parsed fields the tests then check.
 * In the frames built here the first byte is 1, followed by the type, the length as two
 * little-endian bytes, two further bytes, the payload and a checksum equal to the payload sum. A
 * type or checksum of 0x7d or 0x7e is sent escaped.
 */
package com.pelnelio.device.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelnelio.device.serial.transport.Frame;
import com.pelnelio.device.serial.transport.Transport;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/** Two SerialPorts on the ends of a pseudo-terminal pair made by socat. */
@RunWith(RobolectricTestRunner.class)
public class SerialPortTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Process socat;
    private SerialPort a, b;
    private String pathA;

    @Before
    public void setUp() throws Exception {
        File x = new File(tmp.getRoot(), "x"), y = new File(tmp.getRoot(), "y");
        socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0,link=" + x,
                "pty,raw,echo=0,link=" + y).redirectErrorStream(true)
                .redirectOutput(new File(tmp.getRoot(), "socat.log")).start();
        // Polls up to 100 times at 50 ms, about 5 seconds, for socat to create both symlinks
        // before the ports are opened.
        for (int i = 0; i < 100 && !(x.exists() && y.exists()); i++) Thread.sleep(50);
        assertTrue("socat made no pty pair", x.exists() && y.exists());
        pathA = x.getPath();
        a = new SerialPort(pathA, 115200);
        b = new SerialPort(y.getPath(), 115200);
        a.open();
        b.open();
    }

    @After
    public void tearDown() throws Exception {
        a.close();
        b.close();
        // The ports are closed before socat is stopped, and waitFor keeps the next test from
        // starting while the old pair still exists.
        socat.destroy();
        socat.waitFor();
    }

    private static byte[] bytes(int... v) {
        byte[] out = new byte[v.length];
        for (int i = 0; i < v.length; i++) out[i] = (byte) v[i];
        return out;
    }

    /** Reads exactly n bytes from the port. */
    private static byte[] readFully(SerialPort port, int n) throws IOException {
        // chunk is reused for every read, and each read asks only for the bytes still missing, so
        // out is never overrun; since a read may return fewer bytes than asked, the loop repeats
        // until n have arrived.
        byte[] out = new byte[n];
        byte[] chunk = new byte[n];
        for (int got = 0; got < n; ) {
            int r = port.read(chunk, n - got);
            System.arraycopy(chunk, 0, out, got, r);
            got += r;
        }
        return out;
    }

    private Frame send(byte[] wire) throws IOException {
        assertEquals(wire.length, a.write(wire, wire.length));
        // A fresh Frame per call, sized to the transport's block size, is fed the bytes one by
        // one, as a receiver would get them.
        Frame frame = new Frame(Transport.BLOCK_SIZE);
        for (byte w : readFully(b, wire.length)) frame.add(w);
        return frame;
    }

    @Test
    public void bytesCrossBothWays() throws Exception {
        byte[] all = new byte[256];
        // All 256 byte values, including 0x7d and 0x7e, pass through raw, so the port adds no
        // escaping of its own.
        for (int i = 0; i < 256; i++) all[i] = (byte) i;
        a.write(all, all.length);
        assertArrayEquals(all, readFully(b, 256));
        b.write(bytes(0x7e, 0, 0x11), 3);
        assertArrayEquals(bytes(0x7e, 0, 0x11), readFully(a, 3));
    }

    @Test
    public void frameWithGoodChecksum() throws Exception {
        // Length 3, payload 10 20 30 and checksum 60 = 10+20+30; end() then validates the whole
        // frame.
        Frame f = send(bytes(1, 2, 3, 0, 0, 0, 10, 20, 30, 60));
        f.end();
        assertTrue(f.frameOk);
        assertEquals(2, f.frameType);
        assertEquals(3, f.validDataLen);
        assertArrayEquals(bytes(10, 20, 30), Arrays.copyOf(f.getData(), 3));
    }

    @Test
    public void frameWithEscapedBytes() throws Exception {
        // type 0x7d and checksum 0x7e travel escaped as 7d 5d and 7d 5e
        Frame f = send(bytes(1, 0x7d, 0x5d, 2, 0, 0, 0, 0x3f, 0x3f, 0x7d, 0x5e));
        f.end();
        assertTrue(f.frameOk);
        assertEquals(0x7d, f.frameType);
        assertEquals(0x7e, f.receivedCheckSum);
    }

    @Test
    public void frameWithBadChecksum() throws Exception {
        // The same frame with checksum 61, one off from the payload sum of 60.
        Frame f = send(bytes(1, 2, 3, 0, 0, 0, 10, 20, 30, 61));
        f.end();
        assertFalse(f.frameOk);
        // reset() makes the frame reusable; the second frame announces one payload byte but stops
        // before sending it.
        f.reset();
        f.add((byte) 1);
        f.add((byte) 2);
        f.add((byte) 1);
        f.add((byte) 0);
        f.add((byte) 0);
        f.add((byte) 0);
        f.end();                    // payload byte and checksum never came
        assertFalse(f.frameOk);
    }

    @Test
    public void oversizeLengthEndsFrame() throws Exception {
        int len = Transport.BLOCK_SIZE + 1;
        // A length of BLOCK_SIZE+1 is written low byte first; the frame counts as received as soon
        // as the header shows it cannot fit, with no payload stored and no end() call.
        Frame f = send(bytes(1, 2, len & 0xff, len >> 8, 0, 0));
        assertTrue(f.frameReceived);
        assertEquals(len, f.frameLen);
        assertEquals(0, f.validDataLen);
    }

    @Test
    public void twoLengthBytesCountAndGetIntReadsThePayload() throws Exception {
        // 0x64, 0 reads as 100 with the low byte first; the following bytes 1, 0 do not change
        // frameLen.
        assertEquals(100, send(bytes(1, 2, 0x64, 0, 1, 0)).frameLen);
        // getInt reads the payload 00 00 01 2c big-endian as 0x12c = 300, and the checksum 0x2d
        // equals 0x01 + 0x2c.
        Frame f = send(bytes(1, 2, 4, 0, 0, 0, 0, 0, 1, 0x2c, 0x2d));
        f.end();
        assertTrue(f.frameOk);
        assertEquals(300, f.getInt());
    }

    @Test
    public void missingPathThrows() throws Exception {
        try {
            new SerialPort(new File(tmp.getRoot(), "none").getPath(), 115200).open();
            fail();
        } catch (IOException expected) {
        }
        try {
            new SerialPort(pathA, 12345).open();     // no such speed
            fail();
        } catch (IOException expected) {
        }
        // A SerialPort that was never opened throws IOException on read instead of returning a
        // count.
        SerialPort closed = new SerialPort(pathA, 9600);
        try {
            closed.read(new byte[1], 1);
            fail();
        } catch (IOException expected) {
        }
    }
}
