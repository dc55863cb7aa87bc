/*
 * Client-side wrapper over the recognition binder that runs detection, landmark and feature
 * extraction, quality checks, liveness scoring and matching on buffers and refs allocated through
 * FaceResourceManager. The signatures fix an order: detectFace gives a DetectResult,
 * extractLandmark fills a landmarks ref from it, and extractFeature fills a feature ref from the
 * landmarks, which the match methods then compare. Every call except getVersion passes the shared
 * token. A remote failure is logged and becomes null or zero.
 */
package com.pelnelio.fr;

import android.content.Context;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

public class FaceRobotManager implements FaceManagerBase {
    private static final String LOG_TAG = "FaceRobotManager";

    private IFaceSharedRobot mService;
    private Context mContext;
    private Looper mLooper;
    /**
     * Set once by init(); after that, init() returns early.
     */
    private boolean mInitialized = false;

    /**
     * The looper is the one FaceRecognizerManager was built with.
     */
    public FaceRobotManager(IBinder binder, Context context, Looper looper) {
        mService = IFaceSharedRobot.Stub.asInterface(binder);
        mContext = context;
        mLooper = looper;
        init();
    }

    public void init() {
        if (mInitialized) {
            return;
        }
        mInitialized = true;
    }

    public void release() {
        if (!mInitialized) {
            return;
        }
    }

    /**
     * Returns null on remote failure; otherwise the result feeds extractLandmark and
     * inspectQuality.
     */
    public DetectResult detectFace(FaceBufferRef imageBuf) {
        try {
            return mService.detectFace(imageBuf, FaceRecognizerManager.token);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "Faied to detect face");
        }
        return null;
    }

    /**
     * Returns the remote result, or 0 on failure, so a 0 from the service cannot be told apart
     * from a failed call.
     */
    public long extractLandmark(FaceBufferRef imageBuf, DetectResult result,
                                FaceLandmarksRef lmRef) {
        try {
            return mService.extractLandmark(imageBuf, result, lmRef, FaceRecognizerManager.token);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "Failed to extract landmark");
        }
        return 0;
    }

    public FaceQuality inspectQuality(FaceBufferRef imageBuf, DetectResult result,
                                      FaceLandmarksRef lmRef) {
        try {
            return mService.inspectQuality(imageBuf, result, lmRef, FaceRecognizerManager.token);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "Failed to inspect quality");
        }
        return null;
    }

    /**
     * Fills featRef from the image and landmarks. Returns 0 on remote failure, the same value a
     * remote result of 0 would give.
     */
    public int extractFeature(FaceBufferRef imageBuf, FaceLandmarksRef lmRef,
                              FaceFeatureRef featRef) {
        try {
            return mService.extractFeature(imageBuf, lmRef, featRef, FaceRecognizerManager.token);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "Failed to extract feature");
        }
        return 0;
    }

    /**
     * Compares two filled feature refs; returns 0f on remote failure.
     */
    public float matchFeature(FaceFeatureRef featRef1, FaceFeatureRef featRef2) {
        try {
            return mService.matchFeature(featRef1, featRef2, FaceRecognizerManager.token);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "Failed to match feature");
        }
        return 0f;
    }

    /**
     * A 1:n match, as the log text says, with personType passed unchanged to the service; returns
     * null on remote failure.
     */
    public MatchResult matchFeatureInN(FaceFeatureRef featRef, int personType) {
        try {
            return mService.matchFeatureInN(featRef, personType, FaceRecognizerManager.token);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "Failed to match feature for 1:n");
        }
        return null;
    }

    /**
     * Group variant of the 1:n match. Its failure log uses the same text as matchFeatureInN, so
     * the logs do not tell the two apart.
     */
    public GroupMatchResult matchFeatureByGroupInN(FaceFeatureRef featRef, int personType) {
        try {
            return mService.matchFeatureByGroupInN(featRef, personType, FaceRecognizerManager.token);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "Failed to match feature for 1:n");
        }
        return null;
    }

    public MatchResult matchFeatureInAdmin(FaceFeatureRef featRef) {
        try {
            return mService.matchFeatureInAdmin(featRef, FaceRecognizerManager.token);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "Failed to match feature for 1:n");
        }
        return null;
    }

    /**
     * type is passed unchanged to the service; returns 0f on remote failure.
     */
    public float detectAlive(FaceBufferRef imageBuf, FaceLandmarksRef lmRef, int type) {
        try {
            return mService.detectAlive(imageBuf, lmRef, type, FaceRecognizerManager.token);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "Failed to detect alive");
        }
        return 0f;
    }

    /**
     * The only call made without the token.
     */
    public float getVersion() {
        try {
            return mService.getVersion();
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "Failed to get algorithm version");
        }
        return 0.0f;
    }

    /**
     * FaceRecognizerManager calls this when it drops its cached managers.
     */
    @Override
    public void onDisconnected() {
        release();
    }
}
