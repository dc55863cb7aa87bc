/*
 * Frame sink for the two cameras; both methods take a raw NV21 buffer with its width and height,
 * and either may throw FaceIllegalStateException.
 */
package com.pelnelio.fr.core;

import com.pelnelio.fr.FaceIllegalStateException;

/**
 * Receives camera frames in NV21 format: the visible-light camera and the NIR camera.
 */
public interface IPictureCallback {

    void onLightDataAvailable(byte[] nv21, int width, int height) throws FaceIllegalStateException;

    void onNirDataAvailable(byte[] nv21, int width, int height) throws FaceIllegalStateException;
}
