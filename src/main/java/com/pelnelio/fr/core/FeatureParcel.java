/*
 * Immutable message payload that pairs the feature queue with the timestamp of the image the
 * feature came from.
 */
package com.pelnelio.fr.core;

import com.pelnelio.fr.FaceFeatureRef;
import com.pelnelio.fr.allocator.FaceFeatureAllocator;
import com.pelnelio.fr.queue.DoubleFaceQueue;

/**
 * Sent with the feature messages: the queue holding the feature and the time of its image.
 */
public final class FeatureParcel {

    /**
     * The queue itself, not the feature: PictureFeatureExtractor enqueues the buffer before
     * sending, so the receiver acquires the feature from this queue.
     */
    public final DoubleFaceQueue<FaceFeatureRef, FaceFeatureAllocator> featureQueue;

    public final long imageTimestamp;

    public FeatureParcel(DoubleFaceQueue<FaceFeatureRef, FaceFeatureAllocator> featureQueue, long imageTimestamp) {
        this.featureQueue = featureQueue;
        this.imageTimestamp = imageTimestamp;
    }
}
