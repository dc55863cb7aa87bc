/*
 * Drives DataExchangeManager against an in-process DataExchangeService that is registered with
 * Robolectric's ServiceManager under data_exchange. Listener tests push messages through
 * sService.deliver and collect them in a list. Request calls (testConnection, activateDevice,
 * receiverCmdConfirm) return true at once and answer later through mCallback, whose answers are
 * queued as text and taken with answer(). The last test kills the service and checks that each
 * call throws RemoteException. It then registers a new service and advances the manager's retry
 * looper until the manager reconnects and restores its listeners.
 */
package com.pelnelio.dataexchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.pelnelio.server.dataexchange.DataExchangeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DataExchangeManagerTest {
    private static final String NAME = "data_exchange";
    /**
     * Static, so all tests share one registered service; setUp registers it only once, and the
     * death test replaces it.
     */
    private static DataExchangeService sService;
    private DataExchangeManager mManager;
    /**
     * Filled from whatever thread runs the callback, hence a blocking queue; entries read like
     * "response 1 7 data" or "failure 2 10".
     */
    private final BlockingQueue<String> mAnswers = new LinkedBlockingQueue<>();
    private final Callback mCallback = new Callback() {
        @Override
        public void onFailure(int cmdId, int requestCode, String hashKey) {
            mAnswers.add("failure " + cmdId + " " + requestCode);
        }

        @Override
        public void onResponse(int cmdId, int requestCode, String data, String hashKey) {
            mAnswers.add("response " + cmdId + " " + requestCode + " " + data);
        }
    };

    @Before
    public void setUp() {
        if (sService == null) {
            sService = new DataExchangeService();
            ShadowServiceManager.addBinderService(NAME, IDataExchangeManager.class, sService);
        }
        mManager = DataExchangeManager.getInstance();
    }

    private static IListener listener(final List<String> messages) {
        return new IListener.Stub() {
            @Override
            public void onMessage(int cid, String data) {
                messages.add(cid + ":" + data);
            }
        };
    }

    private static Looper retryLooper() {
        // Reads DataExchangeManager's private static mHandler by reflection to get the looper its
        // reconnect work runs on, so that tests can idle it.
        return ReflectionHelpers.<Handler>getStaticField(DataExchangeManager.class, "mHandler").getLooper();
    }

    private String answer() throws InterruptedException {
        // Waits up to 10 seconds; on timeout it returns null, which fails the following equality
        // assertion instead of hanging.
        return mAnswers.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void registerListenerDeliversSubscribedCidsOnce() throws Exception {
        List<String> messages = new CopyOnWriteArrayList<>();
        IListener listener = listener(messages);
        mManager.registerListener(listener, new int[] {1, 2});
        // The same listener registered again with another cid keeps its first set: cid 3 is never
        // delivered below.
        mManager.registerListener(listener, new int[] {3});
        sService.deliver(1, "a");
        sService.deliver(2, "b");
        sService.deliver(3, "c");
        // The list is checked right after deliver returns, so the test relies on delivery having
        // finished by then.
        assertEquals(Arrays.asList("1:a", "2:b"), messages);
    }

    @Test
    public void unregisterCallbackStopsDelivery() throws Exception {
        List<String> messages = new CopyOnWriteArrayList<>();
        IListener listener = listener(messages);
        mManager.registerListener(listener, new int[] {4});
        mManager.unregisterCallback(listener);
        sService.deliver(4, "d");
        assertEquals(Collections.emptyList(), messages);
    }

    @Test
    public void testConnectionRespondsForAListeningPort() throws Exception {
        // Port 0 lets the OS pick a free port; a backlog of 1 on loopback is enough for the single
        // probe connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            String port = String.valueOf(server.getLocalPort());
            assertTrue(mManager.testConnection("127.0.0.1", port, mCallback, 7));
            assertEquals("response 1 7 127.0.0.1:" + port, answer());
        }
    }

    @Test
    public void testConnectionFailsForAClosedPort() throws Exception {
        int port;
        // The port is bound and closed at once, so its number is known and nothing listens on it
        // when the probe runs.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = server.getLocalPort();
        }
        assertTrue(mManager.testConnection("127.0.0.1", String.valueOf(port), mCallback, 8));
        assertEquals("failure 1 8", answer());
    }

    @Test
    public void activateDeviceAndConfirmAnswerThroughTheCallback() throws Exception {
        // Command id 2 is activateDevice and 3 is receiverCmdConfirm; non-empty input is echoed
        // back as the response data, while an empty map or empty string comes back as a failure.
        assertTrue(mManager.activateDevice(Collections.singletonMap("sn", "T1"), mCallback, 9));
        assertEquals("response 2 9 {sn=T1}", answer());
        assertTrue(mManager.activateDevice(Collections.<String, String>emptyMap(), mCallback, 10));
        assertEquals("failure 2 10", answer());
        assertTrue(mManager.receiverCmdConfirm("{\"cid\":5}", mCallback, 11));
        assertEquals("response 3 11 {\"cid\":5}", answer());
        assertTrue(mManager.receiverCmdConfirm("", mCallback, 12));
        assertEquals("failure 3 12", answer());
    }

    @Test
    public void nettyStateAndReadiness() throws Exception {
        assertFalse(mManager.isNettyConnected());
        // nettyConnected is a plain field of the service, and flipping it changes the manager's
        // very next answer.
        sService.nettyConnected = true;
        assertTrue(mManager.isNettyConnected());
        assertTrue(mManager.serviceReady());
    }

    @Test
    public void afterADeathCallsThrowUntilTheServiceComesBackWithTheListeners() throws Exception {
        List<String> messages = new CopyOnWriteArrayList<>();
        IListener listener = listener(messages);
        mManager.registerListener(listener, new int[] {6});

        // Availability is switched off before the death, so the manager's first reconnect attempt
        // finds no service.
        ShadowServiceManager.setServiceAvailability(NAME, false);
        sService.die();
        // Runs the death handling queued on the retry looper without advancing time, so delayed
        // retries stay pending.
        shadowOf(retryLooper()).idle();
        // While disconnected, every call throws RemoteException, but serviceReady reports false
        // instead of throwing.
        assertThrows(RemoteException.class, () -> mManager.registerListener(listener(messages), new int[] {6}));
        assertThrows(RemoteException.class, () -> mManager.unregisterCallback(listener));
        assertThrows(RemoteException.class, () -> mManager.testConnection("127.0.0.1", "1", mCallback, 1));
        assertThrows(RemoteException.class, () -> mManager.receiverCmdConfirm("{}", mCallback, 1));
        assertThrows(RemoteException.class, mManager::isNettyConnected);
        assertFalse(mManager.serviceReady());

        sService = new DataExchangeService();
        ShadowServiceManager.addBinderService(NAME, IDataExchangeManager.class, sService);
        ShadowServiceManager.setServiceAvailability(NAME, true);
        // Advancing one second lets the pending retry run, find the new binder and re-register the
        // cid 6 listener kept from before the death.
        shadowOf(retryLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(mManager.serviceReady());
        sService.deliver(6, "back");
        assertEquals(Collections.singletonList("6:back"), messages);
    }
}
