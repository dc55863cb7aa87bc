/*
 * Checks that a feature collected from the camera pipeline equals the one the service extracts
 * itself from the same frame. The frame goes through CameraCallback into the light and NIR queues,
 * and CameraFeatureExtractor.extract takes it from there and posts the feature to the collector's
 * handler. The collector's callback stores the feature and releases the latch. The reference
 * feature then comes from detecting, taking landmarks and extracting directly on the same frame.
 */
package com.pelnelio.fr.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelnelio.fr.ConnectedFr;
import com.pelnelio.fr.DetectResult;
import com.pelnelio.fr.FaceFeatureRef;
import com.pelnelio.fr.FaceImages;
import com.pelnelio.fr.FaceLandmarksRef;
import com.pelnelio.fr.FaceResourceManager;
import com.pelnelio.fr.FaceRobotManager;
import com.pelnelio.fr.allocator.FaceFeatureAllocator;
import com.pelnelio.fr.queue.BufferQueue;
import com.pelnelio.fr.queue.DoubleFaceQueue;
import com.pelnelio.fr.queue.SingleBufferQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FeatureCollectorTest {

    @Test
    public void collectorHandsOverTheFeatureOfTheFrame() throws Exception {
        ConnectedFr fr = new ConnectedFr();
        FaceResourceManager resource = fr.get("resource");
        FaceRobotManager robot = fr.get("robot");
        byte[] nv21 = FaceImages.nv21ForCamera(FaceImages.faceA(160, 200));

        FeatureCollector collector = new FeatureCollector(fr.manager);
        // One-element array, so the callback lambda can store the feature.
        final byte[][] collected = new byte[1][];
        final CountDownLatch done = new CountDownLatch(1);
        collector.setCallback(feature -> {
            collected[0] = feature;
            done.countDown();
        });
        SingleBufferQueue light = new SingleBufferQueue(resource, false);
        SingleBufferQueue nir = new SingleBufferQueue(resource, false);
        CameraFeatureExtractor extractor = new CameraFeatureExtractor(fr.manager, light, nir,
                new DoubleFaceQueue<FaceFeatureRef, FaceFeatureAllocator>(new FaceFeatureAllocator(resource)),
                collector.getHandler());
        CameraCallback camera = new CameraCallback(light, nir);
        // Both queues need a frame before extract can run; the same NV21 image serves as both
        // light and NIR.
        camera.onLightDataAvailable(nv21, 200, 160);
        camera.onNirDataAvailable(nv21, 200, 160);
        // The test expects extract to return true for a frame with a face; the feature arrives on
        // the collector's thread, hence the latch wait of up to five seconds.
        assertTrue(extractor.extract());
        assertTrue(done.await(5, TimeUnit.SECONDS));

        // The service's own extraction from the same camera frame.
        SingleBufferQueue frame = new SingleBufferQueue(resource);
        new CameraCallback(frame, nir).onLightDataAvailable(nv21, 200, 160);
        BufferQueue.FaceBuffer buffer = frame.acquireBuffer();
        DetectResult face = robot.detectFace(buffer.bufferRef);
        FaceLandmarksRef landmarks = resource.allocateFaceLandmarks();
        FaceFeatureRef feature = resource.allocateFaceFeature();
        // Both steps must return 1, for a face found and processed.
        assertEquals(1, robot.extractLandmark(buffer.bufferRef, face, landmarks));
        assertEquals(1, robot.extractFeature(buffer.bufferRef, landmarks, feature));
        byte[] expected = resource.getFaceFeature(feature);
        assertTrue(expected.length > 0);
        // The two features must be identical byte for byte.
        assertArrayEquals(expected, collected[0]);
        // Quits the collector once its feature has been checked.
        collector.quit();
    }
}
