/*
 * Mutable tally of per-step successes and failures during one try-match cycle, with flags for a
 * match and an admin match; all fields are public and written directly by the code running the
 * cycle.
 */
package com.pelnelio.fr.core;

/**
 * Step outcomes counted during one try-match cycle, and whether the cycle matched.
 */
public final class FaceMatchCycleInfo {

    public int lightLandmarkFailureCount;
    public int lightLandmarkSuccessCount;
    public int lightAliveFailureCount;
    public int lightAliveSuccessCount;
    public int lightQualityFailureCount;
    public int lightQualitySuccessCount;
    public int nirAliveFailureCount;
    public int nirAliveSuccessCount;
    public int lightCheckFaceFailureCount;
    public int lightCheckFaceSuccessCount;

    public boolean didMatch;
    public boolean isAdminMatch;

    /**
     * Zeroes every counter and clears both flags so one instance can be reused for the next cycle;
     * any new field must be cleared here too or it carries over between cycles.
     */
    public void reset() {
        lightLandmarkFailureCount = 0;
        lightLandmarkSuccessCount = 0;
        lightAliveFailureCount = 0;
        lightAliveSuccessCount = 0;
        lightQualityFailureCount = 0;
        lightQualitySuccessCount = 0;
        nirAliveFailureCount = 0;
        nirAliveSuccessCount = 0;
        lightCheckFaceFailureCount = 0;
        lightCheckFaceSuccessCount = 0;
        didMatch = false;
        isAdminMatch = false;
    }
}
