/*
 * Immutable fingerprint match outcome: the error code, result code and score are all set once at
 * construction and exposed by plain getters.
 */
package com.pelnelio.device.input;

/**
 * Result of a fingerprint match; the score counts only when both codes are 0.
 */
public class MatchResult {
    private final int mErrorCode;
    private final int mResultCode;
    private final int mScore;

    public MatchResult(int errorCode, int resultCode, int score) {
        mErrorCode = errorCode;
        mResultCode = resultCode;
        mScore = score;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public int getScore() {
        return mScore;
    }
}
