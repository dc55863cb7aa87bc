/*
 * Robolectric tests of BBoxUtils: digest strings, system property reads with and without a
 * default, the service-ready broadcast, and file copying. The temporary folder rule gives each
 * test a fresh directory that is removed afterwards.
 */
package com.pelnelio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemProperties;

import com.pelnelio.server.settingsmanager.SettingsService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BBoxUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void md5OfKnownString() throws Exception {
        // Checks the 32-character lowercase hex form against two fixed expected values, one of
        // them for empty input.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", BBoxUtils.getMd5("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", BBoxUtils.getMd5(""));
    }

    @Test
    public void systemProperties() {
        SystemProperties.set(BBoxUtils.DEVICE_NAME, "gate-1");
        assertEquals("gate-1", BBoxUtils.getSystemProperties(BBoxUtils.DEVICE_NAME));
        assertEquals("gate-1", BBoxUtils.getSystemProperties(BBoxUtils.DEVICE_NAME, "x"));
        // An unset key reads as the empty string with the one-argument form and as the given
        // default with the two-argument form.
        assertEquals("", BBoxUtils.getSystemProperties("bbox.test.unset"));
        assertEquals("x", BBoxUtils.getSystemProperties("bbox.test.unset", "x"));
    }

    @Test
    public void serviceReadyBroadcastsForSettingsManagerOnly() {
        Application app = RuntimeEnvironment.getApplication();
        BBoxUtils.serviceReady(app, new SettingsService());
        // An object that is not a SettingsService sends nothing, so exactly one broadcast is
        // expected after both calls.
        BBoxUtils.serviceReady(app, new Object());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals(BBoxUtils.ACTION_SERVICE_READY_1, sent.get(0).getAction());
    }

    @Test
    public void copyFileOrThrow() throws Exception {
        File src = tmp.newFile("src");
        Files.write(src.toPath(), new byte[]{1, 2, 3});
        File dst = new File(tmp.getRoot(), "dst");
        BBoxUtils.copyFileOrThrow(src, dst);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(dst.toPath()));
        try {
            // A missing source must surface as IOException; reaching fail() means the copy
            // returned without reporting the error.
            BBoxUtils.copyFileOrThrow(new File(tmp.getRoot(), "none"), dst);
            fail();
        } catch (IOException expected) {
        }
    }
}
