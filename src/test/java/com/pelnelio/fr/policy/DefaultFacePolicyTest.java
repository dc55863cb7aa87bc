/*
 * Checks DefaultFacePolicy's two gates. `checkDetectResult` judges a face box against the frame
 * margins and a minimum width, and `checkFaceQuality` judges pose and the visibility and clarity
 * levels. Limits come from "bbox.setting.*" system properties. The tests change these properties
 * after the policy is built and the results change with them, so the policy reads its settings on
 * each check.
 */
package com.pelnelio.fr.policy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelnelio.Platform;
import com.pelnelio.fr.DetectResult;
import com.pelnelio.fr.FaceQuality;
import com.pelnelio.settingsmanager.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DefaultFacePolicyTest {

    private DefaultFacePolicy mPolicy;

    @Before
    public void setUp() {
        // The policy takes its limits from the SettingsManager instance.
        mPolicy = new DefaultFacePolicy(SettingsManager.getInstance());
    }

    private static DetectResult box(float left, float top, float right, float bottom) {
        DetectResult dr = new DetectResult();
        dr.left = left;
        dr.top = top;
        dr.right = right;
        dr.bottom = bottom;
        return dr;
    }

    private static FaceQuality quality(float pitch, float yaw, float roll, float vis, float clear) {
        FaceQuality q = new FaceQuality();
        q.pitchAngle = pitch;
        q.yawAngle = yaw;
        q.rollAngle = roll;
        q.visLevel = vis;
        q.clearLevel = clear;
        return q;
    }

    @Test
    public void distanceRulesAtTheMarginsAndMinimumWidth() {
        // 640x480 frame: the box must lie strictly inside the 50 px margins.
        assertTrue(mPolicy.checkDetectResult(box(51, 51, 589, 429), 640, 480));
        // Each failing case puts one edge on a margin: left or top at 50, right at 640 - 50 = 590,
        // bottom at 480 - 50 = 430.
        assertFalse(mPolicy.checkDetectResult(box(50, 51, 589, 429), 640, 480));
        assertFalse(mPolicy.checkDetectResult(box(51, 50, 589, 429), 640, 480));
        assertFalse(mPolicy.checkDetectResult(box(51, 51, 590, 429), 640, 480));
        assertFalse(mPolicy.checkDetectResult(box(51, 51, 589, 430), 640, 480));
        // A null detection is rejected rather than throwing.
        assertFalse(mPolicy.checkDetectResult(null, 640, 480));

        // Default minimum face width is 100 px, strictly exceeded.
        assertFalse(mPolicy.checkDetectResult(box(100, 100, 200, 200), 640, 480));
        // Width 201 - 100 = 101 just exceeds 100.
        assertTrue(mPolicy.checkDetectResult(box(100, 100, 201, 200), 640, 480));
        Platform.setSystemProperty("bbox.setting.MinFace", "150");
        // With the minimum raised to 150, width 101 fails and 251 - 100 = 151 passes.
        assertFalse(mPolicy.checkDetectResult(box(100, 100, 201, 200), 640, 480));
        assertTrue(mPolicy.checkDetectResult(box(100, 100, 251, 200), 640, 480));
    }

    @Test
    public void qualityRules() {
        // Visibility 69 and clarity 79 sit just under the default limits of 70 and 80.
        assertTrue(mPolicy.checkFaceQuality(quality(10, 5, 1, 69, 79)));
        // Both levels are strict limits.
        assertFalse(mPolicy.checkFaceQuality(quality(10, 5, 1, 70, 79)));
        assertFalse(mPolicy.checkFaceQuality(quality(10, 5, 1, 69, 80)));
        Platform.setSystemProperty("bbox.setting.fuzzinessLimit", "90");
        Platform.setSystemProperty("bbox.setting.obscuredLimit", "95");
        // The limits are strict, so clarity 90 can pass only under the 95 limit: obscuredLimit
        // bounds clearLevel, and fuzzinessLimit (90) bounds visLevel (80).
        assertTrue(mPolicy.checkFaceQuality(quality(10, 5, 1, 80, 90)));

        // With the angle limit on, a yaw above the pitch fails; off, it passes.
        assertFalse(mPolicy.checkFaceQuality(quality(1, 30, 1, 10, 10)));
        Platform.setSystemProperty("bbox.setting.angleLimit", "false");
        assertTrue(mPolicy.checkFaceQuality(quality(1, 30, 1, 10, 10)));

        // Quality judgment off accepts anything.
        Platform.setSystemProperty("bbox.setting.qualityJudgment", "false");
        // Levels of 100 and a bad yaw all pass once quality judgment is off.
        assertTrue(mPolicy.checkFaceQuality(quality(1, 30, 1, 100, 100)));
    }
}
