/*
 * Immutable bundle of the Android context, the face recognizer manager, the input device manager
 * and three callbacks, all set once in the constructor and only read back through the getters. The
 * two FaceCallback fields keep the camera-frame hooks and the card-photo hooks apart, so each kind
 * of input can be given its own hooks.
 */
package com.pelnelio.fr.core;

import android.content.Context;

import com.pelnelio.device.DeviceManager;
import com.pelnelio.fr.FaceRecognizerManager;
import com.pelnelio.fr.callback.FaceCallback;
import com.pelnelio.fr.callback.MatchCallback;

/**
 * What the application hands to FaceEngine: the connected face recognizer, the device layer and
 * its callbacks. A null callback leaves the engine's default in place.
 */
public final class FaceEngineContext {

    private final Context mContext;
    private final FaceRecognizerManager mFaceRecognizerManager;
    private final DeviceManager mInputDeviceManager;
    private final MatchCallback mMatchCallback;
    private final FaceCallback mFaceCallback;
    private final FaceCallback mCardFaceCallback;

    /**
     * @param faceCallback     hooks for camera frames
     * @param cardFaceCallback hooks for card photos
     */
    public FaceEngineContext(Context context, FaceRecognizerManager faceRecognizerManager,
                             DeviceManager inputDeviceManager, MatchCallback matchCallback,
                             FaceCallback faceCallback, FaceCallback cardFaceCallback) {
        // Each reference is stored exactly as passed and no argument is checked here, so a null
        // recognizer or device manager is only noticed by the code that later reads it through its
        // getter.
        mContext = context;
        mFaceRecognizerManager = faceRecognizerManager;
        mInputDeviceManager = inputDeviceManager;
        mMatchCallback = matchCallback;
        mFaceCallback = faceCallback;
        mCardFaceCallback = cardFaceCallback;
    }

    public Context getContext() {
        return mContext;
    }

    public FaceRecognizerManager getFaceRecognizerManager() {
        return mFaceRecognizerManager;
    }

    public DeviceManager getInputDeviceManager() {
        return mInputDeviceManager;
    }

    public MatchCallback getMatchCallback() {
        return mMatchCallback;
    }

    public FaceCallback getFaceCallback() {
        return mFaceCallback;
    }

    public FaceCallback getCardFaceCallback() {
        return mCardFaceCallback;
    }
}
