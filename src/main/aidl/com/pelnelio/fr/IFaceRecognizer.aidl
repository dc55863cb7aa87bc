package com.pelnelio.fr;

import com.pelnelio.fr.IFaceRecognitionCallback;

interface IFaceRecognizer {
    void registerOrUpdateFaceRecognitionCallback(IFaceRecognitionCallback callback, IBinder token);
    void unregisterFaceRecognitionCallback(IFaceRecognitionCallback callback, IBinder token);
    IBinder getService(String name);
    String getVendor();
    boolean serviceReady();
}
