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
import com.pelnelio.fr.core.MatchProcessor.MatchMode;
import com.pelnelio.fr.pass.Passable;
import com.pelnelio.server.device.DeviceLayer;
import com.pelnelio.server.fr.FrServiceBinding;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One engine for the whole class (FaceEngine is a singleton), started with the stand-ins bound as
 * the host binds them. Robolectric clears looper queues and rewinds the clock between tests, so
 * each test first moves the clock past every earlier match.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FaceEngineTest {
    static final float THRESHOLD = 90;
    static final long WAIT_MS = 5000;

    private static FaceEngine sEngine;
    private static int sThrownBeforeStart;
    private static long sClock;
    private static byte[] sFaceA, sFaceB, sBlank;
    private static final Events sEvents = new Events();
    private static final Callbacks sCallbacks = new Callbacks();

    /** Calls in arrival order, each with its arguments; await takes the first unseen one of a name. */
    static final class Events {
        private final List<Object[]> mList = new ArrayList<>();

        synchronized void add(Object... e) {
            mList.add(e);
            notifyAll();
        }

        synchronized Object[] await(String name) throws InterruptedException {
            long end = System.currentTimeMillis() + WAIT_MS;
            for (;;) {
                for (Object[] e : mList) {
                    if (e[0].equals(name)) {
                        mList.remove(e);
                        return e;
                    }
                }
                long left = end - System.currentTimeMillis();
                assertTrue("no " + name + " in " + names(), left > 0);
                wait(left);
            }
        }

        synchronized List<Object[]> all(String name) {
            List<Object[]> out = new ArrayList<>();
            for (Object[] e : mList) {
                if (e[0].equals(name)) {
                    out.add(e);
                }
            }
            return out;
        }

        synchronized List<Object> names() {
            List<Object> out = new ArrayList<>();
            for (Object[] e : mList) {
                out.add(e[0]);
            }
            return out;
        }

        synchronized void clear() {
            mList.clear();
        }
    }

    /** The app's match and face callbacks: record the calls, pass scores from THRESHOLD on. */
    static final class Callbacks implements MatchCallback, FaceCallback {
        volatile int[] order = {0, 1};
        volatile String reject;

        private boolean step(String name, FaceContext c) {
            boolean pass = !name.equals(reject);
            sEvents.add(pass ? name : "no-" + name, c.getToken());
            return pass;
        }

        @Override public void onMatchModeChanged(MatchMode o, MatchMode n) { sEvents.add("modeChanged", o, n); }
        @Override public boolean onWillDoMatchWithCard(Passable card) { return true; }
        @Override public void onTryDetectFaceSucceeded(MatchContext c) { }
        @Override public void onDetectCardSucceeded(MatchContext c, boolean ready) { }
        @Override public void onTryMatchTimeout(MatchContext c, MatchProcessor.MatchStep s) { sEvents.add("matchTimeout", c, s); }
        @Override public void onTryDetectFaceTimeout() { sEvents.add("detectTimeout"); }
        @Override public boolean onCheckMatchSuccess(MatchProcessor.CardStatus s, int token, float score) { return score >= THRESHOLD; }
        @Override public boolean onCheckMatchSuccess(int token, float score, String uuid, String group) { return score >= THRESHOLD; }
        @Override public boolean onCheckMatchSuccess(int token, GroupMatchResult r) {
            sEvents.add("group", r.getMaxMatchResult().uuid);
            return r.getMaxMatchResult().score >= THRESHOLD;
        }
        @Override public boolean onCheckAdminMatchSuccess(float score, String uuid) {
            sEvents.add("admin", uuid);
            return score >= THRESHOLD;
        }
        @Override public boolean onCheckFingerprintMatchSuccess(int score) { return false; }
        @Override public void onCheckCardFailed(MatchProcessor.CardStatus s, int error) { }
        @Override public void onWillVerifyFingerprint(MatchContext c) { }
        @Override public void onTryVerifyFingerprintTimeout(MatchContext c) { }
        @Override public void onVerifyFingerprintCountExceeded(MatchContext c) { }
        @Override public void onDidVerifyFingerprint(MatchContext c, int status, int tries) { }
        @Override public void onNeedCard() { }
        @Override public void onNeedFingerprint(int tries) { }
        @Override public boolean isFingerprintEnabled() { return false; }
        @Override public MatchProcessor.VerificationMode getVerificationMode() { return MatchProcessor.VerificationMode.FACE_AND_FINGERPRINT; }
        @Override public void onDidOneNMatch(MatchContext c, int status) { sEvents.add("oneN", c, status, c.getFaceMatchCycleInfo().isAdminMatch); }
        @Override public void onDidOneOneMatch(MatchContext c, int status) { }
        @Override public int[] getOneNMatchOrder() { return order; }
        @Override public boolean onAdjustDevice(FaceContext c, DetectResult r, int type) { return true; }
        @Override public boolean onCheckDetectResult(FaceContext c, DetectResult r, int type) { return step("detect", c); }
        @Override public boolean needCheckNirAlive() { return false; }
        @Override public boolean needCheckLightAlive() { return false; }
        @Override public boolean onCheckQuality(FaceContext c, FaceQuality q) { return step("quality", c); }
        @Override public boolean onCheckAlive(FaceContext c, float score, int type) { return true; }
        @Override public boolean onWillExtract(FaceContext c) { return step("willExtract", c); }
        @Override public void onDidExtract(FaceContext c, boolean ok) { sEvents.add("didExtract", c.getToken()); }
    }

    @Before
    public void setUp() throws Exception {
        // The engine remembers the time of its last match; frames up to it are stale.
        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, sClock - SystemClock.elapsedRealtime()) + 1000));
        sEvents.clear();
        sCallbacks.order = new int[]{0, 1};
        sCallbacks.reject = null;
        if (sEngine != null) {
            return;
        }
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        FrServiceBinding.bind(app);
        FaceRecognizerManager fr = FaceRecognizerManager.getInstance(app, new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder service) { }
            @Override public void onServiceDisconnected(ComponentName name) { }
        }, null);
        fr.connect();
        shadowOf(Looper.getMainLooper()).idle();
        PersonManager persons = (PersonManager) fr.getFaceManager("person");
        FaceResourceManager resource = (FaceResourceManager) fr.getFaceManager("resource");
        enrol(persons, resource, "alice", 0, FaceImages.faceA(160, 200));
        enrol(persons, resource, "alice-visitor", 1, FaceImages.faceA(160, 200));
        enrol(persons, resource, "bob", 2, FaceImages.faceB(160, 200));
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
        Runnable[] calls = {
            () -> sEngine.getCameraCallback(), () -> sEngine.getMatchMode(), () -> sEngine.setMatchForAdmin(true),
            () -> sEngine.switchMatchMode(MatchMode.MIXED), () -> sEngine.getCardList(), () -> sEngine.disableAllCards()};
        for (Runnable call : calls) {
            try {
                call.run();
            } catch (IllegalStateException e) {
                sThrownBeforeStart++;
            }
        }
        sEngine.start();
    }

    private static void enrol(PersonManager persons, FaceResourceManager resource, String uuid, int type,
            Bitmap face) throws Exception {
        Person p = new Person();
        p.setUuid(uuid);
        p.setName(uuid);
        p.setPersonType(type);
        p.setGroupId("group-" + type);
        FaceBufferRef buffer = resource.allocateImageBuffer(face.getWidth(), face.getHeight(), face.getWidth(), 0);
        FaceImages.write(face, resource.getSharedMemory(buffer));
        assertEquals(0, persons.addPerson(p, buffer));
        resource.releaseImageBuffer(buffer);
    }

    /** Feeds light + NIR frames every 40 ms until a call of that name arrives, and answers it. */
    private static Object[] feedUntil(byte[] nv21, String name) throws Exception {
        IPictureCallback camera = sEngine.getCameraCallback();
        long end = System.currentTimeMillis() + WAIT_MS;
        while (sEvents.all(name).isEmpty() && System.currentTimeMillis() < end) {
            camera.onLightDataAvailable(nv21, 200, 160);
            camera.onNirDataAvailable(nv21, 200, 160);
            Thread.sleep(40);
        }
        return sEvents.await(name);
    }

    /** Moves the clock past a timeout and keeps the time for the next test. */
    private static void advance(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        sClock = SystemClock.elapsedRealtime();
    }

    @Test
    public void a_callsBeforeStartThrow() throws Exception {
        assertEquals(6, sThrownBeforeStart);
        assertTrue(sEngine.isStarted());
        // start() switches to ONE_N through the match thread
        long end = System.currentTimeMillis() + WAIT_MS;
        while (sEngine.getMatchMode() != MatchMode.ONE_N && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(MatchMode.ONE_N, sEngine.getMatchMode());
        assertEquals(Collections.singleton(Device.Input.IDCARD), sEngine.getCardList());
    }

    @Test
    public void b_enrolledFaceMatchesOneN() throws Exception {
        Object[] match = feedUntil(sFaceA, "oneN");
        sClock = SystemClock.elapsedRealtime();
        MatchContext context = (MatchContext) match[1];
        assertEquals(0, match[2]);
        assertEquals("alice", context.getUuid());
        assertTrue("score " + context.getScore(), context.getScore() >= THRESHOLD);
        assertEquals(MatchMode.ONE_N, context.getMatchMode());
        assertEquals("alice", sEvents.await("group")[1]);
    }

    @Test
    public void c_otherFaceFailsThenTimesOut() throws Exception {
        Object[] match = feedUntil(sFaceB, "oneN");
        assertEquals(1, match[2]);
        assertTrue(((MatchContext) match[1]).getScore() < THRESHOLD);
        assertTrue(sEvents.all("matchTimeout").isEmpty());
        advance(2400);
        Thread.sleep(200);
        assertTrue(sEvents.all("matchTimeout").isEmpty());
        advance(100);
        Object[] timeout = sEvents.await("matchTimeout");
        assertTrue(((MatchContext) timeout[1]).getScore() < THRESHOLD);
        for (Object[] e : sEvents.all("oneN")) {
            assertEquals(1, e[2]);
        }
    }

    @Test
    public void d_noFaceTimesOutDetecting() throws Exception {
        feedUntil(sBlank, "willExtract");
        Thread.sleep(200);
        assertTrue(sEvents.all("detectTimeout").isEmpty());
        advance(2500);
        sEvents.await("detectTimeout");
        assertTrue(sEvents.all("oneN").isEmpty());
        assertTrue(sEvents.all("didExtract").isEmpty());
    }

    @Test
    public void e_groupsAreSearchedInTheCallbacksOrder() throws Exception {
        sCallbacks.order = new int[]{1, 0};
        Object[] match = feedUntil(sFaceA, "oneN");
        assertEquals(0, match[2]);
        assertEquals("alice-visitor", ((MatchContext) match[1]).getUuid());
        assertEquals("alice-visitor", sEvents.await("group")[1]);
        assertTrue(sEvents.all("group").isEmpty());

        advance(1000);
        sEvents.clear();
        sCallbacks.order = new int[]{3, 0, 1};
        match = feedUntil(sFaceA, "oneN");
        assertEquals("alice", ((MatchContext) match[1]).getUuid());
        assertNull(sEvents.await("group")[1]);
        assertEquals("alice", sEvents.await("group")[1]);
    }

    @Test
    public void f_adminFaceMatchesInAdminMode() throws Exception {
        sEngine.setMatchForAdmin(true);
        Object[] match = feedUntil(sFaceB, "oneN");
        sClock = SystemClock.elapsedRealtime();
        sEngine.setMatchForAdmin(false);
        assertEquals(0, match[2]);
        assertEquals("admin-bob", ((MatchContext) match[1]).getUuid());
        assertEquals("admin-bob", sEvents.await("admin")[1]);
        assertEquals(true, match[3]);
        assertTrue(sEvents.all("group").isEmpty());
    }

    @Test
    public void g_switchMatchModeTellsTheCallback() throws Exception {
        sEngine.switchMatchMode(MatchMode.MIXED);
        assertArrayEquals(new Object[]{"modeChanged", MatchMode.ONE_N, MatchMode.MIXED}, sEvents.await("modeChanged"));
        sEngine.switchMatchMode(MatchMode.MIXED);
        sEngine.switchMatchMode(MatchMode.ONE_N);
        assertArrayEquals(new Object[]{"modeChanged", MatchMode.MIXED, MatchMode.ONE_N}, sEvents.await("modeChanged"));
        long end = System.currentTimeMillis() + WAIT_MS;
        while (sEngine.getMatchMode() != MatchMode.ONE_N && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(MatchMode.ONE_N, sEngine.getMatchMode());
        assertTrue(sEvents.all("modeChanged").isEmpty());
    }

    @Test
    public void h_rejectingFaceCallbackStopsTheFrame() throws Exception {
        Set<Object> rejected = new HashSet<>();
        for (String step : new String[]{"willExtract", "detect", "quality"}) {
            sCallbacks.reject = step;
            rejected.add(feedUntil(sFaceA, "no-" + step)[1]);
        }
        sCallbacks.reject = null;
        Object[] match = feedUntil(sFaceA, "oneN");
        assertEquals(0, match[2]);
        for (String step : new String[]{"willExtract", "detect", "quality"}) {
            for (Object[] e : sEvents.all("no-" + step)) {
                rejected.add(e[1]);
            }
        }
        assertFalse(rejected.contains(((MatchContext) match[1]).getToken()));
        for (Object[] e : sEvents.all("didExtract")) {
            assertFalse(rejected.contains(e[1]));
        }
        assertTrue(sEvents.all("oneN").isEmpty());
    }

    @Test
    public void z_quitEndsTheThreads() throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) System.out.println("THREAD " + t.getName() + " " + t.getState());
        sEngine.quit();
        List<String> names = List.of("FaceProcessor", "CardProcessor", "MatchProcessor", "FingerprintMatch");
        int found = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (names.contains(t.getName())) {
                found++;
                t.join(WAIT_MS);
                assertFalse(t.getName(), t.isAlive());
            }
        }
        assertEquals(4, found);
        assertNull(sEngine.getCameraCallback());
    }
}
