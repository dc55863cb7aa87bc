/*
 * Static helper that crops a face, with a margin around it, out of a bitmap; the private
 * constructor keeps the class from being instantiated.
 */
package com.pelnelio.fr.core;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Helpers for face images imported from files.
 */
public final class FaceImageUtils {

    private FaceImageUtils() {
    }

    /**
     * Crops the face with a margin of half the face's width on the left and right and half its
     * height above and below, clamped to the image. Returns a new bitmap.
     */
    public static Bitmap processFaceImage(Bitmap src, Rect face) {
        int marginX = face.width() / 2;
        int marginY = face.height() / 2;
        int left = Math.max(0, face.left - marginX);
        int top = Math.max(0, face.top - marginY);
        int right = Math.min(src.getWidth(), face.right + marginX);
        int bottom = Math.min(src.getHeight(), face.bottom + marginY);
        // Example: a 100x120 face at left 50, top 40 in a 640x480 image gives margins 50 and 60,
        // so the crop spans x 0 to 200 and y 0 to 220.
        return Bitmap.createBitmap(src, left, top, right - left, bottom - top);
    }
}
