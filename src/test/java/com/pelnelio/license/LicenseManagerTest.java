/*
 * Exercises the LicenseManager singleton against an in-process LicenseService registered with
 * Robolectric's service manager under "license". Until that service exists, every call throws
 * RemoteException and the manager schedules a reconnect on its static handler. `register` adds the
 * service and lets the reconnect run. Because the singleton keeps its connection across tests, the
 * ascending name order makes the first test meet it unconnected, and `connected` registers only
 * when a probe call still fails.
 */
package com.pelnelio.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.RemoteException;

import com.pelnelio.server.license.LicenseService;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Names run in order: the first test meets the manager before the licence service exists. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LicenseManagerTest {

    /**
     * Probes with getPresentLicense; a RemoteException means the service is not yet bound, so it
     * is registered first.
     */
    private static LicenseManager connected() throws Exception {
        LicenseManager manager = LicenseManager.getInstance();
        try {
            manager.getPresentLicense();
        } catch (RemoteException e) {
            register(manager);
        }
        return manager;
    }

    /** Registers the licence service, then runs the manager's reconnect, scheduled a second ahead. */
    private static void register(LicenseManager manager) {
        ShadowServiceManager.addBinderService("license", ILicenseManager.class, new LicenseService());
        // The handler is a private static field, so it is fetched by reflection.
        Handler handler = ReflectionHelpers.getStaticField(LicenseManager.class, "mHandler");
        // idleFor moves the looper's clock forward, so the reconnect posted with a delay runs now
        // without real waiting.
        shadowOf(handler.getLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void licenseUpdatedPollsAndRefuses() throws Exception {
        LicenseManager manager = connected();
        // An import status of -1 means no import has been attempted for that path; after the
        // refused update it reads 0.
        assertEquals(-1, manager.getImportStatus("/data/new.lic"));
        assertFalse(manager.licenseUpdated("/data/new.lic"));
        assertEquals(0, manager.getImportStatus("/data/new.lic"));
    }

    @Test
    public void tryImportRefuses() throws Exception {
        LicenseManager manager = connected();
        // A refused import also leaves the path's status at 0.
        assertFalse(manager.tryImport("/data/other.lic"));
        assertEquals(0, manager.getImportStatus("/data/other.lic"));
    }

    @Test
    public void noPurchasedAppsNoLicenceNotReady() throws Exception {
        LicenseManager manager = connected();
        assertTrue(manager.getPurchasedApps().isEmpty());
        assertNull(manager.getPresentLicense());
        // With no licence present, the service reports not ready even though it is bound.
        assertFalse(manager.serviceReady());
    }

    @Test
    public void beforeTheServiceIsRegisteredCallsThrowThenTheRetryConnects() throws Exception {
        LicenseManager manager = LicenseManager.getInstance();
        assertThrows(RemoteException.class, () -> manager.licenseUpdated("/data/a.lic"));
        assertThrows(RemoteException.class, () -> manager.getImportStatus("/data/a.lic"));
        assertThrows(RemoteException.class, () -> manager.tryImport("/data/a.lic"));
        assertThrows(RemoteException.class, manager::getPurchasedApps);
        assertThrows(RemoteException.class, manager::getPresentLicense);
        assertFalse(manager.serviceReady());

        register(manager);
        // Once reconnected, calls return normally; -1 again means no attempt yet for this path.
        assertEquals(-1, manager.getImportStatus("/data/a.lic"));
    }
}
