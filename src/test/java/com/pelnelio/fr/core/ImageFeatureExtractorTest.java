/*
 * Runs ImageFeatureExtractor on PNG files written to a temporary folder, using a fresh ConnectedFr
 * whose manager backs the extractor. `extractFeature` returns null on any failure, while
 * `extractFeatureOrThrow` throws an exception whose class and message name the failing stage. With
 * preprocessing on, the result also carries a bitmap cropped around the face. Features are
 * compared by loading them into feature refs and scoring them with the robot manager. Each test
 * ends by checking that the resource service holds no live resources, so every path must release
 * what it allocates.
 */
package com.pelnelio.fr.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.pelnelio.fr.ConnectedFr;
import com.pelnelio.fr.DetectResult;
import com.pelnelio.fr.FaceFeatureRef;
import com.pelnelio.fr.FaceImages;
import com.pelnelio.fr.FaceResourceManager;
import com.pelnelio.fr.FaceRobotManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ImageFeatureExtractorTest {
    @Rule
    public TemporaryFolder mDir = new TemporaryFolder();
    private ConnectedFr mFr;
    private ImageFeatureExtractor mExtractor;

    @Before
    public void setUp() {
        mFr = new ConnectedFr();
        mExtractor = new ImageFeatureExtractor(mFr.manager);
    }

    /** faceA 400x400 drawn at (500, 400) of a 1000x900 picture: its face box is 600..800 x 480..720. */
    private static Bitmap smallFaceInLargePicture() {
        // The drawn face's own box is 100..300 x 80..320 inside the 400x400 image; adding the
        // (500, 400) offset gives 600..800 x 480..720.
        Bitmap picture = FaceImages.blank(1000, 900);
        int[] face = new int[400 * 400];
        FaceImages.faceA(400, 400).getPixels(face, 0, 400, 0, 0, 400, 400);
        // Stride 400 copies the face row by row into the rectangle starting at x 500, y 400.
        picture.setPixels(face, 0, 400, 500, 400, 400, 400);
        return picture;
    }

    private String png(String name, Bitmap bitmap) throws Exception {
        return FaceImages.writePng(bitmap, new File(mDir.getRoot(), name)).getPath();
    }

    /**
     * Both refs are released after scoring; otherwise the liveCount checks at the end of each test
     * would fail.
     */
    private float match(byte[] f1, byte[] f2) throws Exception {
        FaceResourceManager resource = mFr.get("resource");
        FaceFeatureRef r1 = resource.allocateFaceFeature(), r2 = resource.allocateFaceFeature();
        resource.setFaceFeature(r1, f1);
        resource.setFaceFeature(r2, f2);
        float score = mFr.<FaceRobotManager>get("robot").matchFeature(r1, r2);
        resource.releaseFaceFeature(r1);
        resource.releaseFaceFeature(r2);
        return score;
    }

    @Test
    public void featureWithAndWithoutPreprocessing() throws Exception {
        String path = png("face.png", smallFaceInLargePicture());
        ImageExtractResult plain = mExtractor.extractFeature(path, false);
        assertNotNull(plain.feature);
        // Without preprocessing there is no crop, so the bitmap is null.
        assertNull(plain.bitmap);

        ImageExtractResult processed = mExtractor.extractFeature(path, true);
        // The same face scores at least 90 with or without preprocessing; a different face scores
        // at most 60 below.
        assertTrue(match(plain.feature, processed.feature) >= 90);
        // The crop keeps half the face's size around it: 500..900 x 360..840.
        assertEquals(400, processed.bitmap.getWidth());
        assertEquals(480, processed.bitmap.getHeight());
        // Crop (0, 0) is picture (500, 360), above the face drawn from y 400, so it is background;
        // crop (200, 240) is picture (700, 600), inside the face box.
        assertEquals(FaceImages.BACKGROUND, processed.bitmap.getPixel(0, 0));
        assertEquals(FaceImages.DARK, processed.bitmap.getPixel(200, 240));

        assertTrue(match(plain.feature, mExtractor.extractFeature(png("b.png", FaceImages.faceB(400, 400)),
                false).feature) <= 60);
        assertEquals(0, mFr.service.resource.liveCount());
    }

    @Test
    public void detectFacePosition() {
        DetectResult dr = mExtractor.detectFacePosition(smallFaceInLargePicture());
        assertEquals(600f, dr.left, 0);
        assertEquals(480f, dr.top, 0);
        assertEquals(800f, dr.right, 0);
        assertEquals(720f, dr.bottom, 0);
        // A picture with no face gives null instead of throwing.
        assertNull(mExtractor.detectFacePosition(FaceImages.blank(400, 400)));
        assertEquals(0, mFr.service.resource.liveCount());
    }

    @Test
    public void installedFaceCallbackVetoesAndHearsTheExtraction() throws Exception {
        String path = png("face.png", FaceImages.faceA(400, 400));
        CardRig.Hooks hooks = new CardRig.Hooks();
        // The hooks refuse extraction until a permit is released, and they record each extraction
        // they are told about.
        mExtractor.setFaceCallback(hooks);
        assertFails(path, false, IllegalStateException.class, "Choose not to continue");
        hooks.permits.release();
        // One released permit lets exactly this extraction through, and it is reported once to
        // `extracted`.
        assertNotNull(mExtractor.extractFeatureOrThrow(path, false).feature);
        assertEquals(1, hooks.extracted.size());
        assertEquals(0, mFr.service.resource.liveCount());
    }

    /**
     * Checks both entry points for one bad input: the quiet call must return null, and the
     * throwing call must throw exactly `type` (a subclass would fail) with a message containing
     * `words`.
     */
    private void assertFails(String path, boolean preprocess, Class<? extends Exception> type, String words) {
        assertNull(mExtractor.extractFeature(path, preprocess));
        try {
            mExtractor.extractFeatureOrThrow(path, preprocess);
            fail(path);
        } catch (Exception e) {
            assertEquals(type, e.getClass());
            assertTrue(e.getMessage(), e.getMessage().contains(words));
        }
    }

    @Test
    public void badFilesThrowAndGiveNoFeature() throws Exception {
        assertFails(new File(mDir.getRoot(), "missing.png").getPath(), false, IllegalArgumentException.class,
                "not a file");
        File big = mDir.newFile("big.png");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // One byte over 10 MiB, rejected as too big before any decoding.
            f.setLength(10 * 1024 * 1024 + 1);
        }
        assertFails(big.getPath(), false, IllegalStateException.class, "too big");
        // As on a device, undecodable data decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File text = mDir.newFile("text.png");
        Files.write(text.toPath(), "not an image".getBytes());
        assertFails(text.getPath(), false, IllegalStateException.class, "decode");
        // A 300x400 face image is rejected as too small, while the 400x400 images in this class
        // pass.
        assertFails(png("small.png", FaceImages.faceA(300, 400)), false, IllegalStateException.class, "too small");
        assertFails(png("blank.png", FaceImages.blank(400, 400)), false, IllegalStateException.class,
                "detect face");
        // The same blank picture fails at the "preprocess" stage when preprocessing is on, and at
        // "detect face" when it is off.
        assertFails(png("blank2.png", FaceImages.blank(400, 400)), true, IllegalStateException.class, "preprocess");
        assertEquals(0, mFr.service.resource.liveCount());
    }
}
