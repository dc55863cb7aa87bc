/*
 * Runs one still picture through the face pipeline each time doExtract is called, using the
 * helpers of FeatureExtractorBase. doExtract takes a picture from the image queue, builds a
 * FaceContext for it, lets the face callback veto the attempt, then detects the face, reads
 * landmarks, checks quality and extracts the feature, returning false at the first step that
 * fails. The landmark buffer and mFaceContext are reused across calls, so calls to doExtract must
 * not overlap, and release must come last.
 */
package com.pelnelio.fr.core;

import android.os.Handler;

import com.pelnelio.fr.DetectResult;
import com.pelnelio.fr.FaceFeatureRef;
import com.pelnelio.fr.FaceIllegalStateException;
import com.pelnelio.fr.FaceLandmarksRef;
import com.pelnelio.fr.FaceNotConnectedException;
import com.pelnelio.fr.FaceRecognizerManager;
import com.pelnelio.fr.allocator.FaceFeatureAllocator;
import com.pelnelio.fr.queue.BufferQueue;
import com.pelnelio.fr.queue.DoubleFaceQueue;
import com.pelnelio.fr.queue.SingleBufferQueue;

/**
 * Extracts a face feature from one queued still picture (a card photo): detection, landmarks and
 * quality, then the feature into the feature queue. The message codes are the camera pipeline's
 * plus 200: 201/202 detect, 203/204 landmarks, 207/208 quality, 209/210 feature (205/206, liveness,
 * are not used: a photo is not checked for liveness).
 */
public class PictureFeatureExtractor extends FeatureExtractorBase {

    private final SingleBufferQueue mImageQueue;

    /**
     * Receives extracted features; doExtract dequeues one buffer from it and enqueues that buffer
     * before extraction starts.
     */
    private final DoubleFaceQueue<FaceFeatureRef, FaceFeatureAllocator> mFeatureQueue;

    private final FaceLandmarksRef mLandmarksRef;

    public PictureFeatureExtractor(FaceRecognizerManager recognizer, SingleBufferQueue imageQueue,
                                   DoubleFaceQueue<FaceFeatureRef, FaceFeatureAllocator> featureQueue,
                                   Handler consumerHandler) throws FaceNotConnectedException {
        super(recognizer, consumerHandler);
        mImageQueue = imageQueue;
        mFeatureQueue = featureQueue;
        // Allocated once and reused for every picture; release() frees it.
        mLandmarksRef = mResource.allocateFaceLandmarks();
    }

    /**
     * Blocks until a picture is queued. The picture is released on every return path.
     */
    @Override
    public boolean doExtract() throws FaceIllegalStateException {
        BufferQueue.FaceBuffer faceBuffer = null;
        // A fresh token for every call, taken before the acquire, tags this attempt's FaceContext.
        int token = getNextToken();

        try {
            // Blocks until a picture arrives; if it throws, faceBuffer stays null and the finally
            // block releases nothing.
            faceBuffer = mImageQueue.acquireBuffer();

            mFaceContext = new FaceContext(mImageQueue.getAcquiredMemoryFile(), mImageQueue.getBufferWidth(),
                    mImageQueue.getBufferHeight(), faceBuffer.when, token);
            // The hook can veto the attempt; returning false here still hands the picture back in
            // the finally block.
            if (!mFaceCallback.onWillExtract(mFaceContext)) {
                return false;
            }

            // detect face
            DetectResult resultRect = detectFace(faceBuffer.bufferRef, 0, 201, 202, mFaceContext);
            // A null result ends the attempt with false before any landmark or quality work is
            // done.
            if (resultRect == null) {
                return false;
            }
            // Stored before the later steps run, so hooks called during landmarks, quality and
            // feature extraction can read the face rectangle from the context.
            mFaceContext.setLightFaceRect(resultRect);

            // extract landmarks
            if (!extractLandmarks(faceBuffer.bufferRef, 0, resultRect, mLandmarksRef, 203, 204, mFaceContext)) {
                return false;
            }

            // inspect quality
            if (!inspectQuality(faceBuffer.bufferRef, resultRect, mLandmarksRef, 207, 208, mFaceContext)) {
                return false;
            }

            // The feature buffer is enqueued before extraction so that the consumer, or a
            // subclass dropping a failed feature, can acquire it; the messages sent by
            // extractFeature tell whether it holds a feature.
            FaceFeatureRef dstFeatureRef = mFeatureQueue.dequeueBuffer();
            mFeatureQueue.enqueueBuffer();
            // Carries the queue together with the picture's queue time, so the receiver can tie
            // the feature to the image it came from.
            FeatureParcel parcel = new FeatureParcel(mFeatureQueue, faceBuffer.when);
            // The outcome of extractFeature becomes the outcome of doExtract.
            return extractFeature(faceBuffer.bufferRef, mLandmarksRef, dstFeatureRef, 209, 210, parcel,
                    mFaceContext);
        } finally {
            if (faceBuffer != null) {
                // Runs on every exit after a successful acquire, including a return from any
                // failed step or an exception, so the picture always goes back to the image queue.
                mImageQueue.releaseBuffer();
            }
        }
    }

    /**
     * Frees the landmark buffer after the base release. doExtract must not run afterwards.
     */
    @Override
    public void release() {
        super.release();
        mResource.releaseFaceLandmarks(mLandmarksRef);
    }
}
