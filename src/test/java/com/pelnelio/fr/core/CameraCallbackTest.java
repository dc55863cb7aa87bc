/*
 * Feeds a hand-built 4x4 NV21 frame through CameraCallback into its light and NIR
 * SingleBufferQueues and reads back the BGR bytes each one produced. The luma ramp from y() makes
 * every source pixel distinct. That lets the tests trace where each pixel lands after the
 * clockwise rotation, and what each 2x2 block averages to when halving is on, which it is unless
 * setDownScaling(false) is called. One red chroma block checks colour on the light path, and one
 * queue shared by both paths checks that a frame is dropped while the last one is unread.
 */
package com.pelnelio.fr.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelnelio.fr.FaceResourceManager;
import com.pelnelio.fr.queue.SingleBufferQueue;
import com.pelnelio.server.fr.FaceResource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** NV21 4x4 frames through CameraCallback into SingleBufferQueues; the output is rotated clockwise. */
@RunWith(RobolectricTestRunner.class)
public class CameraCallbackTest {
    private static final int W = 4, H = 4;

    private SingleBufferQueue light, nir;
    private CameraCallback callback;
    private final byte[] nv21 = new byte[W * H * 3 / 2];

    /**
     * Luma of pixel (x, row) is 8, 24, 40, 56 on row 0, stepping by 64 per row up to 248 at (3,
     * 3), so all sixteen values differ and stay below 256.
     */
    private static int y(int x, int row) {
        return 16 * (4 * row + x) + 8;
    }

    @Before
    public void setUp() {
        FaceResourceManager rm = new FaceResourceManager(new FaceResource(), RuntimeEnvironment.getApplication());
        light = new SingleBufferQueue(rm);
        nir = new SingleBufferQueue(rm);
        callback = new CameraCallback(light, nir);
        for (int row = 0; row < H; row++) {
            for (int x = 0; x < W; x++) nv21[row * W + x] = (byte) y(x, row);
        }
        // The 8 chroma bytes hold one V,U pair per 2x2 block; 128 is neutral, so only the top-left
        // block set below carries colour.
        for (int i = W * H; i < nv21.length; i++) nv21[i] = (byte) 128;
        nv21[W * H] = (byte) 255;     // V of the top-left 2x2 block: red
        nv21[W * H + 1] = (byte) 85;  // U
    }

    /**
     * Checks the rotated size before reading w*h*3 bytes, then releases the buffer so the queue
     * can take the next frame; bytes are widened to 0..255.
     */
    private static int[] read(SingleBufferQueue q, int w, int h) throws Exception {
        q.acquireBuffer();
        assertEquals(w, q.getBufferWidth());
        assertEquals(h, q.getBufferHeight());
        byte[] b = new byte[w * h * 3];
        q.getAcquiredMemoryFile().readBytes(b, 0, 0, b.length);
        q.releaseBuffer();
        int[] out = new int[b.length];
        for (int i = 0; i < b.length; i++) out[i] = b[i] & 0xff;
        return out;
    }

    @Test
    public void nirFullSizeIsLumaRotatedClockwise() throws Exception {
        callback.setDownScaling(false);
        callback.onNirDataAvailable(nv21, W, H);
        int[] bgr = read(nir, H, W);
        int[] expected = new int[bgr.length];
        for (int oy = 0; oy < W; oy++) {
            for (int ox = 0; ox < H; ox++) {
                int v = y(oy, H - 1 - ox);  // source column oy, row from the bottom
                for (int c = 0; c < 3; c++) expected[(oy * H + ox) * 3 + c] = v;
            }
        }
        assertArrayEquals(expected, bgr);
        assertEquals(y(0, 0), bgr[(H - 1) * 3]);  // source top-left lands top-right
    }

    @Test
    public void nirHalfSizeAveragesBlocks() throws Exception {
        callback.onNirDataAvailable(nv21, W, H);
        // Without setDownScaling the output is halved to 2x2, and adding 2 before dividing by 4
        // rounds to nearest: 194/4 = 48 for the top-left block and 706/4 = 176 for the
        // bottom-left.
        int[] bgr = read(nir, H / 2, W / 2);
        // top-left 2x2 source block (8, 24, 72, 88) → top-right pixel; bottom-left block → top-left
        assertEquals((8 + 24 + 72 + 88 + 2) / 4, bgr[3]);
        assertEquals((136 + 152 + 200 + 216 + 2) / 4, bgr[0]);
        // NIR output is grey, with all three channels equal.
        assertEquals(bgr[0], bgr[1]);
        assertEquals(bgr[0], bgr[2]);
    }

    @Test
    public void lightFrameHasColour() throws Exception {
        callback.setDownScaling(false);
        callback.onLightDataAvailable(nv21, W, H);
        int[] bgr = read(light, H, W);
        // neutral chroma: grey of the luma; bottom-left source pixel lands top-left
        assertArrayEquals(new int[]{y(0, 3), y(0, 3), y(0, 3)}, new int[]{bgr[0], bgr[1], bgr[2]});
        // the red block covers output columns 2..3 of rows 0..1
        for (int p : new int[]{2, 3, H + 2, H + 3}) {
            // Offset 2 is red in BGR order, and red must beat both green and blue by more than
            // 100.
            assertTrue(bgr[p * 3 + 2] > bgr[p * 3 + 1] + 100 && bgr[p * 3 + 2] > bgr[p * 3] + 100);
        }

        callback.setDownScaling(true);
        callback.onLightDataAvailable(nv21, W, H);
        bgr = read(light, H / 2, W / 2);
        // Halved, the red block becomes the top-right pixel at bytes 3..5 as B, G, R, while pixel
        // 2 at bytes 6..8 keeps neutral chroma, so its blue and red match.
        assertTrue(bgr[5] > 200 && bgr[3] < 10 && bgr[4] < 10);
        assertEquals(bgr[6], bgr[8]);
    }

    @Test
    public void frameIsDroppedWhileTheLastIsUnread() throws Exception {
        SingleBufferQueue q = new SingleBufferQueue(
                new FaceResourceManager(new FaceResource(), RuntimeEnvironment.getApplication()), false);
        // One queue serves both inputs, so either path fills the single buffer.
        CameraCallback cb = new CameraCallback(q, q);
        cb.onNirDataAvailable(nv21, W, H);
        byte[] other = nv21.clone();
        other[0] = 0;
        cb.onNirDataAvailable(other, W, H);                // no free buffer: dropped
        // Had the second frame been taken, its zero top-left luma would give (0+24+72+88+2)/4 = 46
        // instead of 48.
        assertEquals((8 + 24 + 72 + 88 + 2) / 4, read(q, H / 2, W / 2)[3]);
    }
}
