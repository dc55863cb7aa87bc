/*
 * Bundles one detection outcome with a timestamp into an immutable value, so both travel together
 * in a single message payload.
 */
package com.pelnelio.fr.core;

import com.pelnelio.fr.DetectResult;

/**
 * Sent with the detection messages; detectResult is null when no face was found.
 */
public final class DetectParcel {

    public final DetectResult detectResult;

    public final long timestamp;

    public DetectParcel(DetectResult detectResult, long timestamp) {
        this.detectResult = detectResult;
        this.timestamp = timestamp;
    }
}
