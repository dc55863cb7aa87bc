/*
 * Int constants naming the three card failure reasons passed to onCheckCardFailed; the class only
 * holds constants and cannot be instantiated.
 */
package com.pelnelio.fr.core;

/**
 * Reasons passed to MatchCallback.onCheckCardFailed.
 */
public final class CardErrorCode {

    /**
     * The card could not be read, or an ID card or passport came without a photo.
     */
    public static final int CARD_ERROR_DETECTED = 1;

    /**
     * No face feature could be extracted from the card photo.
     */
    public static final int CARD_FEATURE_EXTRACT_FAILED = 2;

    /**
     * No stored person with a face feature belongs to the card.
     */
    public static final int CARD_NO_MATCHING_FEATURE_FOUND = 3;

    private CardErrorCode() {
    }
}
