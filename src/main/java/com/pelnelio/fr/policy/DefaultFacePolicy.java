/*
 * Judges one face by its detection box, quality scores and liveness score, reading each switch and
 * limit from SettingsManager on every call. The box must lie more than 50 pixels inside every
 * frame edge and be wider than a configured minimum, the quality scores must stay under configured
 * limits, and liveness is always accepted.
 */
package com.pelnelio.fr.policy;

import com.pelnelio.fr.DetectResult;
import com.pelnelio.fr.FaceQuality;
import com.pelnelio.settingsmanager.SettingsManager;

/**
 * 默认人脸识别策略
 */
public class DefaultFacePolicy implements FacePolicy {

    private static final float MIN_FACE_DISTANCE = 100;
    private final SettingsManager mSettingsManager;

    public DefaultFacePolicy(SettingsManager settings) {
        mSettingsManager = settings;
    }

    @Override
    public boolean checkDetectResult(DetectResult dr, float width, float height) {
        return checkDistance(dr, width, height);
    }

    @Override
    public boolean checkFaceQuality(FaceQuality quality) {
        // 是否启动人脸质量判定
        boolean qualityCheckSwitch =
                mSettingsManager.getBoolean("bbox.setting.qualityJudgment", true);
        // 是否启动人脸角度限制
        boolean angleCheckSwitch =
                mSettingsManager.getBoolean("bbox.setting.angleLimit", true);
        // 当前模糊度限制
        int fuzzThreshold =
                mSettingsManager.getInt("bbox.setting.fuzzinessLimit", 70);
        // 当前遮挡度限制
        int obscureThreshold =
                mSettingsManager.getInt("bbox.setting.obscuredLimit", 80);

        // All settings are read before this test, so turning quality judgment off accepts any
        // quality regardless of the other switches and limits.
        if (!qualityCheckSwitch) {
            return true;
        }

        if (angleCheckSwitch) {
            float max = getMaxAngle(quality);
            if (Math.abs(quality.pitchAngle - max) > 0.0001F) {
                return false;
            }
        }

        // Both scores must be strictly below their limits: with the defaults 70 and 80, visLevel
        // 60 with clearLevel 85 fails, and 60 with 79 passes.
        if(quality.visLevel < fuzzThreshold && quality.clearLevel < obscureThreshold){
            return true;
        }

        return false;
    }

    /**
     * Compares signed values, so pitch 5, yaw -20 and roll 3 give 5.
     */
    protected float getMaxAngle(FaceQuality quality) {
        float max = quality.pitchAngle > quality.yawAngle ? quality.pitchAngle : quality.yawAngle;
        max = max > quality.rollAngle ? max : quality.rollAngle;
        return max;
    }

    @Override
    public boolean checkAlive(float score, int type) {
        // Accepts any score and type.
        return true;
    }

    protected float getDistance() {
        return mSettingsManager.getFloat("bbox.setting.MinFace", MIN_FACE_DISTANCE);
    }

    protected boolean checkDistance(DetectResult detectResult, float width, float height) {
        int minDistance = 50;
        float distance = getDistance();

        // A null result fails. In a 640x480 frame, left 60, right 200, top 60 and bottom 300 pass,
        // since 200 < 590, 300 < 430 and the width 140 exceeds the default 100; height is not
        // compared with the minimum.
        if (detectResult != null
                && detectResult.left > minDistance
                && detectResult.right < width - minDistance
                && detectResult.top > minDistance
                && detectResult.bottom < height - minDistance
                && (detectResult.right - detectResult.left) > distance) {
            return true;
        } else {
            return false;
        }
    }
}
