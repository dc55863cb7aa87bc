/*
 * Contract for accepting or rejecting a face by its detection box, quality scores and liveness
 * score.
 */
package com.pelnelio.fr.policy;

import com.pelnelio.fr.DetectResult;
import com.pelnelio.fr.FaceQuality;

public interface FacePolicy {

    public boolean checkDetectResult(DetectResult dr, float width, float height);

    public boolean checkFaceQuality(FaceQuality quality);

    public boolean checkAlive(float lightAlive, int licenseType);
}
