/*
 * Checked exception for face manager requests made while the service is not connected.
 */
package com.pelnelio.fr;

/**
 * Thrown when a face manager is asked for while the recognizer service is not connected.
 */
public class FaceNotConnectedException extends Exception {
    public FaceNotConnectedException(String message) {
        super(message);
    }
}
