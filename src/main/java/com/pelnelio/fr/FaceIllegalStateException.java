/*
 * Checked exception signalling use of a face queue after it has quit.
 */
package com.pelnelio.fr;

/**
 * Thrown by the face queues once they have been quit.
 */
public class FaceIllegalStateException extends Exception {
    public FaceIllegalStateException(String message) {
        super(message);
    }
}
