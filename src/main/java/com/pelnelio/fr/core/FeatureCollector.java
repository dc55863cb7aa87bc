/*
 * Turns a collected face feature into raw bytes on its own HandlerThread. Producers post message
 * 10 with a FeatureParcel to getHandler(); the handler takes the parcel's feature queue, acquires
 * and then releases one buffer, reads the FaceFeatureRef's bytes through the resource manager and
 * reports them, or null, to the callback. The callback is installed by message 801 from
 * setCallback, so it is written and read on the same thread and needs no locking. quit() stops the
 * looper, and messages still queued at that point are not handled.
 */
package com.pelnelio.fr.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.pelnelio.fr.FaceFeatureRef;
import com.pelnelio.fr.FaceIllegalStateException;
import com.pelnelio.fr.FaceNotConnectedException;
import com.pelnelio.fr.FaceRecognizerManager;
import com.pelnelio.fr.FaceResourceManager;
import com.pelnelio.fr.allocator.FaceFeatureAllocator;
import com.pelnelio.fr.callback.FeatureCollectorCallback;
import com.pelnelio.fr.queue.DoubleFaceQueue;

public class FeatureCollector {

    private static final String LOG_TAG = "FeatureCollector";
    private DoubleFaceQueue<FaceFeatureRef, FaceFeatureAllocator> mLightFeatureQueue;

    /**
     * Started in the constructor; every message below is handled on this thread.
     */
    private HandlerThread mHandlerThread = new HandlerThread("FeatureCollector");
    private Handler mHandler;
    private FeatureCollectorCallback mCallback;

    private final FaceRecognizerManager mFaceRecognizerManager;
    private final FaceResourceManager mFaceResourceManager;

    public FeatureCollector(FaceRecognizerManager faceRecognizerManager) throws FaceNotConnectedException {
        super();

        mFaceRecognizerManager = faceRecognizerManager;
        mFaceResourceManager = (FaceResourceManager) mFaceRecognizerManager.getFaceManager("resource");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 801:
                        // mCallback is written only here, on the handler thread that also reads
                        // it.
                        mCallback = (FeatureCollectorCallback) msg.obj;
                        break;
                    case 10:
                    {
                        FeatureParcel featureParcel = (FeatureParcel) msg.obj;
                        // Each parcel brings its own queue, which replaces the one kept from the
                        // previous message.
                        mLightFeatureQueue = featureParcel.featureQueue;
                        FaceFeatureRef faceFeatureRef = null;
                        byte[] featureBytes = null;
                        try {
                            // If acquiring fails, the error is logged and faceFeatureRef stays
                            // null; the finally block releases the buffer either way.
                            faceFeatureRef = mLightFeatureQueue.acquireBuffer();
                        } catch (FaceIllegalStateException e) {
                            Log.e(LOG_TAG, "ex:" + e.getMessage());
                        } finally {
                            mLightFeatureQueue.releaseBuffer();
                        }

                        // With no feature acquired, featureBytes stays null and the callback still
                        // runs, so a failure reaches the consumer as a null array.
                        if (faceFeatureRef != null) {
                            featureBytes = mFaceResourceManager.getFaceFeature(faceFeatureRef);
                        }

                        if (mCallback != null) {
                            mCallback.onCollectFeatureFinished(featureBytes);
                        } else {
                            Log.w(LOG_TAG, "no callback found");
                        }
                        break;
                    }
                    default:
                        Log.w(LOG_TAG, "msg : " + msg.what);
                        break;
                }
                return true;
            }
        });
    }

    public void setCallback(FeatureCollectorCallback callback) {
        // Only the latest pending callback change survives, and it runs ahead of feature messages
        // already queued; for example, setCallback(A) then setCallback(B) before the looper runs
        // removes A's message and puts B's at the front.
        mHandler.removeMessages(801);
        final Message msg = mHandler.obtainMessage(801);
        msg.obj = callback;
        mHandler.sendMessageAtFrontOfQueue(msg);
    }

    public Handler getHandler() {
        return mHandler;
    }

    public void quit() {
        mHandlerThread.quit();
    }
}
