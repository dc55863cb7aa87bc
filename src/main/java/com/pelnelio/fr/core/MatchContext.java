/*
 * Immutable record of one match result: the cycle info, feature token, card status, score, uuid
 * and match mode, each fixed at construction.
 */
package com.pelnelio.fr.core;

public final class MatchContext {

    private final FaceMatchCycleInfo mFaceMatchCycleInfo;

    private final float mScore;

    private final MatchProcessor.CardStatus mCardStatus;

    private final String mUuid;

    private final MatchProcessor.MatchMode mMatchMode;

    private final int mFeatureToken;

    public MatchContext(FaceMatchCycleInfo faceMatchCycleInfo, int featureToken, MatchProcessor.CardStatus cardStatus, float score, String uuid, MatchProcessor.MatchMode matchMode) {
        mFaceMatchCycleInfo = faceMatchCycleInfo;
        // The card status is copied with its copy constructor, so later changes to the caller's
        // object don't reach this context; null stays null.
        mCardStatus = cardStatus == null ? null : new MatchProcessor.CardStatus(cardStatus);
        mScore = score;
        mUuid = uuid;
        mMatchMode = matchMode;
        mFeatureToken = featureToken;
    }

    public FaceMatchCycleInfo getFaceMatchCycleInfo() {
        return mFaceMatchCycleInfo;
    }

    public float getScore() {
        return mScore;
    }

    public MatchProcessor.CardStatus getCardStatus() {
        return mCardStatus;
    }

    public String getUuid() {
        return mUuid;
    }

    public MatchProcessor.MatchMode getMatchMode() {
        return mMatchMode;
    }

    /**
     * Returns the feature token given to the constructor.
     */
    public int getToken() {
        return mFeatureToken;
    }
}
