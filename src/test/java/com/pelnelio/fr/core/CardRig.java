/*
 * Builds one FaceEngine over a connected recognizer, a DeviceLayer with five card inputs and a
 * fingerprint input, a Recorder for match reports, and two Hooks objects, one for camera frames
 * and one for card photos. Tests feed reads through the layer and frames through the engine's
 * camera callback, then wait on the recorded events. Timing is driven by moving the Robolectric
 * clock and then posting to the MatchProcessor thread, so everything that thread had queued or
 * made due is finished when sync() returns. The engine is a singleton, so the rig is built once
 * and resumed before each test.
 */
package com.pelnelio.fr.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.pelnelio.device.Device.Input;
import com.pelnelio.device.input.devices.BBoxIDCard;
import com.pelnelio.device.input.devices.Photo;
import com.pelnelio.fr.ConnectedFr;
import com.pelnelio.fr.DetectResult;
import com.pelnelio.fr.FaceImages;
import com.pelnelio.fr.FaceQuality;
import com.pelnelio.fr.GroupMatchResult;
import com.pelnelio.fr.Person;
import com.pelnelio.fr.PersonManager;
import com.pelnelio.fr.callback.FaceCallback;
import com.pelnelio.fr.callback.MatchCallback;
import com.pelnelio.fr.core.MatchProcessor.CardStatus;
import com.pelnelio.fr.core.MatchProcessor.MatchMode;
import com.pelnelio.fr.core.MatchProcessor.MatchStep;
import com.pelnelio.fr.core.MatchProcessor.VerificationMode;
import com.pelnelio.fr.pass.Passable;
import com.pelnelio.server.device.DeviceLayer;
import com.pelnelio.utils.MemoryFile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: one FaceEngine started over the face recognizer and device-layer stand-ins, with a
 * recording MatchCallback and frame hooks. Persons: "a" (faceA; IC 0AFF01), "b" (faceB; QR-B,
 * WG-B), "c" (IC 0C, no face).
 */
final class CardRig {
    /**
     * This is the size of every face picture; frames are fed H wide and W high, and the clockwise
     * turn brings them back to W x H.
     */
    static final int W = 160, H = 200;
    static final Bitmap FACE_A = FaceImages.faceA(W, H), FACE_B = FaceImages.faceB(W, H);
    static final byte[] UID_A = {0x0A, (byte) 0xFF, 0x01};
    /**
     * The time a held card waits for a matching face before the timeout is reported.
     */
    static final long WINDOW = MatchProcessor.FACE_TRY_MATCH_TIMEOUT;

    final ConnectedFr fr = new ConnectedFr();
    final DeviceLayer layer = new DeviceLayer(Input.IDCARD, Input.M1_CARD, Input.QRCODE, Input.WIEGAND_INPUT,
            Input.PASSPORT, Input.FINGERPRINT);
    final Recorder rec = new Recorder();
    final Hooks camera = new Hooks(), card = new Hooks();
    final FaceEngine engine;
    /**
     * A handler on the engine's MatchProcessor thread, found by name after start(); sync() posts
     * to it.
     */
    private final Handler mMatchHandler;
    /**
     * The clock reading after the last advance, kept across tests so that a later test never
     * starts behind where the engine last saw time.
     */
    private long mClock;
    private static CardRig sShared;

    /** The test class's rig (FaceEngine is a singleton), resumed for the next test. */
    static CardRig shared() throws Exception {
        if (sShared == null) {
            sShared = new CardRig();
        }
        sShared.resume();
        return sShared;
    }

    CardRig() throws Exception {
        PersonManager persons = fr.get("person");
        persons.addPerson(person("a", "0AFF01", null), fr.image(FACE_A));
        persons.addPerson(person("b", null, "B"), fr.image(FACE_B));
        // c gets IC 0C but no picture, so a card read for c finds no face feature.
        persons.addPerson(person("c", "0C", null), null);
        // Card photos need no per-test permit, since up to 1000 extractions are let through, while
        // camera frames start with none.
        card.permits.release(1000);
        engine = FaceEngine.getInstance(new FaceEngineContext(RuntimeEnvironment.getApplication(), fr.manager,
                layer, rec, camera, card));
        engine.start();
        Handler handler = null;
        // The thread is found by its name; if several match, the last one seen wins.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof HandlerThread && "MatchProcessor".equals(t.getName())) {
                handler = new Handler(((HandlerThread) t).getLooper());
            }
        }
        mMatchHandler = handler;
    }

    private static Person person(String uuid, String ic, String code) {
        Person p = new Person();
        p.setUuid(uuid);
        p.setPersonType(PersonManager.NORMAL_PERSON_TYPE);
        p.setIcNumber(ic);
        // QR and Wiegand codes share one suffix, so "B" gives QR-B and WG-B.
        p.setQrCode(code == null ? null : "QR-" + code);
        p.setWgNumber(code == null ? null : "WG-" + code);
        return p;
    }

    /** Each test method gets a fresh clock: move it past where the last one left it. */
    private void resume() {
        long now = SystemClock.uptimeMillis();
        // If the clock now reads behind mClock, it is first moved up to mClock.
        if (mClock > now) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(mClock - now));
        }
        // Three windows pass so that any timeout left pending by the previous test fires now,
        // before the reports it makes are cleared below.
        advance(3 * WINDOW);
        rec.events.clear();
        rec.verification = VerificationMode.FACE_AND_FINGERPRINT;
        // Leftover permits or tokens would let a frame in this test be extracted, or awaited,
        // without frame() asking for it.
        camera.permits.drainPermits();
        camera.extracted.clear();
        card.will.clear();
        card.extracted.clear();
        // Every test starts in 1:1 mode with face and fingerprint verification, whatever the last
        // test switched to.
        mode(MatchMode.ONE_ONE);
    }

    /** Moves the clock, then waits until the match thread has handled everything now due. */
    void advance(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        // mClock records the new time for resume().
        mClock = SystemClock.uptimeMillis();
        sync();
    }

    void sync() {
        // The latch counts down only after every message posted to the match thread before it has
        // run.
        CountDownLatch done = new CountDownLatch(1);
        mMatchHandler.post(done::countDown);
        await(done);
    }

    void mode(MatchMode mode) {
        // The sync afterwards drains the match thread, so a switch handled there is in place
        // before the test goes on.
        engine.switchMatchMode(mode);
        sync();
    }

    static void await(CountDownLatch latch) {
        try {
            // The 10 s bound makes a lost report fail the test instead of hanging it, and an
            // interrupt becomes an AssertionError because callers declare no checked exception.
            assertTrue("timed out", latch.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the card thread has sent its photo's result and waits for the next photo. */
    void awaitCardThreadIdle() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // The card thread counts as idle when it is parked in WAITING inside
                // SingleBufferQueue.acquireBuffer, waiting for the next photo; this checks every
                // 10 ms for up to 10 s.
                if ("CardProcessor".equals(t.getName()) && t.getState() == Thread.State.WAITING
                        && Arrays.toString(t.getStackTrace()).contains("SingleBufferQueue.acquireBuffer")) {
                    return;
                }
            }
        }
        throw new AssertionError("card thread busy");
    }

    /** A read delivered by the device layer; returns its reader thread. */
    Thread read(Input type, Object data) {
        // Fails at once if the layer gives back no reader thread.
        return Objects.requireNonNull(layer.deliver(type, data));
    }

    static void join(Thread reader) throws InterruptedException {
        // A reader still alive after 10 s means the engine kept its card held.
        reader.join(10000);
        assertFalse("reader still blocked", reader.isAlive());
    }

    static Photo photo(Bitmap bitmap) throws Exception {
        // The photo is the bitmap's BGR pixels in a MemoryFile of exactly that length, along with
        // the bitmap's size.
        byte[] bgr = FaceImages.bgr(bitmap);
        MemoryFile file = new MemoryFile("photo", bgr.length);
        file.writeBytes(bgr, 0, 0, bgr.length);
        return new Photo(file, bitmap.getWidth(), bitmap.getHeight());
    }

    static BBoxIDCard idCard(Bitmap photo, byte[] fingerprint) throws Exception {
        // A null bitmap gives an ID card without a photo, which the engine reports as a card
        // error.
        return new BBoxIDCard(1, "ID-1", "holder", photo == null ? null : photo(photo), fingerprint);
    }

    /** A frame pair of the face fed until its feature is extracted (older pairs refused); its token. */
    int frame(Bitmap face) throws Exception {
        // advance(1) gives new frames a later timestamp than any already queued, and with since
        // set to now, Hooks refuses the older ones.
        advance(1);
        camera.since = SystemClock.elapsedRealtime();
        // A single permit means exactly one fresh frame gets extracted.
        camera.permits.release();
        awaitWillExtract(face);
        // onWillExtract answers before extraction finishes, so this waits for the extracted
        // frame's token itself.
        Integer token = camera.extracted.poll(10, TimeUnit.SECONDS);
        assertNotNull("no extraction", token);
        return token;
    }

    /** Feeds frame pairs until the face thread takes one (and asks onWillExtract). */
    void awaitWillExtract(Bitmap face) throws Exception {
        // Frames are fed H wide and W high, so the clockwise turn in the camera callback restores
        // the upright W x H face.
        byte[] nv21 = FaceImages.nv21ForCamera(face);
        IPictureCallback cb = engine.getCameraCallback();
        // Only asks made from this point on count.
        camera.will.clear();
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            // Each round feeds a light and a NIR frame as one camera pair, then gives the face
            // thread 50 ms to ask.
            cb.onLightDataAvailable(nv21, H, W);
            cb.onNirDataAvailable(nv21, H, W);
            if (camera.will.poll(50, TimeUnit.MILLISECONDS) != null) {
                return;
            }
        }
        throw new AssertionError("no frame taken");
    }

    /** A recorded callback: its context, status or error code, and other argument. */
    static final class Event {
        final MatchContext context;
        final int code;
        final Object arg;

        Event(MatchContext context, int code, Object arg) {
            this.context = context;
            this.code = code;
            this.arg = arg;
        }

        CardStatus status() {
            // cardFailed stores its CardStatus in arg with no context, while other reports reach
            // it through the context.
            return arg instanceof CardStatus ? (CardStatus) arg : context.getCardStatus();
        }
    }

    /** MatchCallback recording every report by name; the checks pass at 80 and above. */
    static final class Recorder implements MatchCallback {
        /**
         * There is one queue per report name, created on first use by either side, so awaiting a
         * report before it arrives works.
         */
        final Map<String, BlockingQueue<Event>> events = new ConcurrentHashMap<>();
        /**
         * volatile because the test thread sets it and engine threads read it.
         */
        volatile VerificationMode verification;

        BlockingQueue<Event> of(String name) {
            return events.computeIfAbsent(name, k -> new LinkedBlockingQueue<>());
        }

        private void put(String name, MatchContext context, int code, Object arg) {
            of(name).add(new Event(context, code, arg));
        }

        Event await(String name) throws InterruptedException {
            Event e = of(name).poll(10, TimeUnit.SECONDS);
            assertNotNull("no " + name, e);
            return e;
        }

        int count(String name) {
            return of(name).size();
        }

        public void onMatchModeChanged(MatchMode oldMode, MatchMode newMode) { }
        /**
         * Every card is accepted for matching, and the card itself is kept as the event's
         * argument.
         */
        public boolean onWillDoMatchWithCard(Passable card) { put("willMatchCard", null, 0, card); return true; }
        public void onTryDetectFaceSucceeded(MatchContext c) { }
        /**
         * ready is stored as code 1 or 0.
         */
        public void onDetectCardSucceeded(MatchContext c, boolean ready) { put("cardDetected", c, ready ? 1 : 0, null); }
        public void onTryMatchTimeout(MatchContext c, MatchStep step) { put("matchTimeout", c, 0, step); }
        public void onTryDetectFaceTimeout() { }
        public boolean onCheckMatchSuccess(CardStatus s, int token, float score) { return score >= 80; }
        public boolean onCheckMatchSuccess(int token, float score, String uuid, String group) { return score >= 80; }
        public boolean onCheckMatchSuccess(int token, GroupMatchResult r) { return r.getMaxMatchResult().score >= 80; }
        /**
         * Administrator matches are never accepted.
         */
        public boolean onCheckAdminMatchSuccess(float score, String uuid) { return false; }
        public boolean onCheckFingerprintMatchSuccess(int score) { return score >= 80; }
        public void onCheckCardFailed(CardStatus s, int error) { put("cardFailed", null, error, s); }
        public void onWillVerifyFingerprint(MatchContext c) { put("willVerifyFinger", c, 0, null); }
        public void onTryVerifyFingerprintTimeout(MatchContext c) { }
        public void onVerifyFingerprintCountExceeded(MatchContext c) { put("fingerExceeded", c, 0, null); }
        public void onDidVerifyFingerprint(MatchContext c, int status, int tries) { put("fingerVerified", c, status, tries); }
        public void onNeedCard() { }
        public boolean isFingerprintEnabled() { return true; }
        public VerificationMode getVerificationMode() { return verification; }
        public void onDidOneNMatch(MatchContext c, int status) { put("oneN", c, status, null); }
        public void onDidOneOneMatch(MatchContext c, int status) { put("oneOne", c, status, null); }
        /**
         * 1:N searches blocked persons first, then normal persons, then visitors.
         */
        public int[] getOneNMatchOrder() {
            return new int[] {PersonManager.BLOCKED_PERSON_TYPE, PersonManager.NORMAL_PERSON_TYPE, PersonManager.VISITOR_PERSON_TYPE};
        }

        /** The fingerprint thread keeps 2 s between reads: the clock moves instead of it sleeping. */
        public void onNeedFingerprint(int tries) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
            put("needFinger", null, tries, null);
        }
    }

    /** FaceCallback passing all checks; onWillExtract takes one frame per permit, none older than since. */
    static final class Hooks implements FaceCallback {
        /**
         * With no permits at first, frames are only extracted when a test releases one.
         */
        final Semaphore permits = new Semaphore(0);
        final BlockingQueue<Integer> will = new LinkedBlockingQueue<>(), extracted = new LinkedBlockingQueue<>();
        /**
         * When set, onWillExtract blocks until the gate opens, for at most 10 s.
         */
        volatile CountDownLatch gate;
        /**
         * The light-image timestamp below which frames are refused.
         */
        volatile long since;

        public boolean onAdjustDevice(FaceContext c, DetectResult r, int type) { return true; }
        public boolean onCheckDetectResult(FaceContext c, DetectResult r, int type) { return true; }
        public boolean needCheckNirAlive() { return false; }
        public boolean needCheckLightAlive() { return false; }
        public boolean onCheckQuality(FaceContext c, FaceQuality q) { return true; }
        public boolean onCheckAlive(FaceContext c, float score, int type) { return true; }

        public boolean onWillExtract(FaceContext c) {
            CountDownLatch g = gate;
            if (g != null) {
                CardRig.await(g);
            }
            // Stale frames are refused without being recorded in will.
            if (c.getLightImageTimeStamp() < since) {
                return false;
            }
            // The token is recorded before the permit check, so will also lists fresh frames that
            // are refused for lack of a permit.
            will.add(c.getToken());
            return permits.tryAcquire();
        }

        public void onDidExtract(FaceContext c, boolean ok) {
            // Only successful extractions are recorded.
            if (ok) {
                extracted.add(c.getToken());
            }
        }
    }
}
