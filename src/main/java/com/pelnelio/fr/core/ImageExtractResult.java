/*
 * Immutable pair returned by one extraction: the feature bytes and an optional face bitmap, both
 * stored exactly as the constructor receives them.
 */
package com.pelnelio.fr.core;

import android.graphics.Bitmap;

/**
 * Result of ImageFeatureExtractor: the feature, and the cropped face image when preprocessing was
 * asked for (null otherwise).
 */
public final class ImageExtractResult {

    public final byte[] feature;

    public final Bitmap bitmap;

    public ImageExtractResult(byte[] feature, Bitmap bitmap) {
        this.feature = feature;
        this.bitmap = bitmap;
    }
}
