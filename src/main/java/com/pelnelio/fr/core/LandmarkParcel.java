/*
 * Immutable message payload that pairs the landmark positions found in one image with that image's
 * timestamp.
 */
package com.pelnelio.fr.core;

import com.pelnelio.fr.FacePos;

/**
 * Sent with the landmark messages; landmarks is null when extraction failed.
 */
public final class LandmarkParcel {

    public final FacePos landmarks;

    public final long timestamp;

    public LandmarkParcel(FacePos landmarks, long timestamp) {
        this.landmarks = landmarks;
        this.timestamp = timestamp;
    }
}
