/*
 * Robolectric tests of BackScreen and BackScreenManager against a test BackScreenService
 * registered as a binder service. Each test adds a display named SmallScreen-jpeg, and the
 * presentation is expected to appear on it. The service records every show flag it receives in its
 * shows list, which the tests compare against.
 */
package com.pelnelio.backscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.display.DisplayManager;

import com.pelnelio.server.backscreen.BackScreenService;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** Names run in order: the manager keeps the first service it finds, so the one without a service runs first. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BackScreenTest {
    /**
     * Static so the binder service is registered only once and shared by every test in the class.
     */
    private static BackScreenService sService;
    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // The qualifier string gives the added display its size; the name set next is what the
        // show test expects the presentation's display to carry.
        int id = ShadowDisplayManager.addDisplay("w320dp-h240dp");
        shadowOf(mContext.getSystemService(DisplayManager.class).getDisplay(id)).setName("SmallScreen-jpeg");
    }

    private static BackScreenService service() {
        if (sService == null) {
            sService = new BackScreenService();
            ShadowServiceManager.addBinderService(BackScreenManager.SERVICE_NAME, IBackScreenManager.class, sService);
        }
        // Clearing here gives each test an empty record even though the service object is shared.
        sService.shows.clear();
        return sService;
    }

    @Test
    public void answersMinusOneWithoutTheService() {
        // -1 is the expected answer while no service has been registered.
        assertEquals(-1, BackScreenManager.getIntance().showBackScreen(true));
    }

    @Test
    public void showShowsThePresentationOnTheSmallScreenAndTellsTheService() {
        BackScreenService service = service();
        BackScreen screen = new BackScreen(mContext);
        screen.show();
        assertTrue(screen.isShowing());
        assertEquals("SmallScreen-jpeg", screen.getDisplay().getName());
        assertEquals(Arrays.asList(true), service.shows);
        screen.dismiss();
    }

    @Test
    public void dismissTellsTheServiceFalse() {
        BackScreenService service = service();
        BackScreen screen = new BackScreen(mContext);
        screen.show();
        screen.dismiss();
        assertFalse(screen.isShowing());
        // Show followed by dismiss must reach the service as true, then false.
        assertEquals(Arrays.asList(true, false), service.shows);
    }

    @Test
    public void readyEventReachesTheCallback() {
        service();
        AtomicInteger ready = new AtomicInteger();
        // The callback counts ready events; showBackScreen(true) is expected to fire it exactly
        // once.
        BackScreenManager.getIntance().setBackScreenReadyCallback(ready::incrementAndGet);
        assertEquals(BackScreenManager.STATUS_OK, BackScreenManager.getIntance().showBackScreen(true));
        assertEquals(1, ready.get());
        // Clearing the callback keeps it from counting in later tests on the shared manager.
        BackScreenManager.getIntance().setBackScreenReadyCallback(null);
    }
}
