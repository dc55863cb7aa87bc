/*
 * Runs one end-to-end 1:N recognition under Robolectric. It binds the recognizer service and the
 * device layer, connects a FaceRecognizerManager, and enrols one person from a generated photo
 * through a shared-memory image buffer. It then starts a FaceEngine and pushes the same face as
 * camera frames until the match callback fires. OneNCallback is the only path back from the
 * engine: it decides whether a group result is good enough, and on a successful 1:N match it
 * stores the MatchContext and releases a latch that the feeding loop waits on. The manager is
 * connected and the main looper idled before any sub-manager is fetched, and the person is
 * enrolled before the engine starts.
 */
package com.pelnelio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Looper;

import com.pelnelio.device.Device;
import com.pelnelio.fr.FaceBufferRef;
import com.pelnelio.fr.FaceImages;
import com.pelnelio.fr.FaceRecognizerManager;
import com.pelnelio.fr.FaceResourceManager;
import com.pelnelio.fr.GroupMatchResult;
import com.pelnelio.fr.Person;
import com.pelnelio.fr.PersonManager;
import com.pelnelio.fr.callback.MatchCallback;
import com.pelnelio.fr.core.FaceEngine;
import com.pelnelio.fr.core.FaceEngineContext;
import com.pelnelio.fr.core.IPictureCallback;
import com.pelnelio.fr.core.MatchContext;
import com.pelnelio.fr.core.MatchProcessor.CardStatus;
import com.pelnelio.fr.core.MatchProcessor.MatchMode;
import com.pelnelio.fr.core.MatchProcessor.MatchStep;
import com.pelnelio.fr.core.MatchProcessor.VerificationMode;
import com.pelnelio.fr.pass.Passable;
import com.pelnelio.server.device.DeviceLayer;
import com.pelnelio.server.fr.FrServiceBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Live 1:N recognition: enrol a person from a photo, start the engine, feed camera frames and
 * print who was recognised. Run: mvn -B test -Dtest=FaceRecognitionExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class FaceRecognitionExample {
    /**
     * Minimum best-group score that onCheckMatchSuccess accepts; the comparison is >=, so a score
     * of exactly 90 passes and 89.9 does not.
     */
    static final float THRESHOLD = 90;

    /** The app's answers to the match stage; this one only listens to 1:N results. */
    static class OneNCallback implements MatchCallback {
        /**
         * Count of one, released on the first status-0 1:N result; the feeding loop stops as soon
         * as getCount() reaches 0.
         */
        final CountDownLatch matched = new CountDownLatch(1);
        /**
         * Set from the engine's callback and read by the feeding thread after the latch, hence
         * volatile; stays null when no successful match arrives.
         */
        volatile MatchContext result;

        /**
         * Takes the best score across the groups; with no results getMaxMatchResult gives an empty
         * MatchResult with score 0, so the check fails.
         */
        @Override public boolean onCheckMatchSuccess(int token, GroupMatchResult group) {
            return group.getMaxMatchResult().score >= THRESHOLD;
        }
        /**
         * Only status 0 is recorded; any other status leaves result null and the latch closed, so
         * frames keep coming.
         */
        @Override public void onDidOneNMatch(MatchContext context, int status) {
            if (status == 0) {
                result = context;
                matched.countDown();
            }
        }
        /**
         * Searches only the normal person type, the same type given to the enrolled person below.
         */
        @Override public int[] getOneNMatchOrder() { return new int[]{PersonManager.NORMAL_PERSON_TYPE}; }
        @Override public void onMatchModeChanged(MatchMode oldMode, MatchMode newMode) { }
        /**
         * Card, fingerprint and admin checks all return false and the other hooks do nothing,
         * keeping this callback to face-only 1:N matching.
         */
        @Override public boolean onWillDoMatchWithCard(Passable card) { return false; }
        @Override public void onTryDetectFaceSucceeded(MatchContext context) { }
        @Override public void onDetectCardSucceeded(MatchContext context, boolean ready) { }
        @Override public void onTryMatchTimeout(MatchContext context, MatchStep step) { }
        @Override public void onTryDetectFaceTimeout() { }
        @Override public boolean onCheckMatchSuccess(CardStatus card, int token, float score) { return false; }
        @Override public boolean onCheckMatchSuccess(int token, float score, String uuid, String group) { return false; }
        @Override public boolean onCheckAdminMatchSuccess(float score, String uuid) { return false; }
        @Override public boolean onCheckFingerprintMatchSuccess(int score) { return false; }
        @Override public void onCheckCardFailed(CardStatus card, int error) { }
        @Override public void onWillVerifyFingerprint(MatchContext context) { }
        @Override public void onTryVerifyFingerprintTimeout(MatchContext context) { }
        @Override public void onVerifyFingerprintCountExceeded(MatchContext context) { }
        @Override public void onDidVerifyFingerprint(MatchContext context, int status, int tries) { }
        @Override public void onNeedCard() { }
        @Override public void onNeedFingerprint(int tries) { }
        @Override public boolean isFingerprintEnabled() { return false; }
        @Override public VerificationMode getVerificationMode() { return VerificationMode.FACE_OR_FINGERPRINT; }
        @Override public void onDidOneOneMatch(MatchContext context, int status) { }
    }

    @Test
    public void recogniseAnEnrolledFace() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host's part: the face recognizer service and the device layer (stand-ins here).
        FrServiceBinding.bind(app);
        // Device layer built with the ID card as its input.
        DeviceLayer devices = new DeviceLayer(Device.Input.IDCARD);

        // Both connection callbacks are empty, so nothing here reacts to the service connecting or
        // dropping.
        FaceRecognizerManager recognizer = FaceRecognizerManager.getInstance(app, new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder service) { }
            @Override public void onServiceDisconnected(ComponentName name) { }
        }, null);
        recognizer.connect();
        shadowOf(Looper.getMainLooper()).idle();   // onServiceConnected arrives on the main looper

        // Enrol a person from a photo: the image goes to the service as a BGR buffer.
        Bitmap photo = FaceImages.faceA(160, 200);
        // Sub-managers are looked up by name and cast to their concrete type.
        FaceResourceManager resource = (FaceResourceManager) recognizer.getFaceManager("resource");
        // Buffer sized from the photo, 160 wide and 200 high; the third argument repeats the width
        // and the last is passed as 0.
        FaceBufferRef image = resource.allocateImageBuffer(photo.getWidth(), photo.getHeight(), photo.getWidth(), 0);
        // Fills the buffer's shared memory with the photo before addPerson refers to it by handle.
        FaceImages.write(photo, resource.getSharedMemory(image));
        Person person = new Person();
        // A random UUID keeps the person distinct from run to run; the 1:N result reports this
        // uuid back through getUuid.
        person.setUuid(UUID.randomUUID().toString());
        person.setName("Alice");
        person.setPersonType(PersonManager.NORMAL_PERSON_TYPE);
        ((PersonManager) recognizer.getFaceManager("person")).addPerson(person, image);
        // Released only after addPerson has returned, since the person is added from this buffer.
        resource.releaseImageBuffer(image);
        System.out.println("Enrolled " + person.getName() + ": " + person.getUuid());

        OneNCallback callback = new OneNCallback();
        // Engine built around the connected recognizer, the device layer and the callback; the two
        // remaining arguments are null.
        FaceEngine engine = FaceEngine.getInstance(new FaceEngineContext(app, recognizer, devices, callback, null, null));
        engine.start();

        // The camera's light and NIR frames (NV21, 200x160) of the same face.
        byte[] frame = FaceImages.nv21ForCamera(FaceImages.faceA(160, 200));
        // Frames enter the engine through this callback; the same NV21 array serves as both the
        // light and the NIR frame.
        IPictureCallback camera = engine.getCameraCallback();
        // At most 100 rounds of up to 50 ms each, about five seconds in all, ending early once the
        // latch is released.
        for (int i = 0; i < 100 && callback.matched.getCount() > 0; i++) {
            camera.onLightDataAvailable(frame, 200, 160);
            camera.onNirDataAvailable(frame, 200, 160);
            // Waits up to 50 ms for a match before feeding the next pair; a match during the wait
            // ends the loop at the next check.
            callback.matched.await(50, TimeUnit.MILLISECONDS);
        }
        // Null means no status-0 1:N result arrived within the 100 rounds.
        if (callback.result == null) {
            throw new AssertionError("no 1:N match");
        }
        System.out.println("1:N match: uuid " + callback.result.getUuid() + ", score " + callback.result.getScore());
        // Stops the engine once the match has been reported.
        engine.quit();
    }
}
