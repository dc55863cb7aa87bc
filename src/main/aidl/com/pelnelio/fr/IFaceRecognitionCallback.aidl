package com.pelnelio.fr;

interface IFaceRecognitionCallback {
    void onVersionUpdated(String version);
}
