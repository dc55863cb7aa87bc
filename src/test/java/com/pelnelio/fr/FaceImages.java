/*
 * Builds synthetic face images for the face recognizer tests by filling ARGB pixel arrays directly
 * and wrapping them in bitmaps. faceA and faceB differ in shape, and blank holds only the
 * background. The converters turn a bitmap into packed BGR bytes for image buffers, into an NV21
 * camera frame rotated for the camera path, or into a PNG file.
 */
package com.pelnelio.fr;

import android.graphics.Bitmap;

import com.pelnelio.utils.MemoryFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Test helper: faces drawn pixel by pixel (Robolectric's legacy Canvas does not rasterize) on a
 * plain light background, the way the face recognizer stand-in expects them.
 */
public final class FaceImages {
    /**
     * Only BACKGROUND and DARK are public; EYE and MOUTH are light shades that appear only inside
     * the dark ellipse.
     */
    public static final int BACKGROUND = 0xFFE6E6E6;
    public static final int DARK = 0xFF302820;
    private static final int EYE = 0xFFFFFFFF;
    private static final int MOUTH = 0xFFF0D0D0;

    private FaceImages() {
    }

    /** A dark ellipse over the central half of the image, with two light eyes and a mouth bar. */
    public static Bitmap faceA(int width, int height) {
        int[] px = new int[width * height];
        // The ellipse is centred on the image, with a half-width of a quarter of the width and a
        // half-height of 30% of the height; for 100x100 that gives rx=25 and ry=30.
        float cx = width / 2f, cy = height / 2f, rx = width / 4f, ry = height * 0.3f;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixel centres (+0.5) are scaled by the ellipse radii, so dx²+dy²<=1 means the
                // pixel lies inside the ellipse.
                float dx = (x + 0.5f - cx) / rx, dy = (y + 0.5f - cy) / ry;
                int c = BACKGROUND;
                if (dx * dx + dy * dy <= 1) {
                    float ex = Math.abs(dx) - 0.4f, ey = dy + 0.3f;
                    // Each eye is a small ellipse centred at dx=±0.4, dy=-0.3 in the upper half,
                    // with a radius of 0.22 across and 0.22/1.2 up and down, since 1.44 = 1.2².
                    if (ex * ex + ey * ey * 1.44f <= 0.22f * 0.22f) {
                        c = EYE;
                    } else if (Math.abs(dx) <= 0.4f && dy >= 0.45f && dy <= 0.6f) {
                        c = MOUTH;
                    } else {
                        c = DARK;
                    }
                }
                px[y * width + x] = c;
            }
        }
        return bitmap(px, width, height);
    }

    /** A dark cross over the same area: a clearly different face. */
    public static Bitmap faceB(int width, int height) {
        int[] px = new int[width * height];
        float cx = width / 2f, cy = height / 2f;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Distances from the centre are measured as fractions of the full size; both arms
                // are 0.08 thick on each side, the vertical arm reaches 0.3 of the height and the
                // horizontal arm 0.25 of the width.
                float dx = Math.abs(x + 0.5f - cx) / width, dy = Math.abs(y + 0.5f - cy) / height;
                boolean bar = (dx <= 0.08f && dy <= 0.3f) || (dx <= 0.25f && dy <= 0.08f);
                px[y * width + x] = bar ? DARK : BACKGROUND;
            }
        }
        return bitmap(px, width, height);
    }

    /** Nothing but the background. */
    public static Bitmap blank(int width, int height) {
        int[] px = new int[width * height];
        java.util.Arrays.fill(px, BACKGROUND);
        return bitmap(px, width, height);
    }

    private static Bitmap bitmap(int[] px, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(px, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /** The bitmap as packed BGR bytes, as the face service's image buffers hold them. */
    public static byte[] bgr(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        byte[] out = new byte[w * h * 3];
        for (int i = 0; i < px.length; i++) {
            // The low byte of an ARGB int is blue, so each pixel gives blue, green, red with alpha
            // dropped; for example, 0xff102030 gives 30 20 10.
            out[i * 3] = (byte) px[i];
            out[i * 3 + 1] = (byte) (px[i] >> 8);
            out[i * 3 + 2] = (byte) (px[i] >> 16);
        }
        return out;
    }

    /** Writes the bitmap into an image buffer of its size (pitch = width). */
    public static void write(Bitmap bitmap, MemoryFile buffer) throws IOException {
        byte[] bgr = bgr(bitmap);
        // The buffer must hold at least width*height*3 bytes.
        buffer.writeBytes(bgr, 0, 0, bgr.length);
    }

    /**
     * A camera frame, NV21, of bitmap.getHeight() x bitmap.getWidth() (both even): the bitmap
     * turned 90 degrees counter-clockwise, so CameraCallback's clockwise turn makes it upright again.
     */
    public static byte[] nv21ForCamera(Bitmap upright) {
        int bw = upright.getWidth(), bh = upright.getHeight();
        int[] px = new int[bw * bh];
        upright.getPixels(px, 0, bw, 0, 0, bw, bh);
        // The frame takes the rotated size, bh wide and bw tall; both must be even for the 2x2
        // chroma sampling below.
        int w = bh, h = bw;
        // NV21 layout: w*h luma bytes followed by w*h/2 interleaved V,U bytes.
        byte[] out = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Output (x,y) takes source column bw-1-y and row x, which is a counter-clockwise
                // turn; for a 4x2 bitmap, output (0,0) comes from source (3,0).
                int p = px[(bw - 1 - y) + x * bw];
                int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                // Luma uses the BT.601 weights for red, green and blue.
                float luma = 0.299f * r + 0.587f * g + 0.114f * b;
                out[y * w + x] = (byte) clamp(luma);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    // One V,U pair per 2x2 block, taken from the block's top-left pixel; chroma
                    // row y/2 starts at w*h + (y/2)*w, and x, being even, already points at the
                    // pair.
                    int vu = w * h + (y / 2) * w + x;
                    // V comes first and U second, as NV21 orders them; each is centred on 128.
                    out[vu] = (byte) clamp((r - luma) / 1.402f + 128);
                    out[vu + 1] = (byte) clamp((b - luma) / 1.772f + 128);
                }
            }
        }
        return out;
    }

    private static int clamp(float v) {
        // Rounds and limits to 0..255, so out-of-range values do not wrap when cast to byte.
        return Math.max(0, Math.min(255, Math.round(v)));
    }

    /** Writes the bitmap as a PNG file. */
    public static File writePng(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
