/*
 * Gives static access to native image conversions plus one Java helper that saves a bitmap as a
 * JPEG. The native library loads once, when the class initialises. The converters write packed BGR
 * into memory files or raw addresses that the caller supplies.
 */
package com.pelnelio.camera.utils;

import android.graphics.Bitmap;

import com.pelnelio.utils.MemoryFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image conversions done in libjni_pelnelio. Images in memory are packed 24-bit BGR, three bytes
 * per pixel, rows without padding.
 */
public final class ImageUtils {

    static {
        // Runs on class initialisation; if the library cannot load, the class fails to initialise
        // and no method here can be used.
        System.loadLibrary("jni_pelnelio");
    }

    /**
     * Private constructor: no instances, every member is static.
     */
    private ImageUtils() {
    }

    /**
     * Converts an NV21 frame of width x height into BGR rotated 90 degrees clockwise, so the output
     * is height x width: source pixel (x, y) lands at column (height - 1 - y), row x. With isRgb
     * false (NIR) only the luma is written (B = G = R = Y).
     */
    public static native void nativeNV21ToB8G8R8Rotate90(MemoryFile dst, byte[] nv21, int width, int height, boolean isRgb);

    /**
     * Same as nativeNV21ToB8G8R8Rotate90, at half size in each dimension: (height / 2) x (width / 2).
     */
    public static native void nativeNV21ToB8G8R8Rotate90WithDownScale(MemoryFile dst, byte[] nv21, int width, int height, boolean isRgb);

    /**
     * Copies length bytes from the native address src to the native address dst.
     */
    public static native void native_memcpy(long dst, long src, long length);

    /**
     * Writes the bitmap's pixels as BGR at dstAddress, which must hold width x height x 3 bytes.
     */
    public static native void native_convertBitmapToB8G8R8(Bitmap src, long dstAddress);

    /**
     * Writes width x height BGR pixels from srcAddress into the bitmap, opaque.
     */
    public static native void native_saveToBitmap(Bitmap dst, long srcAddress, int width, int height);

    /**
     * Writes the bitmap as a JPEG to dir/fileName, creating dir if needed. Returns false when there
     * is no bitmap or the file cannot be written.
     */
    public static boolean saveBitmapToFile(Bitmap bitmap, String dir, String fileName, int quality) {
        if (bitmap == null) {
            return false;
        }
        File folder = new File(dir);
        // mkdirs runs only when dir is not already a directory; if that fails, false comes back
        // before any file is opened.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return false;
        }
        // try-with-resources closes the stream on every path; the result of compress becomes the
        // return value.
        try (FileOutputStream out = new FileOutputStream(new File(folder, fileName))) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            return false;
        }
    }
}
