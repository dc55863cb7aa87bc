/*
 * Decodes an image file into a Bitmap, optionally replaces it with the output of
 * FaceImageUtils.processFaceImage for the detected face rectangle, and copies the pixels into a
 * shared-memory buffer from the resource manager. It then runs detection, landmark extraction,
 * quality inspection and feature extraction on that buffer through the robot manager, in that
 * order. The result of each step feeds the next one. A FaceCallback can stop the run at several
 * points; by default the extractor is its own callback and every hook accepts. Buffer, landmark
 * and feature handles are allocated for each call and released in finally blocks.
 */
package com.pelnelio.fr.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;

import com.pelnelio.camera.utils.ImageUtils;
import com.pelnelio.fr.DetectResult;
import com.pelnelio.fr.FaceBufferRef;
import com.pelnelio.fr.FaceFeatureRef;
import com.pelnelio.fr.FaceLandmarksRef;
import com.pelnelio.fr.FaceNotConnectedException;
import com.pelnelio.fr.FaceQuality;
import com.pelnelio.fr.FaceRecognizerManager;
import com.pelnelio.fr.FaceResourceManager;
import com.pelnelio.fr.FaceRobotManager;
import com.pelnelio.fr.callback.FaceCallback;
import com.pelnelio.settingsmanager.SettingsManager;
import com.pelnelio.utils.ImageDimension;
import com.pelnelio.utils.MemoryFile;

import java.io.File;

public final class ImageFeatureExtractor implements FaceCallback {

    private static final String LOG_TAG = "ImageFeatureExtractor";

    // 10M
    private static final long MAX_SRC_FILE_SIZE_SUPPORTED = 10*1024*1024;

    /**
     * Used only in the constructor, to look up the resource and robot managers.
     */
    private final FaceRecognizerManager mFaceRecognizerManager;

    /**
     * Supplies image buffers, landmark handles and feature handles; each allocation in this class
     * is paired with a release in a finally block.
     */
    private final FaceResourceManager mFaceResourceManager;

    private final FaceRobotManager mFaceRobotManager;

    /**
     * Receives the extraction hooks; the constructor points it at this instance, so by default
     * every check passes.
     */
    private FaceCallback mFaceCallback;

    /**
     * Counter behind getToken; each extraction gets the next value.
     */
    private int mToken;

    /**
     * Both managers are looked up by key, and a FaceNotConnectedException is rethrown as
     * IllegalStateException, so no instance exists without both managers.
     */
    public ImageFeatureExtractor(FaceRecognizerManager faceRecognizerManager) {
        mFaceRecognizerManager = faceRecognizerManager;
        try {
            mFaceResourceManager = (FaceResourceManager) mFaceRecognizerManager.getFaceManager("resource");
            mFaceRobotManager = (FaceRobotManager) mFaceRecognizerManager.getFaceManager("robot");
        } catch (FaceNotConnectedException e) {
            Log.e(LOG_TAG, "Failed to get resource manager: " + e.getMessage());
            throw new IllegalStateException(e.getMessage());
        }
        this.setFaceCallback(this);
    }

    /**
     * Returns null when the bitmap's dimensions are out of range or no face is found. The
     * dimension check runs first, so no shared buffer is allocated for an image that would be
     * rejected anyway.
     */
    private Bitmap preprocess(Bitmap srcBitmap) {
        if (invalidBitmapDimension(srcBitmap)) {
            Log.w(LOG_TAG, "Image size is too big or too small: width = " + srcBitmap.getWidth() + ", height = "
                + srcBitmap.getHeight());
            return null;
        }

        // detect
        DetectResult dr = detectFacePosition(srcBitmap);
        if (dr == null) {
            return null;
        }

        // The float detection bounds are truncated by the int cast, e.g. a left edge of 10.7
        // becomes 10.
        Rect faceRect = new Rect((int)dr.left, (int)dr.top, (int)dr.right, (int)dr.bottom);
        return FaceImageUtils.processFaceImage(srcBitmap, faceRect);
    }

    /**
     * Returns true when either side exceeds the maximum or is below the minimum. When the
     * "bbox.core.fr.face.import_preprocess" setting is false (it defaults to true), the minimums
     * drop to the values the algorithm requires. The maximums never change.
     */
    private boolean invalidBitmapDimension(Bitmap bitmap) {
        int minimumWidth = ImageDimension.MIN_WIDTH;
        int minimumHeight = ImageDimension.MIN_HEIGHT;
        boolean needCheck = SettingsManager.getInstance().getBoolean("bbox.core.fr.face.import_preprocess", true);
        if(!needCheck) {
            // minimum dimension is 32*32 when import preprocessing is off
            minimumWidth = ImageDimension.MIN_WIDTH_ALGO_REQUIRED;
            minimumHeight = ImageDimension.MIN_HEIGHT_ALGO_REQUIRED;
        }
        if (bitmap.getWidth() > ImageDimension.MAX_WIDTH
                || bitmap.getHeight() > ImageDimension.MAX_HEIGHT
                || bitmap.getWidth() < minimumWidth
                || bitmap.getHeight() < minimumHeight) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Allocates a buffer sized to the bitmap, fills it with B8G8R8 pixels and asks the robot
     * manager for a face. Returns null if allocation fails. The memory file is closed and the
     * buffer released even when detection throws.
     */
    public DetectResult detectFacePosition(Bitmap srcBitmap) {
        int w = srcBitmap.getWidth();
        int h = srcBitmap.getHeight();
        MemoryFile imageFile = null;
        FaceBufferRef bufferRef = mFaceResourceManager.allocateImageBuffer(w, h, w, 0);
        try {
            if (bufferRef == null) {
                Log.e(LOG_TAG, "Failed to allocate face resource");
                return null;
            }

            imageFile = mFaceResourceManager.getSharedMemory(bufferRef);
            ImageUtils.native_convertBitmapToB8G8R8(srcBitmap, imageFile.getAddress());

            return mFaceRobotManager.detectFace(bufferRef);
        } finally {
            if (imageFile != null) {
                imageFile.close();
            }

            if (bufferRef != null) {
                mFaceResourceManager.releaseImageBuffer(bufferRef);
            }
        }
    }

    /**
     * Wrapper that logs any exception from extractFeatureOrThrow and returns null instead.
     */
    public ImageExtractResult extractFeature(String imagePath, boolean needProcessImage) {
        ImageExtractResult ret = null;
        try {
            ret = extractFeatureOrThrow(imagePath, needProcessImage);
        } catch (Exception e) {
            Log.w(LOG_TAG, " Failed to extract feature, error msg: " + e.getMessage());
        }
        return ret;
    }

    /**
     * Throws IllegalArgumentException for a missing, non-regular or unreadable path, and
     * IllegalStateException for every later failure: too large, undecodable, preprocessing failed,
     * dimensions out of range, allocation failed, vetoed by the callback, or a failed detection,
     * landmark, quality or feature step.
     */
    public ImageExtractResult extractFeatureOrThrow(String imagePath, boolean needProcessImage)
            throws IllegalStateException, IllegalArgumentException {
        Log.i(LOG_TAG, "Extracting feature for " + imagePath);

        File file = new File(imagePath);
        if (!file.exists() || !file.isFile() || !file.canRead()) {
            throw new IllegalArgumentException(imagePath + ": either it is not a file or can't read");
        }

        // The size check happens before decoding, so files over 10 MB (10 * 1024 * 1024 bytes) are
        // never loaded into memory.
        if (file.length() > MAX_SRC_FILE_SIZE_SUPPORTED) {
            throw new IllegalStateException("file length is too big: " + (file.length()/1024f/1024f)
                    + "m, image file: " + imagePath);
        }

        Bitmap srcBitmap = BitmapFactory.decodeFile(imagePath);
        if (srcBitmap == null) {
            throw new IllegalStateException("Failed to decode " + imagePath);
        }

        if(needProcessImage) {
            srcBitmap = preprocess(srcBitmap);
            if (srcBitmap == null) {
                throw new IllegalStateException("Failed to preprocess image file " + imagePath);
            }
        }


        // Runs on the processed bitmap when preprocessing was done and on the raw bitmap
        // otherwise, so the buffer is always sized from an image within range.
        if (invalidBitmapDimension(srcBitmap)) {
            throw new IllegalStateException("Source image size is too big or too small: width = " + srcBitmap.getWidth()
            + ", height = " + srcBitmap.getHeight() + ", image file = " + imagePath);
        }

        int width = srcBitmap.getWidth();
        int height = srcBitmap.getHeight();
        // All three allocations happen before the try, and the null check is inside it, so
        // whichever handles did succeed are still released by the finally block.
        FaceBufferRef bufferRef = mFaceResourceManager.allocateImageBuffer(width, height, width, 0);
        FaceLandmarksRef landmarksRef = mFaceResourceManager.allocateFaceLandmarks();
        FaceFeatureRef featureRef = mFaceResourceManager.allocateFaceFeature();

        MemoryFile imageFile = null;
        try {
            if (bufferRef == null || landmarksRef == null || featureRef == null) {
                throw new IllegalStateException("Failed to allocate face resource for " + imagePath);
            }

            imageFile = mFaceResourceManager.getSharedMemory(bufferRef);
            ImageUtils.native_convertBitmapToB8G8R8(srcBitmap, imageFile.getAddress());

            // The context carries the image memory, its size, a timestamp and a fresh token, and
            // it is passed to every hook below.
            FaceContext context = new FaceContext(imageFile, width, height,
                    SystemClock.elapsedRealtime(), getToken());
            if (!mFaceCallback.onWillExtract(context)) {
                throw new IllegalStateException("Choose not to continue extracting feature for " + imagePath);
            }

            // detect
            DetectResult dr = mFaceRobotManager.detectFace(bufferRef);
            // The detection hook is called with face role 0.
            if (dr == null || !mFaceCallback.onCheckDetectResult(context, dr, 0)) {
                throw new IllegalStateException("Failed to detect face for " + imagePath);
            }

            // Stores the detected rectangle in the context for the callbacks that follow.
            context.setLightFaceRect(dr);

            // extract landmark
            long ret = mFaceRobotManager.extractLandmark(bufferRef, dr, landmarksRef);
            // The robot manager's landmark and feature calls signal success with 1L; any other
            // value is treated as failure.
            if (ret != 1L) {
                throw new IllegalStateException("Failed to extract landmark for " + imagePath);
            }

            // quality
            FaceQuality fq = mFaceRobotManager.inspectQuality(bufferRef, dr, landmarksRef);
            if (fq == null || !mFaceCallback.onCheckQuality(context, fq)) {
                throw new IllegalStateException("Failed to check quality for " + imagePath);
            }

            // extract feature
            ret = mFaceRobotManager.extractFeature(bufferRef, landmarksRef, featureRef);
            // The hook is told the outcome before a failure throws, so it also sees unsuccessful
            // extractions.
            mFaceCallback.onDidExtract(context, ret == 1L);
            if (ret != 1L) {
                throw new IllegalStateException("Failed to extract feature for " + imagePath);
            }

            byte[] feature = mFaceResourceManager.getFaceFeature(featureRef);
            if (feature == null) {
                throw new IllegalStateException("Can not get feature from fr server for " + imagePath);
            }
            Bitmap postProcessedBitmap = null;
            // postProcess reads from the memory file held in the context, so it must run here,
            // before the finally block closes that file.
            if(needProcessImage){
                postProcessedBitmap = postProcess(context);
            }
            return new ImageExtractResult(feature, postProcessedBitmap);
        } finally {
            if (imageFile != null) {
                imageFile.close();
            }

            if (bufferRef != null) {
                mFaceResourceManager.releaseImageBuffer(bufferRef);
            }

            if (landmarksRef != null) {
                mFaceResourceManager.releaseFaceLandmarks(landmarksRef);
            }

            if (featureRef != null) {
                mFaceResourceManager.releaseFaceFeature(featureRef);
            }
        }
    }

    /**
     * Builds an ARGB_8888 bitmap the size of the context's image and copies the pixels back from
     * the context's memory-file address. The file must still be open.
     */
    private Bitmap postProcess(FaceContext context) {
        Bitmap bitmap = Bitmap.createBitmap(context.getLightImageWidth(),
                context.getLightImageHeight(),
                Bitmap.Config.ARGB_8888);
        ImageUtils.native_saveToBitmap(bitmap,
                context.getLightImageFile().getAddress(),
                context.getLightImageWidth(),
                context.getLightImageHeight());
        return bitmap;
    }

    public void setFaceCallback(FaceCallback callback) {
        mFaceCallback = callback;
    }

    /**
     * Returns the current counter value, then increments it. When the value returned is
     * Integer.MAX_VALUE, the counter is reset to 0 instead of wrapping to a negative number, so
     * tokens run 0 .. MAX_VALUE and then start again.
     */
    private int getToken() {
        int token = mToken++;
        if (token == Integer.MAX_VALUE) {
            mToken = 0;
        }
        return token;
    }

    /**
     * Default callback: every check returns true. Of these hooks, this class itself calls only
     * onWillExtract, onCheckDetectResult, onCheckQuality and onDidExtract.
     */
    @Override
    public boolean onAdjustDevice(FaceContext faceContext, DetectResult detectResult, int faceRole) {
        return true;
    }

    @Override
    public boolean onCheckDetectResult(FaceContext faceContext, DetectResult detectResult, int faceRole) {
        return true;
    }

    /**
     * Returning false here and for light liveness means the default callback asks for no liveness
     * checks.
     */
    @Override
    public boolean needCheckNirAlive() {
        return false;
    }

    @Override
    public boolean onCheckAlive(FaceContext faceContext, float alive, int faceRole) {
        return true;
    }

    @Override
    public boolean needCheckLightAlive() {
        return false;
    }

    @Override
    public boolean onCheckQuality(FaceContext faceContext, FaceQuality quality) {
        return true;
    }

    @Override
    public boolean onWillExtract(FaceContext faceContext) {
        return true;
    }

    @Override
    public void onDidExtract(FaceContext faceContext, boolean featureExtractSuccess) {
    }
}
