/*
 * Tests FaceRecognizerManager's connection lifecycle against a FaceRecognizerService that
 * FrServiceBinding makes bindable in the Robolectric application. mClient records each connect and
 * disconnect forwarded by the manager as text in mEvents, which the tests compare. The connect()
 * helper binds, connects and idles the main looper so the bind finishes. Covered are the per-name
 * manager cache, managers being dropped on disconnect and on service death, the version callback,
 * the misuse exceptions and the bounded bind retry.
 */
package com.pelnelio.fr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.pelnelio.fr.core.FaceRecognizerCallback;
import com.pelnelio.server.fr.FaceRecognizerService;
import com.pelnelio.server.fr.FrServiceBinding;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FaceRecognizerManagerTest {
    /**
     * Client events in order, as strings such as "connected <class name>" or "disconnected".
     */
    private final List<String> mEvents = new ArrayList<>();
    private final ServiceConnection mClient = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mEvents.add("connected " + name.getClassName());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mEvents.add("disconnected");
        }
    };
    private Application mApp;
    private FaceRecognizerManager mManager;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mManager = FaceRecognizerManager.createRecognizerManager(mApp, mClient);
    }

    private FaceRecognizerService connect() {
        // The service must be bound into the application before connect(), so that idling the
        // looper finds it.
        FaceRecognizerService service = FrServiceBinding.bind(mApp);
        mManager.connect();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void connectReachesTheClientAndHandsOutOneManagerPerName() throws Exception {
        FaceRecognizerService service = connect();
        assertEquals(List.of("connected com.pelnelio.server.fr.FaceRecognizerService"), mEvents);
        assertTrue(mManager.isConnected());
        assertFalse(mManager.isConnecting());
        // Connecting registers exactly one callback with the service; disconnect brings the count
        // back to 0.
        assertEquals(1, service.callbackCount());

        // Managers are created once per name and cached: repeated lookups return the same object,
        // and the constant and "resource" give the same manager.
        Object resource = mManager.getFaceManager(FaceRecognizerManager.FACE_RESOURCE_SERVICE);
        assertTrue(resource instanceof FaceResourceManager);
        assertSame(resource, mManager.getFaceManager("resource"));
        assertTrue(mManager.getFaceManager("robot") instanceof FaceRobotManager);
        assertSame(mManager.getFaceManager("robot"), mManager.getFaceManager("robot"));
        assertTrue(mManager.getFaceManager("person") instanceof PersonManager);
        assertSame(mManager.getFaceManager("person"), mManager.getFaceManager("person"));
        // An unknown name yields null rather than an exception.
        assertNull(mManager.getFaceManager("camera"));

        assertEquals("pelnelio-stand-in", mManager.getVendor());
        assertTrue(mManager.serviceReady());
    }

    @Test
    public void disconnectTearsTheManagersDownAndAllowsAnotherConnect() throws Exception {
        // As on a device, unbinding brings no onServiceDisconnected.
        shadowOf(mApp).setUnbindServiceCallsOnServiceDisconnected(false);
        // Since unbinding does not report back here, the "disconnected" event checked below must
        // come from disconnect() itself.
        FaceRecognizerService service = connect();
        Object robot = mManager.getFaceManager("robot");
        mManager.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("disconnected", mEvents.get(mEvents.size() - 1));
        assertFalse(mManager.isConnected());
        assertFalse(mManager.serviceReady());
        // Disconnecting removes the callback from the service.
        assertEquals(0, service.callbackCount());

        connect();
        assertTrue(mManager.isConnected());
        // A new connection builds new managers instead of reusing the ones handed out before.
        assertNotSame(robot, mManager.getFaceManager("robot"));
    }

    @Test
    public void aServiceDeathDropsTheManagersItGaveOut() throws Exception {
        FaceRecognizerService service = connect();
        Object robot = mManager.getFaceManager("robot");
        // Takes the manager's own ServiceConnection from the shadow, so a death and a rebind can
        // be simulated by calling it directly.
        ServiceConnection connection = shadowOf(mApp).getBoundServiceConnections().get(0);
        ComponentName name = new ComponentName("com.pelnelio.server.fr", "FaceRecognizerService");
        connection.onServiceDisconnected(name);
        assertFalse(mManager.isConnected());
        // Reconnecting with the same binder still yields a new robot manager, so old managers are
        // dropped at the death, not at the rebind.
        connection.onServiceConnected(name, service);
        assertNotSame(robot, mManager.getFaceManager("robot"));
    }

    @Test
    public void anInstanceBuiltFromAServiceDisconnectsWithoutUnbinding() {
        // As on a device, unbinding a connection that was never bound throws.
        shadowOf(mApp).setUnbindServiceShouldThrowIllegalArgument(true);
        // Builds a manager directly on a service object, with null as the last argument;
        // disconnect must not call unbindService, which would throw here.
        FaceRecognizerManager manager = new FaceRecognizerManager(mApp, connect(), null);
        manager.disconnect();
        assertFalse(manager.isConnected());
    }

    @Test
    public void theVersionReachesTheRegisteredCallback() throws Exception {
        FaceRecognizerService service = connect();
        List<String> versions = new ArrayList<>();
        // FaceRecognizerCallback takes the version string in its single method, so a method
        // reference that adds to the list fits.
        FaceRecognizerCallback callback = versions::add;
        mManager.registerOrUpdateFaceRecognizerCallback(callback);
        service.announceVersion("2.1");
        assertEquals(List.of("2.1"), versions);

        // After unregistering, version announcements are no longer passed on.
        mManager.unregisterFaceRecognitionCallback(callback);
        service.announceVersion("2.2");
        assertEquals(List.of("2.1"), versions);
    }

    @Test
    public void misuseThrows() throws Exception {
        try {
            // getFaceManager throws IllegalStateException before any connect, while serviceReady
            // returns false instead of throwing.
            mManager.getFaceManager("resource");
            fail("getFaceManager before connect");
        } catch (IllegalStateException expected) {
        }
        assertFalse(mManager.serviceReady());
        connect();
        try {
            mManager.connect();
            fail("second connect");
        } catch (IllegalStateException expected) {
        }
        mManager.registerOrUpdateFaceRecognizerCallback(version -> { });
        try {
            // A new lambda is a different object from the registered one, so unregistering it
            // throws IllegalArgumentException.
            mManager.unregisterFaceRecognitionCallback(version -> { });
            fail("unregistering another callback");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void aBindThatKeepsFailingEndsInOnServiceDisconnected() {
        // Every bind attempt fails, so the manager keeps retrying.
        shadowOf(mApp).declareActionUnbindable("com.pelnelio.server.fr");
        mManager.connect();
        assertTrue(mManager.isConnecting());
        // Retries are 500 ms apart: after 19 intervals (9.5 s) the manager is still connecting
        // with no event, and one more interval ends the attempt with onServiceDisconnected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500 * 19));
        assertTrue(mEvents.isEmpty());
        assertTrue(mManager.isConnecting());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(List.of("disconnected"), mEvents);
        assertFalse(mManager.isConnecting());
        assertFalse(mManager.isConnected());

        // A later connect gets the full retry budget again.
        mManager.connect();
        // The same 19+1 intervals apply again, showing that the retry count was reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500 * 19));
        assertTrue(mManager.isConnecting());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(List.of("disconnected", "disconnected"), mEvents);
    }
}
