/*
 * Immutable pair that ties a card to the feature queue holding its photo's feature, handed on as
 * one message.
 */
package com.pelnelio.fr.core;

import com.pelnelio.fr.FaceFeatureRef;
import com.pelnelio.fr.allocator.FaceFeatureAllocator;
import com.pelnelio.fr.pass.Passable;
import com.pelnelio.fr.queue.DoubleFaceQueue;

/**
 * Sent when a card photo's feature is ready: the queue holding the feature and the card.
 */
public final class CardParcel {

    /**
     * The same queue object passed in, not a copy, so whoever receives the parcel works on that
     * queue.
     */
    public final DoubleFaceQueue<FaceFeatureRef, FaceFeatureAllocator> featureQueue;

    public final Passable card;

    public CardParcel(DoubleFaceQueue<FaceFeatureRef, FaceFeatureAllocator> featureQueue, Passable card) {
        this.featureQueue = featureQueue;
        this.card = card;
    }
}
