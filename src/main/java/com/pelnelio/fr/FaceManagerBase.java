/*
 * Sub-manager hook invoked when the recognizer service connection drops.
 */
package com.pelnelio.fr;

/**
 * A sub-manager handed out by FaceRecognizerManager.getFaceManager.
 */
public interface FaceManagerBase {
    void onDisconnected();
}
