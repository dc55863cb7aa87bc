/*
 * Checks the native BGR round trip and the JPEG saving of ImageUtils under Robolectric, using one
 * 3x2 ARGB bitmap built from PIXELS as the input for every test. The round-trip test writes the
 * bitmap into a MemoryFile sized width*height*3 and then reads that same buffer back into a fresh
 * bitmap. The save tests write into a temporary folder that is removed after each test.
 */
package com.pelnelio.camera.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelnelio.utils.MemoryFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Six colours, row by row, for the 3x2 bitmap; the first has three distinct channels, so it
     * shows the byte order in the BGR buffer.
     */
    private static final int[] PIXELS = {
            0xff102030, 0xffff0000, 0xff00ff00,
            0xff0000ff, 0xffffffff, 0xff000000};

    private static Bitmap bitmap() {
        Bitmap b = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        b.setPixels(PIXELS, 0, 3, 0, 0, 3, 2);
        return b;
    }

    @Test
    public void bitmapToBgrAndBackKeepsPixels() throws Exception {
        // 3 pixels x 2 rows x 3 bytes = 18 bytes: one byte per channel, with no alpha and no row
        // padding.
        MemoryFile bgr = new MemoryFile("bgr", 3 * 2 * 3);
        ImageUtils.native_convertBitmapToB8G8R8(bitmap(), bgr.getAddress());
        byte[] bytes = new byte[6];
        bgr.readBytes(bytes, 0, 0, 6);
        // Pixel 0xff102030 becomes 30 20 10 (blue, green, red), and 0xffff0000 becomes 00 00 ff,
        // so red lands last.
        assertArrayEquals(new byte[]{0x30, 0x20, 0x10, 0, 0, (byte) 0xff}, bytes);

        Bitmap back = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        ImageUtils.native_saveToBitmap(back, bgr.getAddress(), 3, 2);
        int[] pixels = new int[6];
        back.getPixels(pixels, 0, 3, 0, 0, 3, 2);
        // Every alpha is 0xff, so dropping alpha in the BGR buffer loses nothing and the pixels
        // compare equal.
        assertArrayEquals(PIXELS, pixels);
    }

    @Test
    public void saveBitmapToFileWritesJpeg() throws Exception {
        // a/b does not exist yet, so this passes only if saveBitmapToFile creates the missing
        // parent directories.
        String dir = new File(tmp.getRoot(), "a/b").getPath();
        assertTrue(ImageUtils.saveBitmapToFile(bitmap(), dir, "p.jpeg", 90));
        File file = new File(dir, "p.jpeg");
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals(2, in.read(head));
        }
        // FF D8 is the JPEG start-of-image marker; decoding the file then checks that the width of
        // 3 survived.
        assertArrayEquals(new byte[]{(byte) 0xff, (byte) 0xd8}, head);
        assertEquals(3, BitmapFactory.decodeFile(file.getPath()).getWidth());
    }

    @Test
    public void saveBitmapToFileFails() throws Exception {
        assertFalse(ImageUtils.saveBitmapToFile(null, tmp.getRoot().getPath(), "n.jpeg", 90));
        File notDir = tmp.newFile("plain");
        // A path that is a regular file cannot hold the output, so the call must return false
        // rather than throw.
        assertFalse(ImageUtils.saveBitmapToFile(bitmap(), notDir.getPath(), "p.jpeg", 90));
    }
}
