package com.pelnelio.fr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Looper;

import com.pelnelio.camera.utils.ImageUtils;
import com.pelnelio.server.fr.FaceRecognizerService;
import com.pelnelio.server.fr.FrServiceBinding;
import com.pelnelio.utils.MemoryFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One path through the resource and robot managers, as the feature extractors take it. */
@RunWith(RobolectricTestRunner.class)
public class FaceResourceRobotTest {
    private FaceRecognizerService mService;
    private FaceResourceManager mResource;
    private FaceRobotManager mRobot;
    private PersonManager mPersons;

    @Before
    public void setUp() throws Exception {
        mService = FrServiceBinding.bind(RuntimeEnvironment.getApplication());
        FaceRecognizerManager manager =
                FaceRecognizerManager.createRecognizerManager(RuntimeEnvironment.getApplication(),
                        new ServiceConnection() {
                            @Override
                            public void onServiceConnected(ComponentName name, IBinder service) {
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName name) {
                            }
                        });
        manager.connect();
        shadowOf(Looper.getMainLooper()).idle();
        mResource = (FaceResourceManager) manager.getFaceManager("resource");
        mRobot = (FaceRobotManager) manager.getFaceManager("robot");
        mPersons = (PersonManager) manager.getFaceManager("person");
    }

    private FaceBufferRef image(Bitmap bitmap) throws Exception {
        FaceBufferRef ref = mResource.allocateImageBuffer(bitmap.getWidth(), bitmap.getHeight(),
                bitmap.getWidth(), 0);
        FaceImages.write(bitmap, mResource.getSharedMemory(ref));
        return ref;
    }

    /** detect, landmarks, quality and feature of the face in the buffer; the buffer is released. */
    private FaceFeatureRef feature(FaceBufferRef image, int width, int height) {
        DetectResult dr = mRobot.detectFace(image);
        assertNotNull(dr);
        assertTrue(dr.left > 0 && dr.right < width && dr.top > 0 && dr.bottom < height);
        FaceLandmarksRef lm = mResource.allocateFaceLandmarks();
        assertEquals(1L, mRobot.extractLandmark(image, dr, lm));
        assertNotNull(mResource.getFaceLandmarks(lm).points);
        FaceQuality q = mRobot.inspectQuality(image, dr, lm);
        System.out.println("q " + q.pitchAngle + " " + q.yawAngle + " " + q.rollAngle + " " + q.visLevel + " " + q.clearLevel + " alive " + mRobot.detectAlive(image, lm, 0));
        assertTrue("blur " + q.visLevel, q.visLevel < 70);
        assertTrue("occlusion " + q.clearLevel, q.clearLevel < 80);
        float alive = mRobot.detectAlive(image, lm, 0);
        assertTrue(alive > 0 && alive <= 100);
        FaceFeatureRef feat = mResource.allocateFaceFeature();
        assertEquals(1, mRobot.extractFeature(image, lm, feat));
        assertNotNull(mResource.getFaceFeature(feat));
        mResource.releaseFaceLandmarks(lm);
        mResource.releaseImageBuffer(image);
        return feat;
    }

    @Test
    public void aDrawnFaceIsFoundAndMatched() throws Exception {
        FaceFeatureRef a = feature(image(FaceImages.faceA(400, 480)), 400, 480);

        // The same face from a 640x480 camera frame, NV21, turned and halved as CameraCallback does.
        Bitmap upright = FaceImages.faceA(480, 640);
        FaceBufferRef frame = mResource.allocateImageBuffer(240, 320, 240, 0);
        ImageUtils.nativeNV21ToB8G8R8Rotate90WithDownScale(mResource.getSharedMemory(frame),
                FaceImages.nv21ForCamera(upright), 640, 480, true);
        FaceFeatureRef sameFace = feature(frame, 240, 320);
        FaceFeatureRef other = feature(image(FaceImages.faceB(400, 480)), 400, 480);

        float same = mRobot.matchFeature(a, sameFace), different = mRobot.matchFeature(a, other);
        assertTrue("same face " + same, same >= 90 && same <= 100);
        assertTrue("other face " + different, different <= 60);

        // 1:N finds the enrolled person for its person type only.
        Person person = new Person();
        person.setUuid("p-1");
        person.setPersonType(PersonManager.NORMAL_PERSON_TYPE);
        FaceBufferRef enrolment = image(FaceImages.faceA(300, 360));
        assertEquals(0, mPersons.addPerson(person, enrolment));
        mResource.releaseImageBuffer(enrolment);
        MatchResult match = mRobot.matchFeatureInN(sameFace, PersonManager.NORMAL_PERSON_TYPE);
        assertEquals("p-1", match.uuid);
        assertTrue(match.score >= 90);
        assertNull(mRobot.matchFeatureInN(sameFace, PersonManager.VISITOR_PERSON_TYPE).uuid);
        assertTrue(mRobot.matchFeatureInN(other, PersonManager.NORMAL_PERSON_TYPE).score <= 60);

        mResource.releaseFaceFeature(a);
        mResource.releaseFaceFeature(sameFace);
        mResource.releaseFaceFeature(other);
        assertEquals(0, mService.resource.liveCount());
    }

    @Test
    public void anEmptyImageHasNoFace() throws Exception {
        FaceBufferRef empty = image(FaceImages.blank(320, 320));
        assertNull(mRobot.detectFace(empty));
        mResource.releaseImageBuffer(empty);
    }
}
