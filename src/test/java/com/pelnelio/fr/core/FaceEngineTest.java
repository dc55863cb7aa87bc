/*
 * Drives one running FaceEngine end to end through its camera callback and checks which match and
 * face callbacks it makes, and with what arguments. The shared Callbacks object records each call
 * as an event in sEvents. The tests feed frames until an event appears, then take it with await,
 * which removes it so later checks see only what is left. setUp builds the engine once, after
 * enrolling persons and an administrator, and moves the clock before every test. Tests run in name
 * order, so a_ sees the calls made before start, and z_, which quits the engine, must come last.
 */
package com.pelnelio.fr.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.pelnelio.device.Device;
import com.pelnelio.fr.Administrator;
import com.pelnelio.fr.DetectResult;
import com.pelnelio.fr.FaceBufferRef;
import com.pelnelio.fr.FaceImages;
import com.pelnelio.fr.FaceQuality;
import com.pelnelio.fr.FaceRecognizerManager;
import com.pelnelio.fr.FaceResourceManager;
import com.pelnelio.fr.GroupMatchResult;
import com.pelnelio.fr.Person;
import com.pelnelio.fr.PersonManager;
import com.pelnelio.fr.callback.FaceCallback;
import com.pelnelio.fr.callback.MatchCallback;
import com.pelnelio.fr.core.MatchProcessor.CardStatus;
import com.pelnelio.fr.core.MatchProcessor.MatchMode;
import com.pelnelio.fr.pass.Passable;
import com.pelnelio.server.device.DeviceLayer;
import com.pelnelio.server.fr.FrServiceBinding;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * One engine for the class (FaceEngine is a singleton), started with the stand-ins bound as the
 * host binds them. Between tests Robolectric clears the looper queues and rewinds the clock, so
 * each test waits for its own messages and first moves the clock past every earlier match.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FaceEngineTest {
    /**
     * Scores from this value up pass every match check below; face A must reach it against its
     * enrolled persons, and face B must stay under it.
     */
    static final float THRESHOLD = 90;
    /**
     * Upper bound, in wall-clock milliseconds, for every wait on events, conditions and threads.
     */
    static final long WAIT_MS = 5000;

    private static FaceEngine sEngine;
    /**
     * Counts the IllegalStateExceptions from calling engine methods before start; a_ expects all
     * four calls to have thrown.
     */
    private static int sThrownBeforeStart;
    /**
     * Clock reading taken in tearDown, so the next setUp can move the rewound clock back past it.
     */
    private static long sClock;
    private static byte[] sFaceA, sFaceB, sBlank;
    /**
     * Each event holds the call's name at index 0, followed by its arguments; the list is shared
     * with the engine's threads, so every access locks on it.
     */
    private static final List<Object[]> sEvents = new ArrayList<>();
    /**
     * One instance serves the engine as both match and face callback for the whole class, so the
     * tests steer it through its volatile fields.
     */
    private static final Callbacks sCallbacks = new Callbacks();

    /**
     * Appends under the lock and wakes any await blocked on the list.
     */
    static void add(Object... event) {
        synchronized (sEvents) {
            sEvents.add(event);
            sEvents.notifyAll();
        }
    }

    /**
     * Returns the events with that name in recording order; await calls it while already holding
     * the lock, which the monitor allows because it is reentrant.
     */
    static List<Object[]> all(String name) {
        List<Object[]> out = new ArrayList<>();
        synchronized (sEvents) {
            for (Object[] e : sEvents) {
                if (e[0].equals(name)) {
                    out.add(e);
                }
            }
        }
        return out;
    }

    /** Takes the first recorded call of that name, waiting for it. */
    static Object[] await(String name) throws InterruptedException {
        // Fails with "no" plus the name once WAIT_MS has passed without such an event; wait(50)
        // releases the lock so engine threads can still add events.
        synchronized (sEvents) {
            long end = System.currentTimeMillis() + WAIT_MS;
            while (all(name).isEmpty()) {
                assertTrue("no " + name, System.currentTimeMillis() < end);
                sEvents.wait(50);
            }
            Object[] e = all(name).get(0);
            // Removing the event lets a second await of the same name, as in e_, get the next one.
            sEvents.remove(e);
            return e;
        }
    }

    /**
     * Polls every 10 ms for up to WAIT_MS and fails if the condition still does not hold.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The app's match and face callbacks: record the calls, pass scores from THRESHOLD on. */
    static final class Callbacks implements MatchCallback, FaceCallback {
        /**
         * Group types searched by the 1:N match; engine threads read it and the tests replace it,
         * hence volatile. setUp restores normal, then visitor.
         */
        volatile int[] order = {PersonManager.NORMAL_PERSON_TYPE, PersonManager.VISITOR_PERSON_TYPE};
        /**
         * Name of the face step to fail, or null to pass every step.
         */
        volatile String reject;

        /**
         * Records the step as its name, or as "no-" plus its name, with the frame's token, and
         * fails it only when it is the rejected step.
         */
        private boolean step(String name, FaceContext c) {
            boolean pass = !name.equals(reject);
            add(pass ? name : "no-" + name, c.getToken());
            return pass;
        }

        @Override public void onMatchModeChanged(MatchMode o, MatchMode n) { add("modeChanged", o, n); }
        @Override public boolean onWillDoMatchWithCard(Passable card) { return true; }
        @Override public void onTryDetectFaceSucceeded(MatchContext c) { }
        @Override public void onDetectCardSucceeded(MatchContext c, boolean ready) { }
        @Override public void onTryMatchTimeout(MatchContext c, MatchProcessor.MatchStep s) { add("matchTimeout", c); }
        @Override public void onTryDetectFaceTimeout() { add("detectTimeout"); }
        @Override public boolean onCheckMatchSuccess(CardStatus s, int token, float score) { return score >= THRESHOLD; }
        @Override public boolean onCheckMatchSuccess(int token, float score, String uuid, String g) { return false; }
        /**
         * Records the best result's uuid for each group checked; e_ shows that an empty group is
         * recorded with a null uuid.
         */
        @Override public boolean onCheckMatchSuccess(int token, GroupMatchResult r) {
            add("group", r.getMaxMatchResult().uuid);
            return r.getMaxMatchResult().score >= THRESHOLD;
        }
        @Override public boolean onCheckAdminMatchSuccess(float score, String uuid) {
            add("admin", uuid);
            return score >= THRESHOLD;
        }
        @Override public boolean onCheckFingerprintMatchSuccess(int score) { return false; }
        @Override public void onCheckCardFailed(CardStatus s, int error) { }
        @Override public void onWillVerifyFingerprint(MatchContext c) { }
        @Override public void onTryVerifyFingerprintTimeout(MatchContext c) { }
        @Override public void onVerifyFingerprintCountExceeded(MatchContext c) { }
        @Override public void onDidVerifyFingerprint(MatchContext c, int status, int tries) { }
        @Override public void onNeedCard() { }
        @Override public void onNeedFingerprint(int tries) { }
        @Override public boolean isFingerprintEnabled() { return false; }
        @Override public MatchProcessor.VerificationMode getVerificationMode() { return null; }
        /**
         * Records the context, the status (0 for a pass and 1 for a fail in these tests), and
         * whether the match was against an administrator.
         */
        @Override public void onDidOneNMatch(MatchContext c, int status) {
            add("oneN", c, status, c.getFaceMatchCycleInfo().isAdminMatch);
        }
        @Override public void onDidOneOneMatch(MatchContext c, int status) { }
        @Override public int[] getOneNMatchOrder() { return order; }
        @Override public boolean onAdjustDevice(FaceContext c, DetectResult r, int type) { return true; }
        @Override public boolean onCheckDetectResult(FaceContext c, DetectResult r, int type) { return step("detect", c); }
        @Override public boolean needCheckNirAlive() { return false; }
        @Override public boolean needCheckLightAlive() { return false; }
        @Override public boolean onCheckQuality(FaceContext c, FaceQuality q) { return step("quality", c); }
        @Override public boolean onCheckAlive(FaceContext c, float score, int type) { return true; }
        @Override public boolean onWillExtract(FaceContext c) { return step("willExtract", c); }
        @Override public void onDidExtract(FaceContext c, boolean ok) { add("didExtract", c.getToken()); }
    }

    /**
     * Robolectric rewinds the clock between tests, so the advance takes it past the last test's
     * end plus a second: if the last test ended at 5000 ms and the clock now reads 100, it moves
     * by 5900 to 6000. Everything after the early return runs only for the first test.
     */
    @Before
    public void setUp() throws Exception {
        // The engine ignores frames from up to its last match.
        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, sClock - SystemClock.elapsedRealtime()) + 1000));
        // Each test starts from the default group order, with no step rejected.
        sCallbacks.order = new int[]{PersonManager.NORMAL_PERSON_TYPE, PersonManager.VISITOR_PERSON_TYPE};
        sCallbacks.reject = null;
        if (sEngine != null) {
            return;
        }
        Application app = RuntimeEnvironment.getApplication();
        // Binds the service and connects; idling the main looper runs the pending main-thread
        // messages before the managers are fetched.
        FrServiceBinding.bind(app);
        FaceRecognizerManager fr = FaceRecognizerManager.getInstance(app, new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder service) { }
            @Override public void onServiceDisconnected(ComponentName name) { }
        }, null);
        fr.connect();
        shadowOf(Looper.getMainLooper()).idle();
        PersonManager persons = (PersonManager) fr.getFaceManager("person");
        FaceResourceManager resource = (FaceResourceManager) fr.getFaceManager("resource");
        // Alice is enrolled twice with face A, as a normal person and as a visitor, so the group
        // order decides which one matches.
        enrol(persons, resource, "alice", PersonManager.NORMAL_PERSON_TYPE, FaceImages.faceA(160, 200));
        enrol(persons, resource, "alice-visitor", PersonManager.VISITOR_PERSON_TYPE, FaceImages.faceA(160, 200));
        enrol(persons, resource, "bob", PersonManager.TEMP_VISITOR_PERSON_TYPE, FaceImages.faceB(160, 200));
        // Bob's light feature is copied to an administrator before bob is deleted, so face B
        // matches only that administrator, and only in admin mode.
        Administrator admin = new Administrator();
        admin.setUuid("admin-bob");
        admin.setLightFeature(persons.getPersonByUuid("bob").getLightFeature());
        assertTrue(persons.addAdministrator(admin));
        persons.deletePersonByUuid("bob");
        sFaceA = FaceImages.nv21ForCamera(FaceImages.faceA(160, 200));
        sFaceB = FaceImages.nv21ForCamera(FaceImages.faceB(160, 200));
        sBlank = FaceImages.nv21ForCamera(FaceImages.blank(160, 200));

        sEngine = FaceEngine.getInstance(new FaceEngineContext(app, fr, new DeviceLayer(Device.Input.IDCARD),
                sCallbacks, sCallbacks, null));
        // Each of these four calls must throw IllegalStateException before start; a_ checks the
        // count.
        Runnable[] calls = {() -> sEngine.getCameraCallback(), () -> sEngine.getMatchMode(),
            () -> sEngine.setMatchForAdmin(true), () -> sEngine.switchMatchMode(MatchMode.MIXED)};
        for (Runnable call : calls) {
            try {
                call.run();
            } catch (IllegalStateException e) {
                sThrownBeforeStart++;
            }
        }
        // a_ waits for the match mode to become ONE_N rather than reading it at once after this
        // call.
        sEngine.start();
    }

    @After
    public void tearDown() throws Exception {
        // Frames still in the pipeline finish before Robolectric clears the match thread's queue.
        Thread.sleep(150);
        // Read after the sleep, so it is no earlier than any match this test caused.
        sClock = SystemClock.elapsedRealtime();
        synchronized (sEvents) {
            // Clearing drops events the test did not take, so none reach the next test.
            sEvents.clear();
        }
    }

    /**
     * Allocates a shared image buffer of the bitmap's size, writes the face into it and adds the
     * person from it; addPerson must return 0, and the buffer is released only after that call.
     */
    private static void enrol(PersonManager persons, FaceResourceManager resource, String uuid, int type,
            Bitmap face) throws Exception {
        Person p = new Person();
        p.setUuid(uuid);
        p.setPersonType(type);
        p.setGroupId("group-" + type);
        FaceBufferRef buffer = resource.allocateImageBuffer(face.getWidth(), face.getHeight(), face.getWidth(), 0);
        FaceImages.write(face, resource.getSharedMemory(buffer));
        assertEquals(0, persons.addPerson(p, buffer));
        resource.releaseImageBuffer(buffer);
    }

    /** Feeds light + NIR frames every 40 ms until a call of that name is recorded, and takes it. */
    private static Object[] feedUntil(byte[] nv21, String name) throws Exception {
        // Fetched once; the loop checks for the event before each pair of frames and stops at
        // WAIT_MS, after which await fails if nothing came.
        IPictureCallback camera = sEngine.getCameraCallback();
        long end = System.currentTimeMillis() + WAIT_MS;
        while (all(name).isEmpty() && System.currentTimeMillis() < end) {
            camera.onLightDataAvailable(nv21, 200, 160);
            camera.onNirDataAvailable(nv21, 200, 160);
            Thread.sleep(40);
        }
        return await(name);
    }

    /**
     * For oneN and matchTimeout events, index 1 holds the MatchContext.
     */
    private static MatchContext context(Object[] event) {
        return (MatchContext) event[1];
    }

    @Test
    public void a_callsBeforeStartThrow() throws Exception {
        assertEquals(4, sThrownBeforeStart);
        // Polled rather than read once, since the mode is only expected to reach ONE_N some time
        // after start.
        waitFor(() -> sEngine.getMatchMode() == MatchMode.ONE_N);
        assertEquals(java.util.Collections.singleton(Device.Input.IDCARD), sEngine.getCardList());
    }

    @Test
    public void b_enrolledFaceMatchesOneN() throws Exception {
        // Face A should match alice with status 0, because the normal group comes first in the
        // default order.
        Object[] match = feedUntil(sFaceA, "oneN");
        assertEquals(0, match[2]);
        assertEquals("alice", context(match).getUuid());
        assertTrue("score " + context(match).getScore(), context(match).getScore() >= THRESHOLD);
        assertEquals("alice", await("group")[1]);
    }

    @Test
    public void c_otherFaceFailsThenTimesOut() throws Exception {
        // Face B is enrolled only as an administrator, and admin mode is off here, so the 1:N
        // match fails with status 1.
        Object[] match = feedUntil(sFaceB, "oneN");
        assertEquals(1, match[2]);
        assertTrue(context(match).getScore() < THRESHOLD);
        // Advancing 2400 ms must not yet end the match but a further 100 ms must, which places the
        // match timeout between 2400 and 2500 ms of clock time after the failed match was seen.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2400));
        Thread.sleep(200);
        assertTrue(all("matchTimeout").isEmpty());
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        assertTrue(context(await("matchTimeout")).getScore() < THRESHOLD);
        // Any further matches made before the timeout also failed.
        for (Object[] e : all("oneN")) {
            assertEquals(1, e[2]);
        }
    }

    @Test
    public void d_noFaceTimesOutDetecting() throws Exception {
        // A blank frame still reaches the willExtract step but yields no face, so the test waits
        // on that step rather than on a match.
        feedUntil(sBlank, "willExtract");
        Thread.sleep(200);
        assertTrue(all("detectTimeout").isEmpty());
        // Moving the clock by the engine's detect timeout brings the timeout callback, with no
        // match and no extraction reported.
        ShadowSystemClock.advanceBy(Duration.ofMillis(MatchProcessor.FACE_TRY_DETECT_TIMEOUT));
        await("detectTimeout");
        assertTrue(all("oneN").isEmpty());
        assertTrue(all("didExtract").isEmpty());
    }

    @Test
    public void e_groupsAreSearchedInTheCallbacksOrder() throws Exception {
        // With visitors first, alice-visitor matches and the group search stops there, so exactly
        // one group check is recorded.
        sCallbacks.order = new int[]{PersonManager.VISITOR_PERSON_TYPE, PersonManager.NORMAL_PERSON_TYPE};
        Object[] match = feedUntil(sFaceA, "oneN");
        assertEquals("alice-visitor", context(match).getUuid());
        assertEquals("alice-visitor", await("group")[1]);
        assertTrue(all("group").isEmpty());

        // Moves a second on, clear of the first match, since the engine ignores frames up to its
        // last match.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        // The blocked group holds nobody, so its check records a null uuid and fails, and the
        // search goes on to the normal group.
        sCallbacks.order = new int[]{PersonManager.BLOCKED_PERSON_TYPE, PersonManager.NORMAL_PERSON_TYPE, PersonManager.VISITOR_PERSON_TYPE};
        match = feedUntil(sFaceA, "oneN");
        assertEquals("alice", context(match).getUuid());
        assertNull(await("group")[1]);
        assertEquals("alice", await("group")[1]);
    }

    @Test
    public void f_adminFaceMatchesOnlyInAdminMode() throws Exception {
        // In admin mode face B matches admin-bob, the context flags an admin match, and no group
        // check is made.
        sEngine.setMatchForAdmin(true);
        Object[] match = feedUntil(sFaceB, "oneN");
        assertEquals(0, match[2]);
        assertEquals("admin-bob", context(match).getUuid());
        assertEquals(true, match[3]);
        assertEquals("admin-bob", await("admin")[1]);
        assertTrue(all("group").isEmpty());

        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        // With admin mode off, the same face fails and no admin check is made.
        sEngine.setMatchForAdmin(false);
        match = feedUntil(sFaceB, "oneN");
        assertEquals(1, match[2]);
        assertEquals(false, match[3]);
        assertTrue(all("admin").isEmpty());
    }

    @Test
    public void g_switchMatchModeTellsTheCallback() throws Exception {
        // Switching reports the old and new mode; switching to the mode already in force reports
        // nothing, so only two events arrive.
        sEngine.switchMatchMode(MatchMode.MIXED);
        assertArrayEquals(new Object[]{"modeChanged", MatchMode.ONE_N, MatchMode.MIXED}, await("modeChanged"));
        sEngine.switchMatchMode(MatchMode.MIXED);
        sEngine.switchMatchMode(MatchMode.ONE_N);
        assertArrayEquals(new Object[]{"modeChanged", MatchMode.MIXED, MatchMode.ONE_N}, await("modeChanged"));
        waitFor(() -> sEngine.getMatchMode() == MatchMode.ONE_N);
        assertTrue(all("modeChanged").isEmpty());
    }

    @Test
    public void h_rejectingFaceCallbackStopsTheFrame() throws Exception {
        Set<Object> rejected = new HashSet<>();
        // Each pass fails one face step and feeds face A until that failure is recorded,
        // collecting the tokens of the failed frames.
        String[] steps = {"willExtract", "detect", "quality"};
        for (String step : steps) {
            sCallbacks.reject = step;
            rejected.add(feedUntil(sFaceA, "no-" + step)[1]);
        }
        sCallbacks.reject = null;
        Object[] match = feedUntil(sFaceA, "oneN");
        assertEquals(0, match[2]);
        // Failures recorded after their feedUntil returned are added too, so every rejected token
        // is known.
        for (String step : steps) {
            for (Object[] e : all("no-" + step)) {
                rejected.add(e[1]);
            }
        }
        // No rejected frame may reach a match or an extraction; the last check shows that the one
        // successful match, taken by feedUntil, was the only one.
        assertFalse(rejected.contains(context(match).getToken()));
        for (Object[] e : all("didExtract")) {
            assertFalse(rejected.contains(e[1]));
        }
        assertTrue(all("oneN").isEmpty());
    }

    @Test
    public void z_quitEndsTheThreads() throws Exception {
        // The four worker threads the engine runs, found by name; all must exist before quit and
        // must have ended after it.
        List<String> names = List.of("FaceProcessor", "CardProcessor", "MatchProcessor", "FingerprintMatch");
        List<Thread> threads = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (names.contains(t.getName())) {
                threads.add(t);
            }
        }
        assertEquals(4, threads.size());
        sEngine.quit();
        for (Thread t : threads) {
            t.join(WAIT_MS);
            assertFalse(t.getName(), t.isAlive());
        }
        // After quit the engine has no camera callback to hand out.
        assertNull(sEngine.getCameraCallback());

        // A card processor made after the engine's has quit runs until it is quit itself.
        CardProcessor card = new CardProcessor(FaceRecognizerManager.getInstance(null, null, null),
                new DeviceLayer(Device.Input.IDCARD), null);
        // The processor runs on its own thread and must still be running after 200 ms, until its
        // own quit ends the loop and quited reports it.
        Thread thread = new Thread(card);
        thread.start();
        thread.join(200);
        assertTrue(thread.isAlive());
        card.quit();
        thread.join(WAIT_MS);
        assertTrue(card.quited());
    }
}
