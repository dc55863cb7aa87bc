/*
 * Drives the resource and robot managers end to end with drawn test faces. Each picture goes
 * through detection, landmarks, quality, liveness and feature extraction, and the features are
 * compared one to one and against an enrolled person. feature() releases the image buffer it is
 * handed and returns a feature that the caller must release. The final live count checks that
 * every allocation was given back.
 */
package com.pelnelio.fr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.pelnelio.camera.utils.ImageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One path through the resource and robot managers, as the feature extractors take it. */
@RunWith(RobolectricTestRunner.class)
public class FaceResourceRobotTest {
    private ConnectedFr mFr;
    private FaceResourceManager mResource;
    private FaceRobotManager mRobot;

    @Before
    public void setUp() throws Exception {
        mFr = new ConnectedFr();
        mResource = mFr.get("resource");
        mRobot = mFr.get("robot");
    }

    /** Detect, landmarks, quality, liveness and feature of the face in the buffer, then release it. */
    private FaceFeatureRef feature(FaceBufferRef image, int width, int height) {
        DetectResult dr = mRobot.detectFace(image);
        assertNotNull(dr);
        // The box must lie strictly inside the image, so a detection touching or crossing an edge
        // fails the test.
        assertTrue(dr.left > 0 && dr.right < width && dr.top > 0 && dr.bottom < height);
        FaceLandmarksRef lm = mResource.allocateFaceLandmarks();
        // extractLandmark is expected to return the long 1, while extractFeature below returns the
        // int 1.
        assertEquals(1L, mRobot.extractLandmark(image, dr, lm));
        assertNotNull(mResource.getFaceLandmarks(lm).points);
        FaceQuality q = mRobot.inspectQuality(image, dr, lm);
        // Both quality readings are bounded from above, so lower values pass; an alive score of
        // exactly 0 fails as well.
        assertTrue("blur " + q.visLevel, q.visLevel < 70);
        assertTrue("occlusion " + q.clearLevel, q.clearLevel < 80);
        float alive = mRobot.detectAlive(image, lm, 0);
        assertTrue("alive " + alive, alive > 0 && alive <= 100);
        FaceFeatureRef feat = mResource.allocateFaceFeature();
        assertEquals(1, mRobot.extractFeature(image, lm, feat));
        assertNotNull(mResource.getFaceFeature(feat));
        mResource.releaseFaceLandmarks(lm);
        mResource.releaseImageBuffer(image);
        return feat;
    }

    @Test
    public void aDrawnFaceIsFoundAndMatched() throws Exception {
        FaceFeatureRef a = feature(mFr.image(FaceImages.faceA(400, 480)), 400, 480);

        // The same face from a 640x480 camera frame, NV21, turned and halved as CameraCallback does.
        Bitmap upright = FaceImages.faceA(480, 640);
        // The upright 480x640 picture is fed as a 640x480 frame, then rotated 90 degrees and
        // halved, which gives 240 wide by 320 high; that is why the buffer and the feature() call
        // use 240 and 320.
        FaceBufferRef frame = mResource.allocateImageBuffer(240, 320, 240, 0);
        ImageUtils.nativeNV21ToB8G8R8Rotate90WithDownScale(mResource.getSharedMemory(frame),
                FaceImages.nv21ForCamera(upright), 640, 480, true);
        FaceFeatureRef sameFace = feature(frame, 240, 320);
        FaceFeatureRef other = feature(mFr.image(FaceImages.faceB(400, 480)), 400, 480);

        float same = mRobot.matchFeature(a, sameFace), different = mRobot.matchFeature(a, other);
        assertTrue("same face " + same, same >= 90 && same <= 100);
        assertTrue("other face " + different, different <= 60);

        // 1:N finds the enrolled person for its person type only.
        Person person = new Person();
        person.setUuid("p-1");
        person.setPersonType(PersonManager.NORMAL_PERSON_TYPE);
        FaceBufferRef enrolment = mFr.image(FaceImages.faceA(300, 360));
        // addPerson returns 0 on success, and the test releases the enrolment buffer itself
        // afterwards.
        assertEquals(0, mFr.<PersonManager>get("person").addPerson(person, enrolment));
        mResource.releaseImageBuffer(enrolment);
        MatchResult match = mRobot.matchFeatureInN(sameFace, PersonManager.NORMAL_PERSON_TYPE);
        assertEquals("p-1", match.uuid);
        assertTrue(match.score >= 90);
        assertEquals("p-1", mRobot.matchFeatureByGroupInN(sameFace, PersonManager.NORMAL_PERSON_TYPE).getMaxMatchResult().uuid);
        // Searching the visitor type finds nobody: the result is not null but carries a null uuid.
        assertNull(mRobot.matchFeatureInN(sameFace, PersonManager.VISITOR_PERSON_TYPE).uuid);
        assertTrue(mRobot.matchFeatureInN(other, PersonManager.NORMAL_PERSON_TYPE).score <= 60);

        mResource.releaseFaceFeature(a);
        mResource.releaseFaceFeature(sameFace);
        mResource.releaseFaceFeature(other);
        // This is zero only if feature() freed every image and landmark set and the three features
        // above were released, so a leak anywhere on the path shows up here.
        assertEquals(0, mFr.service.resource.liveCount());
    }

    @Test
    public void anEmptyImageHasNoFace() throws Exception {
        FaceBufferRef empty = mFr.image(FaceImages.blank(320, 320));
        // A blank picture gives null rather than an empty detection.
        assertNull(mRobot.detectFace(empty));
        mResource.releaseImageBuffer(empty);
    }
}
