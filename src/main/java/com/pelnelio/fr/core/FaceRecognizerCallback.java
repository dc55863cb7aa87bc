/*
 * Single-method listener that receives the version string each time it is reported.
 */
package com.pelnelio.fr.core;

/**
 * Told when the face recognizer service reports its algorithm version.
 */
public interface FaceRecognizerCallback {

    void onVersionUpdated(String version);
}
