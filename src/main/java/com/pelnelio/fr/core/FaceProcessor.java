/*
 * Runs a worker loop that takes paired light and Nir image buffers and either hands them to a
 * CameraFeatureExtractor or discards them, depending on the match state pushed in through
 * MatchObserver. The constructor builds two single-slot buffer queues and a double feature queue
 * from the "resource" manager and wires all three into the extractor. The camera callback from
 * getCameraCallback fills the same two buffer queues. quit() sets the stop flag and quits every
 * queue; run() then leaves its loop, destroys the queues, releases the extractor and only then
 * reports completion through quited().
 */
package com.pelnelio.fr.core;

import android.os.Handler;
import android.util.Log;

import com.pelnelio.fr.FaceFeatureRef;
import com.pelnelio.fr.FaceIllegalStateException;
import com.pelnelio.fr.FaceNotConnectedException;
import com.pelnelio.fr.FaceRecognizerManager;
import com.pelnelio.fr.FaceResourceManager;
import com.pelnelio.fr.allocator.FaceFeatureAllocator;
import com.pelnelio.fr.callback.FaceCallback;
import com.pelnelio.fr.queue.BufferQueue;
import com.pelnelio.fr.queue.DoubleFaceQueue;
import com.pelnelio.fr.queue.SingleBufferQueue;

public class FaceProcessor implements Runnable, MatchObserver {

    private static final String LOG_TAG = "FaceProcessor";
    /**
     * Written by quit() from a caller thread and read by the run() loop and getCameraCallback,
     * hence volatile.
     */
    private volatile boolean mQuit = false;
    /**
     * Set only after release() has finished, so quited() means teardown is complete rather than
     * just requested.
     */
    private volatile boolean mQuited = false;

    private IPictureCallback mCameraCallback;

    private BufferQueue mLightBufferQueue;
    private BufferQueue mNirBufferQueue;

    private DoubleFaceQueue<FaceFeatureRef, FaceFeatureAllocator> mFeatureQueue;
    private FeatureExtractor mFeatureExtractor;

    private FaceRecognizerManager mFaceRecognizerManager;

    /**
     * Starts as MATCH_FACE, so extraction is on from the first loop pass until an observer update
     * changes it.
     */
    private volatile MatchState mMatchState = MatchState.MATCH_FACE;

    public FaceProcessor(FaceRecognizerManager faceRecognizerManager, Handler consumerHandler) throws FaceNotConnectedException {
        mFaceRecognizerManager = faceRecognizerManager;

        FaceResourceManager resourceManager = (FaceResourceManager) mFaceRecognizerManager.getFaceManager("resource");

        mLightBufferQueue = new SingleBufferQueue(resourceManager, false);
        mNirBufferQueue = new SingleBufferQueue(resourceManager, false);
        mFeatureQueue = new DoubleFaceQueue<FaceFeatureRef, FaceFeatureAllocator>(new FaceFeatureAllocator(resourceManager));

        mFeatureExtractor = new CameraFeatureExtractor(faceRecognizerManager, mLightBufferQueue, mNirBufferQueue, mFeatureQueue, consumerHandler);
    }

    @Override
    public void run() {
        while (!mQuit) {
            try {
                // Frames that arrive while the state is anything but MATCH_FACE are still taken
                // off both queues and dropped, not kept for later extraction.
                if (needExtract()) {
                    Log.d(LOG_TAG, "Start to feature...");
                    mFeatureExtractor.extract();
                } else {
                    Log.d(LOG_TAG, "Don't need extract feature, just drop image buffer...");
                    dropImageBuffer();
                }
            } catch (FaceIllegalStateException e) {
                Log.e(LOG_TAG, "ex: " + e.getMessage());
                mQuit = true;
            }
        }

        // Teardown happens on the worker thread after its last extract or drop, not on the thread
        // that called quit().
        release();
        mQuited = true;
    }

    private void dropImageBuffer() throws FaceIllegalStateException {
        mLightBufferQueue.dropBuffer();
        mNirBufferQueue.dropBuffer();
    }

    /**
     * Synchronized so that concurrent callers share one lazily created CameraCallback; returns
     * null once quit has been requested.
     */
    public synchronized IPictureCallback getCameraCallback() {
        if (mQuit) return null;

        if (mCameraCallback == null) {
            mCameraCallback = new CameraCallback(mLightBufferQueue, mNirBufferQueue);
        }
        return mCameraCallback;
    }

    public void quit() {
        mQuit = true;
        // Clearing the consumer handler first means that extractor messages posted after this
        // point are skipped rather than delivered.
        setConsumerHandler(null);
        mLightBufferQueue.quit();
        mNirBufferQueue.quit();
        mFeatureQueue.quit();
    }

    public boolean quited() {
        return mQuited;
    }

    public void setFaceCallback(FaceCallback callback) {

        mFeatureExtractor.setFaceCallback(callback);
    }

    public void setConsumerHandler(Handler handler) {

        mFeatureExtractor.setConsumerHandler(handler);
    }

    private void release() {
        mLightBufferQueue.destroy();
        mNirBufferQueue.destroy();
        mFeatureQueue.destroy();
        mFeatureExtractor.release();

        // Resetting the callback after release drops the extractor's reference to the external
        // FaceCallback.
        setFaceCallback(null);
    }

    @Override
    public void update(MatchState state) {
        Log.d(LOG_TAG, "update from " + mMatchState + " to " + state);
        // Volatile write; run() sees the new state at its next needExtract() check.
        mMatchState = state;
    }

    @Override
    public void update(long timestamp) {
        mFeatureExtractor.update(timestamp);
    }

    private boolean needExtract() {
        return (mMatchState == MatchState.MATCH_FACE);
    }
}
