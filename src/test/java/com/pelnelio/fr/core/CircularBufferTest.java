/*
 * Checks the slot ring kept by CircularBuffer and the single slot FaceImageCache: put copies an
 * image with its size, face rect and token into the next slot, get returns the newest slot holding
 * a token, and fill rejects sizes that do not fit. Every image is filled with one repeated byte,
 * so a slot's content can be identified from its first byte.
 */
package com.pelnelio.fr.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.graphics.Rect;

import com.pelnelio.utils.MemoryFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CircularBufferTest {

    /**
     * Builds an image of the given byte length with every byte set to value, so a test can tell
     * which put ended up in a slot.
     */
    private static MemoryFile image(int length, int value) throws Exception {
        MemoryFile f = new MemoryFile("src", length);
        byte[] b = new byte[length];
        Arrays.fill(b, (byte) value);
        f.writeBytes(b, 0, 0, length);
        return f;
    }

    /**
     * Reads the whole slot and checks that its first and last bytes agree, so a copy that stopped
     * short of the end fails here rather than passing on the first byte alone.
     */
    private static int firstByte(FaceImageCache cache) throws Exception {
        byte[] b = readAll(cache);
        assertEquals(b[0], b[b.length - 1]);
        return b[0];
    }

    @Test
    public void getsByTokenNewestFirstAndWraps() throws Exception {
        // Three slots of 12 bytes each, which fits a 2 x 2 image at three bytes per pixel.
        CircularBuffer buffer = new CircularBuffer(3, 12);
        Rect face = new Rect(0, 0, 1, 1);
        buffer.put(image(12, 1), 2, 2, face, 7);
        buffer.put(image(12, 2), 2, 2, face, 8);
        buffer.put(image(12, 3), 2, 2, face, 7);
        assertEquals(3, firstByte(buffer.get(7)));      // the newer of the two token-7 images
        assertEquals(2, firstByte(buffer.get(8)));
        assertEquals(face, buffer.get(8).getFaceRect());

        buffer.put(image(12, 4), 2, 2, face, 9);        // overwrites the oldest slot
        buffer.put(image(12, 5), 2, 2, face, 10);       // and the next one
        // Five puts into three slots: the token-8 image sat in the second slot, which the fifth
        // put took over, while the newer token-7 image in the third slot survives.
        assertNull(buffer.get(8));
        assertEquals(3, firstByte(buffer.get(7)));
        assertEquals(5, firstByte(buffer.get(10)));
        assertNull(buffer.get(11));
    }

    @Test
    public void lengthChangeReallocates() throws Exception {
        CircularBuffer buffer = new CircularBuffer(2, 12);
        buffer.put(image(12, 1), 2, 2, null, 1);
        // This image is 27 bytes, 3 x 3 x 3, not the 12 the buffer was built for; the buffer
        // reallocates, and the token-1 image is gone afterwards.
        buffer.put(image(27, 6), 3, 3, null, 2);
        assertNull(buffer.get(1));
        FaceImageCache cache = buffer.get(2);
        assertEquals(27, cache.getImage().length());
        assertEquals(3, cache.getImageWidth());
        assertEquals(6, firstByte(cache));
    }

    @Test
    public void lengthMismatchIsRejected() throws Exception {
        FaceImageCache cache = new FaceImageCache(12);
        try {
            cache.fill(image(12, 1), 3, 2, null, 1);    // 3 x 2 x 3 != 12
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            cache.fill(image(18, 1), 3, 2, null, 1);    // right size, wrong slot
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // Neither failed fill may leave a mark: the token stays -1 and every byte stays zero.
        assertEquals(-1, cache.getToken());
        assertArrayEquals(new byte[12], readAll(cache));
    }

    /**
     * Copies the slot's whole backing memory into a new array.
     */
    private static byte[] readAll(FaceImageCache cache) throws Exception {
        byte[] b = new byte[cache.getImage().length()];
        cache.getImage().readBytes(b, 0, 0, b.length);
        return b;
    }
}
