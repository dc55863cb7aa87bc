/*
 * Shared pipeline steps for concrete extractors: face detection, landmark extraction, quality
 * inspection, liveness detection and feature extraction. Each step calls the "robot" manager and
 * posts a fail or success code to the consumer Handler, with the context's token in arg1; most
 * also let the current FaceCallback veto the result. extract() first calls prepare() so that a
 * callback is installed, then defers to the subclass's doExtract(), which chains the steps. The
 * class is its own default FaceCallback and accepts every check. update() and ignore() let
 * subclasses skip frames older than the last reported timestamp.
 */
package com.pelnelio.fr.core;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelnelio.fr.DetectResult;
import com.pelnelio.fr.FaceBufferRef;
import com.pelnelio.fr.FaceFeatureRef;
import com.pelnelio.fr.FaceIllegalStateException;
import com.pelnelio.fr.FaceLandmarksRef;
import com.pelnelio.fr.FaceNotConnectedException;
import com.pelnelio.fr.FacePos;
import com.pelnelio.fr.FaceQuality;
import com.pelnelio.fr.FaceRecognizerManager;
import com.pelnelio.fr.FaceResourceManager;
import com.pelnelio.fr.FaceRobotManager;
import com.pelnelio.fr.callback.FaceCallback;
import com.pelnelio.settingsmanager.SettingsManager;

abstract class FeatureExtractorBase implements FeatureExtractor, FaceCallback {

    private static final String LOG_TAG = "FeatureExtractorBase";

    protected FaceRecognizerManager mRecognizer;
    protected FaceResourceManager mResource;
    protected FaceRobotManager mRobot;
    protected FaceContext mFaceContext;

    /**
     * Swapped under mLock; when it is null, sendMessage posts nothing.
     */
    protected volatile Handler mConsumerHandler;
    protected volatile FaceCallback mFaceCallback;
    /**
     * Guards replacement of the handler and callback against sendMessage and prepare.
     */
    protected Object mLock = new Object();

    /**
     * Written by update() from another thread and read by ignore(), hence volatile.
     */
    private volatile long mTimestamp;

    FeatureExtractorBase(FaceRecognizerManager recognizer, Handler consumerHandler) throws FaceNotConnectedException {
        mRecognizer = recognizer;
        mResource = (FaceResourceManager) mRecognizer.getFaceManager("resource");

        mConsumerHandler = consumerHandler;

        mRobot = (FaceRobotManager) mRecognizer.getFaceManager("robot");
    }

    @Override
    public boolean extract() throws FaceIllegalStateException {
        prepare();

        return doExtract();
    }

    protected abstract boolean doExtract() throws FaceIllegalStateException;

    /**
     * A robot return of 1 means success and any other value means failure; obj is passed through
     * unchanged as the message payload.
     */
    protected boolean extractFeature(FaceBufferRef imageBufferRef, FaceLandmarksRef landmarksRef, FaceFeatureRef faceFeatureRef, int failMsg, int successMsg, Object obj, FaceContext faceContext) {
        long ret = mRobot.extractFeature(imageBufferRef, landmarksRef, faceFeatureRef);
        final int messageCode;
        if (ret != 1) {
            messageCode = failMsg;
        } else {
            messageCode = successMsg;
        }

        // Relies on prepare() having installed a callback, which extract() does before
        // doExtract(); onDidExtract runs whether or not extraction succeeded.
        mFaceCallback.onDidExtract(faceContext, (ret == 1));

        sendMessage(messageCode, faceContext.getToken(), obj);

        return (ret == 1);
    }

    protected boolean inspectQuality(FaceBufferRef imageBufferRef, DetectResult dr, FaceLandmarksRef landmarksRef, int failMsg, int successMsg, FaceContext faceContext) {
        boolean ret = true;
        FaceQuality fq = mRobot.inspectQuality(imageBufferRef, dr, landmarksRef);

        final int messageCode;
        // A null quality fails without consulting the callback, and the message then carries a
        // null payload.
        if (fq == null || !mFaceCallback.onCheckQuality(faceContext, fq)) {
            messageCode = failMsg;
            ret = false;
        } else {
            messageCode = successMsg;
        }
        sendMessage(messageCode, faceContext.getToken(), fq);

        return ret;
    }

    protected boolean detectAlive(FaceBufferRef imageBufferRef, FaceLandmarksRef landmarksRef, int type, int failMsg, int successMsg, FaceContext faceContext) {
        boolean ret = true;

        float score = mRobot.detectAlive(imageBufferRef, landmarksRef, type);
        final int messageCode;
        if (!mFaceCallback.onCheckAlive(faceContext, score, type)) {
            messageCode = failMsg;
            ret = false;
        } else {
            messageCode = successMsg;
        }
        // The score is posted as a boxed Float whichever code is chosen.
        sendMessage(messageCode, faceContext.getToken(), score);

        return ret;
    }

    protected boolean extractLandmarks(FaceBufferRef imageBufferRef, int type, DetectResult dr, FaceLandmarksRef landmarksRef, int failMsg, int successMsg, FaceContext faceContext) {
        long ret = mRobot.extractLandmark(imageBufferRef, dr, landmarksRef);

        final int messageCode;
        // On failure marks stays null, so the LandmarkParcel is still sent, with null landmarks
        // and the light image timestamp.
        FacePos marks = null;
        if (ret != 1) {
            messageCode = failMsg;
        } else {
            messageCode = successMsg;
            marks = mResource.getFaceLandmarks(landmarksRef);
        }

        LandmarkParcel landmarkParcel = new LandmarkParcel(marks, faceContext.getLightImageTimeStamp());
        sendMessage(messageCode, faceContext.getToken(), landmarkParcel);

        return (ret == 1);
    }

    protected DetectResult detectFace(FaceBufferRef imageBufferRef, int type, int failMsg, int successMsg, FaceContext faceContext) {
        DetectResult dr = mRobot.detectFace(imageBufferRef);
        int messageCode;

        if (dr == null) {
            messageCode = failMsg;
        } else {
            messageCode = successMsg;
        }

        DetectParcel detectParcel = new DetectParcel(dr, faceContext.getLightImageTimeStamp());
        // This setting decides whether the posted code reflects the raw detection or the
        // callback-filtered verdict; if the robot finds a face but onCheckDetectResult rejects it,
        // non-strict mode posts successMsg and strict mode posts failMsg, and both carry the raw
        // result in the parcel.
        final boolean strictDr = SettingsManager.getInstance().getBoolean("bbox.core.fr.face.strict_dr", false);
        if (!strictDr) {
            sendMessage(messageCode, faceContext.getToken(), detectParcel);
        }

        // onAdjustDevice is called before the null check, so the callback sees a null result too;
        // any veto turns dr into null for the hook and the caller.
        boolean fail = (!mFaceCallback.onAdjustDevice(faceContext, dr, type) || (dr == null) || !mFaceCallback.onCheckDetectResult(faceContext, dr, type));
        if (fail) {
            dr = null;
            messageCode = failMsg;
        } else {
            messageCode = successMsg;
        }

        if (strictDr) {
            sendMessage(messageCode, faceContext.getToken(), detectParcel);
        }

        sendCheckFaceResultMsg(type, faceContext, dr, detectParcel);

        return dr;
    }

    /**
     * No-op hook for subclasses; dr is already null here if any check failed.
     */
    protected void sendCheckFaceResultMsg(int type, FaceContext faceContext, DetectResult dr, DetectParcel detectParcel) {
        // Intentionally left blank.
    }

    protected void sendMessage(final int messageCode, int token, Object obj) {
        // Holding mLock means setConsumerHandler(null) cannot take effect between the null check
        // and the send.
        synchronized (mLock) {
            if (mConsumerHandler != null) {
                final Message msg = mConsumerHandler.obtainMessage(messageCode);
                msg.arg1 = token;
                msg.obj = obj;
                mConsumerHandler.sendMessage(msg);
            }
        }
    }

    protected void prepare() {
        synchronized (mLock) {
            if (mFaceCallback == null) {
                // default callback
                setFaceCallback(this);
            }
        }
    }

    @Override
    public void setConsumerHandler(Handler handler) {
        synchronized (mLock) {
            mConsumerHandler = handler;
        }
    }

    @Override
    public void setFaceCallback(FaceCallback callback) {
        synchronized (mLock) {
            // Null maps to this object, so once set, mFaceCallback never goes back to null.
            if (callback == null) {
                mFaceCallback = this;
            } else {
                mFaceCallback = callback;
            }
        }
    }

    /**
     * The default callback answers below accept every check and request no liveness checks.
     */
    @Override
    public boolean needCheckLightAlive() {
        return false;
    }

    @Override
    public boolean needCheckNirAlive() {
        return false;
    }

    @Override
    public boolean onCheckAlive(FaceContext faceContext, float score, int type) {
        return true;
    }

    @Override
    public boolean onAdjustDevice(FaceContext context, DetectResult dr, int type) {
        return true;
    }

    @Override
    public boolean onCheckQuality(FaceContext faceContext, FaceQuality quality) {
        return true;
    }

    @Override
    public boolean onCheckDetectResult(FaceContext faceContext, DetectResult dr, int type) {
        return true;
    }

    @Override
    public boolean onWillExtract(FaceContext faceContext) {
        Log.d(LOG_TAG, "onWillExtract memory = " + faceContext.getLightImageFile().getAddress());
        return true;
    }

    @Override
    public void onDidExtract(FaceContext faceContext, boolean featureExtractSuccess) {
        Log.d(LOG_TAG, "onDidExtract memory = " + faceContext.getLightImageFile().getAddress());
    }

    @Override
    public void release() {
        // Intentionally left blank.
    }

    @Override
    public void update(long timestamp) {
        mTimestamp = timestamp;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * An older frame is ignored unless the fast-match setting is on; equal timestamps pass, so
     * after update(100), ignore(99) is true and ignore(100) is false.
     */
    protected boolean ignore(long timestamp) {
        boolean fastMatch = SettingsManager.getInstance().getBoolean("bbox.core.fr.match.fast", false);
        if (fastMatch) {
            return false;
        } else if (timestamp < getTimestamp()) {
            return true;
        }
        return false;
    }

    private int mToken;

    protected  int getNextToken() {
        // Pre-increment makes the first token 1; when the counter hits Integer.MAX_VALUE that
        // value is returned and the counter resets, so the next token is 1 again, and tokens are
        // never zero or negative.
        int token = ++mToken;
        if (mToken == Integer.MAX_VALUE) {
            mToken = 0;
        }
        return token;
    }

}
