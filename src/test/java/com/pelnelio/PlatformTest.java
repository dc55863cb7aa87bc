/*
 * Robolectric tests of Platform: system property reads and typed parsing, binder service lookup,
 * upgrade detection, and the product type taken from the serial number. The serial is fixed before
 * each test so the value Platform captures is known.
 */
package com.pelnelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

    /** A host-side service, as the terminal's system server would register it. */
    public interface IHostService extends IInterface {
    }

    /**
     * A Binder that is also its own interface, so a local lookup on the registered binder can
     * return this very object.
     */
    private static final class HostService extends Binder implements IHostService {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    @Before
    public void setUp() {
        // Platform reads Build.SERIAL once, when it loads (each test class has its own JVM): the 4th
        // character '2' is a gate.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "PN02000123");
    }

    @Test
    public void propertiesAsStringIntAndBoolean() {
        // Unset keys give the empty string, the given default string, or the given int and boolean
        // defaults.
        assertEquals("", Platform.getSystemProperty("bbox.test.unset"));
        assertEquals("def", Platform.getSystemProperty("bbox.test.unset", "def"));
        assertEquals(7, Platform.getSystemPropertyInt("bbox.test.unset", 7));
        assertTrue(Platform.getSystemPropertyBoolean("bbox.test.unset", true));

        // Values written through setSystemProperty are read back by the same class and parsed to
        // int or boolean on request.
        Platform.setSystemProperty("bbox.test.value", "42");
        assertEquals("42", Platform.getSystemProperty("bbox.test.value", "def"));
        assertEquals(42, Platform.getSystemPropertyInt("bbox.test.value", 7));
        Platform.setSystemProperty("bbox.test.flag", "false");
        assertFalse(Platform.getSystemPropertyBoolean("bbox.test.flag", true));
    }

    @Test
    public void hostServicesAreAnswered() throws Exception {
        // Before registration the name is unknown and getService answers null.
        assertNull(Platform.getService("pelnelio_test"));
        HostService service = new HostService();
        ShadowServiceManager.addBinderService("pelnelio_test", IHostService.class, service);

        IBinder binder = Platform.getService("pelnelio_test");
        assertEquals(IHostService.class.getCanonicalName(), binder.getInterfaceDescriptor());
        // An identity comparison: the local interface must be the registered object itself, not a
        // proxy.
        assertTrue(binder.queryLocalInterface(IHostService.class.getCanonicalName()) == service);
        assertTrue(Platform.checkService("pelnelio_test") != null);
    }

    @Test
    public void isUpgradeAsksThePackageManager() {
        // A fresh Robolectric application is expected not to count as an upgrade.
        assertFalse(Platform.isUpgrade(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void productTypeFromTheSerialNumber() {
        // Confirms that the serial set in setUp is the one Platform captured.
        assertEquals("PN02000123", Platform.SN_PROP_VALUE);
        assertEquals(Platform.PRODUCT_TYPE.GATE, Platform.getCurrentProductType());
    }
}
