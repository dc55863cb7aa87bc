/*
 * Turns one pair of light and NIR camera frames into a face feature. doExtract acquires a buffer
 * from each BufferQueue and drops pairs whose timestamps are too far apart. It then builds a
 * FaceContext and runs face detection, landmarks, optional light and NIR liveness, quality
 * inspection and feature extraction in that order, stopping with false at the first failing step.
 * The two landmark refs are allocated once in the constructor, reused for every frame and freed in
 * release. Its finally block hands every acquired or dequeued buffer back on all exit paths.
 */
package com.pelnelio.fr.core;

import android.os.Handler;

import com.pelnelio.fr.DetectResult;
import com.pelnelio.fr.FaceBufferRef;
import com.pelnelio.fr.FaceFeatureRef;
import com.pelnelio.fr.FaceIllegalStateException;
import com.pelnelio.fr.FaceLandmarksRef;
import com.pelnelio.fr.FaceNotConnectedException;
import com.pelnelio.fr.FaceRecognizerManager;
import com.pelnelio.fr.allocator.FaceFeatureAllocator;
import com.pelnelio.fr.queue.BufferQueue;
import com.pelnelio.fr.queue.DoubleFaceQueue;

public class CameraFeatureExtractor extends FeatureExtractorBase {
    private static final String LOG_TAG = "CameraFeatureExtractor";
    /**
     * A frame pair is dropped when the when values differ by more than this; for example, 1000 and
     * 7000 differ by 6000, so doExtract returns false.
     */
    public static final int TIME_DIFF_IN_MS = 5000;

    private BufferQueue mLightBufferQueue;
    private BufferQueue mNirBufferQueue;

    private FaceLandmarksRef mLightLandmarksRef;

    private DoubleFaceQueue<FaceFeatureRef, FaceFeatureAllocator> mLightFeatureQueue;

    private FaceLandmarksRef mNirLandmarksRef;

    public CameraFeatureExtractor(FaceRecognizerManager recognizer, BufferQueue lightBufferQueue,
                                  BufferQueue nirBufferQueue, DoubleFaceQueue<FaceFeatureRef, FaceFeatureAllocator> lightFeatureQueue,
                                  Handler callbackHandler) throws FaceNotConnectedException {
        super(recognizer, callbackHandler);
        mLightBufferQueue = lightBufferQueue;
        mNirBufferQueue = nirBufferQueue;
        // The light and NIR landmark refs live as long as this extractor and are overwritten on
        // each frame, so release must run to free them.
        mLightLandmarksRef = mResource.allocateFaceLandmarks();
        mLightFeatureQueue = lightFeatureQueue;
        mNirLandmarksRef = mResource.allocateFaceLandmarks();
    }

    @Override
    public boolean doExtract() throws FaceIllegalStateException {
        // This starts as false so that each early return before a step succeeds reports failure.
        boolean preReturnVal;
        BufferQueue.FaceBuffer lightFaceBuffer = null;
        FaceFeatureRef dstFeatureRef = null;
        BufferQueue.FaceBuffer nirFaceBuffer = null;

        // The token is taken on every call, before any early return, and is stored in the
        // FaceContext so that later messages carry it.
        int token = getNextToken();
        // Both liveness flags are read once, so the whole frame follows one decision even if the
        // callback's answer changes mid-frame.
        boolean checkNirAlive = mFaceCallback.needCheckNirAlive();
        boolean checkLightAlive = mFaceCallback.needCheckLightAlive();

        try {
            preReturnVal = false;
            // Both buffers are acquired before the time check; the finally block releases only the
            // ones that are non-null.
            lightFaceBuffer = mLightBufferQueue.acquireBuffer();
            nirFaceBuffer = mNirBufferQueue.acquireBuffer();

            // check time
            if (Math.abs(nirFaceBuffer.when - lightFaceBuffer.when) > TIME_DIFF_IN_MS) {
                return preReturnVal;
            }
            // The NIR timestamp is overwritten with the light one, so both times in the
            // FaceContext are equal.
            nirFaceBuffer.when = lightFaceBuffer.when;

            // Allocate a face context.
            mFaceContext = new FaceContext(mLightBufferQueue.getAcquiredMemoryFile(),
                    mNirBufferQueue.getAcquiredMemoryFile(), mLightBufferQueue.getBufferWidth(),
                    mLightBufferQueue.getBufferHeight(), mNirBufferQueue.getBufferWidth(),
                    mNirBufferQueue.getBufferHeight(), lightFaceBuffer.when, nirFaceBuffer.when, token);
            // The callback can veto the frame here, before any detection work is done.
            if (!mFaceCallback.onWillExtract(mFaceContext)) {
                return preReturnVal;
            }

            // detect face
            DetectResult resultRect = detectFace(lightFaceBuffer.bufferRef, 0, 1, 2, mFaceContext);
            if (resultRect == null) {
                return preReturnVal;
            }
            mFaceContext.setLightFaceRect(resultRect);

            // extract landmarks
            preReturnVal = extractLandmarks(lightFaceBuffer.bufferRef, 0, resultRect, mLightLandmarksRef,
                    3, 4, mFaceContext);
            if (!preReturnVal) {
                return preReturnVal;
            }

            // detect light alive
            if (checkLightAlive) {
                // ignore is checked with the light timestamp before each costly stage; when it
                // returns true, the frame is abandoned with false.
                if (ignore(lightFaceBuffer.when)) {
                    return false;
                }

                preReturnVal = detectAlive(lightFaceBuffer.bufferRef, mLightLandmarksRef, 0, 5, 6,
                        mFaceContext);
                if (!preReturnVal) {
                    return preReturnVal;
                }
            }

            // detect nir alive
            if (checkNirAlive) {
                if (ignore(lightFaceBuffer.when)) {
                    return false;
                }

                // NIR liveness runs its own detection, landmarks and liveness check on the NIR
                // frame, using the separate NIR landmark ref.
                preReturnVal = detectNirAlive(nirFaceBuffer.bufferRef);

                if (!preReturnVal) {
                    return preReturnVal;
                }
            }

            // do not need to detect light alive and nir alive.
            // or light alive detect and nir alive result is true.
            // to do inspect quality.
            preReturnVal = inspectQuality(lightFaceBuffer.bufferRef, resultRect, mLightLandmarksRef, 7, 8, mFaceContext);
            if (!preReturnVal) {
                return preReturnVal;
            }

            if (ignore(lightFaceBuffer.when)) {
                return false;
            }

            // have a try on dequeuing the destination buffer
            dstFeatureRef = mLightFeatureQueue.dequeueBuffer();
            // Allocate a callback parcel
            FeatureParcel parcel = new FeatureParcel(mLightFeatureQueue, lightFaceBuffer.when);
            // The parcel carries the feature queue and the light timestamp; whatever
            // extractFeature returns becomes the result of doExtract.
            return extractFeature(lightFaceBuffer.bufferRef, mLightLandmarksRef, dstFeatureRef, 9, 10, parcel,
                    mFaceContext);
        } finally {
            // This runs on every return path, including the time mismatch and the callback veto.
            // dstFeatureRef is non-null only once the dequeue has been reached, so enqueueBuffer
            // runs even when extractFeature fails.
            if (lightFaceBuffer != null) {
                mLightBufferQueue.releaseBuffer();
            }

            if (nirFaceBuffer != null) {
                mNirBufferQueue.releaseBuffer();
            }

            if (dstFeatureRef != null) {
                mLightFeatureQueue.enqueueBuffer();
            }
        }
    }

    @Override
    protected void sendCheckFaceResultMsg(int type, FaceContext faceContext, DetectResult resultRect,
                                          DetectParcel detectParcel) {
        // 0: light pipeline, 1: nir pipeline
        int messageCode = 0;
        // 0 is the light pipeline and 1 the NIR pipeline. A null rect selects 17 or 19, otherwise
        // 18 or 20; any other type sends message 0.
        if (type == 0) {
            messageCode = (resultRect == null ? 17 : 18);
        } else if (type == 1) {
            messageCode = (resultRect == null ? 19 : 20);
        }

        // The FaceContext token tags the message so it can be matched to the frame that produced
        // it.
        sendMessage(messageCode, faceContext.getToken(), detectParcel);
    }

    private boolean detectNirAlive(FaceBufferRef nirFaceBufferRef) {
        DetectResult resultRect;
        boolean ret;
        // NIR
        // detect face
        resultRect = detectFace(nirFaceBufferRef, 1, 11, 12, mFaceContext);
        // The NIR result is stored before the null check, so a failed NIR detection leaves null in
        // the context.
        mFaceContext.setNirDetectResult(resultRect);
        if (resultRect == null) {
            return false;
        }

        // extract landmarks
        ret = extractLandmarks(nirFaceBufferRef, 1, resultRect, mNirLandmarksRef, 13, 14,
                mFaceContext);
        if (!ret) {
            return false;
        }

        // live check
        ret = detectAlive(nirFaceBufferRef, mNirLandmarksRef, 1, 15, 16, mFaceContext);
        if (!ret) {
            return false;
        }

        return true;
    }

    @Override
    public void release() {
        // Besides the base cleanup, this frees both landmark refs allocated in the constructor.
        super.release();
        mResource.releaseFaceLandmarks(mLightLandmarksRef);
        mResource.releaseFaceLandmarks(mNirLandmarksRef);
    }
}
