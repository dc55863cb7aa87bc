/*
 * Checks how the TTSManager singleton binds to TtsManagerService by its explicit component.
 * Robolectric's ShadowApplication answers that bind with the binder of a real service instance,
 * whose `texts` list records what `translate` sent. The connection callback arrives on the main
 * looper, so `translate` returns false until `idle()` runs it. tearDown calls `exit`, so each test
 * initialises the manager afresh.
 */
package com.pelnelio.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TTSManagerTest {
    private static final ComponentName TTS = new ComponentName("com.pelnelio.tts", "com.pelnelio.tts.TtsManagerService");
    private final TTSManager mTts = TTSManager.getInstance();
    private ShadowApplication mApp;
    private TtsManagerService mService;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        mApp = shadowOf(app);
        mService = Robolectric.setupService(TtsManagerService.class);
        // The binder is registered before initialize so that the manager's bind finds it.
        mApp.setComponentNameAndServiceForBindService(TTS, mService.onBind(null));
        mTts.initialize(app);
    }

    @After
    public void tearDown() {
        mTts.exit();
    }

    private static void idle() {
        // Runs the pending main-looper work, including delivery of onServiceConnected.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initializeStartsAndBindsTheServiceByItsComponent() {
        // initialize both starts the service and binds to it, each by the same component.
        assertEquals(TTS, mApp.getNextStartedService().getComponent());
        assertEquals(1, mApp.getBoundServiceConnections().size());
        idle();
        assertTrue(mTts.translate("Welcome"));
        assertEquals(Arrays.asList("Welcome"), mService.texts);
    }

    @Test
    public void translateIsFalseBeforeTheServiceConnectsAndForNoText() {
        assertFalse(mTts.translate("Welcome"));
        idle();
        // Empty text returns false even when connected, and nothing reaches the service.
        assertFalse(mTts.translate(""));
        assertTrue(mService.texts.isEmpty());
    }

    @Test
    public void exitUnbinds() {
        idle();
        ServiceConnection connection = mApp.getBoundServiceConnections().get(0);
        mTts.exit();
        // exit unbinds exactly the connection it bound, and translate fails afterwards.
        assertEquals(Arrays.asList(connection), mApp.getUnboundServiceConnections());
        assertFalse(mTts.translate("Welcome"));
    }

    @Test
    public void aDisconnectBindsAgain() {
        idle();
        // Simulates the service dropping: the manager loses the service and binds again, giving a
        // second bound connection that connects on the next idle.
        mApp.getBoundServiceConnections().get(0).onServiceDisconnected(TTS);
        assertFalse(mTts.translate("Welcome"));
        assertEquals(2, mApp.getBoundServiceConnections().size());
        idle();
        assertTrue(mTts.translate("Welcome"));
    }
}
