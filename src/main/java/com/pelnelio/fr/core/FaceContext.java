/*
 * Holds the light and NIR images of one extraction attempt with their sizes, timestamps and a
 * token, all fixed at construction, plus two mutable detection results that pipeline steps fill in
 * as they run. The light face rectangle is set only after light detection succeeds, and the NIR
 * result by NIR detection. Hooks reading these getters must expect null for any step that has not
 * run yet.
 */
package com.pelnelio.fr.core;

import com.pelnelio.fr.DetectResult;
import com.pelnelio.utils.MemoryFile;

/**
 * The images of one extraction attempt and what the pipeline found in them, handed to each
 * FaceCallback hook. A context built from a single image has no NIR side (null file, zero size).
 */
public final class FaceContext {

    private final MemoryFile mLightImageFile;
    private final MemoryFile mNirImageFile;
    private final int mLightImageWidth;
    private final int mLightImageHeight;
    private final int mNirImageWidth;
    private final int mNirImageHeight;
    private final long mLightImageTimeStamp;
    private final long mNirImageTimeStamp;
    /**
     * Identifies the attempt; PictureFeatureExtractor takes a new one from getNextToken for each
     * picture, so contexts of different attempts carry different tokens.
     */
    private final int mToken;

    /**
     * Null until the pipeline stores the light detection result; PictureFeatureExtractor sets it
     * only after detectFace returns a non-null result.
     */
    private DetectResult mLightFaceRect;
    private DetectResult mNirDetectResult;

    public FaceContext(MemoryFile lightImageFile, MemoryFile nirImageFile, int lightImageWidth,
                       int lightImageHeight, int nirImageWidth, int nirImageHeight,
                       long lightImageTimeStamp, long nirImageTimeStamp, int token) {
        mLightImageFile = lightImageFile;
        mNirImageFile = nirImageFile;
        mLightImageWidth = lightImageWidth;
        mLightImageHeight = lightImageHeight;
        mNirImageWidth = nirImageWidth;
        mNirImageHeight = nirImageHeight;
        mLightImageTimeStamp = lightImageTimeStamp;
        mNirImageTimeStamp = nirImageTimeStamp;
        mToken = token;
    }

    public FaceContext(MemoryFile imageFile, int width, int height, long timestamp, int token) {
        // Single-image form: the NIR file is null and its width, height and timestamp are 0, so a
        // zero NIR size marks a context without an NIR image.
        this(imageFile, null, width, height, 0, 0, timestamp, 0, token);
    }

    public int getToken() {
        return mToken;
    }

    public MemoryFile getLightImageFile() {
        return mLightImageFile;
    }

    public int getLightImageWidth() {
        return mLightImageWidth;
    }

    public int getLightImageHeight() {
        return mLightImageHeight;
    }

    public long getLightImageTimeStamp() {
        return mLightImageTimeStamp;
    }

    public MemoryFile getNirImageFile() {
        return mNirImageFile;
    }

    public int getNirImageWidth() {
        return mNirImageWidth;
    }

    public int getNirImageHeight() {
        return mNirImageHeight;
    }

    public long getNirImageTimeStamp() {
        return mNirImageTimeStamp;
    }

    public DetectResult getLightFaceRect() {
        return mLightFaceRect;
    }

    public void setLightFaceRect(DetectResult lightFaceRect) {
        mLightFaceRect = lightFaceRect;
    }

    /**
     * Null until NIR detection ran, and also when it found no face.
     */
    public DetectResult getNirDetectResult() {
        return mNirDetectResult;
    }

    public void setNirDetectResult(DetectResult nirDetectResult) {
        mNirDetectResult = nirDetectResult;
    }
}
