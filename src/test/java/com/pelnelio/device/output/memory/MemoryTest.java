/*
 * Tests the client side of Memory against an in-process MemoryService set through
 * setAidlInterface. Memory keeps its threshold listeners locally and hands the service only the
 * lowest threshold, which the test reads from mService.thresholds. mService.check() triggers a
 * fresh round of notifications. Before a service is set, getUsage is -1 and getTotal is 0, and
 * thresholds registered that early are passed on when the service arrives.
 */
package com.pelnelio.device.output.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelnelio.server.memory.MemoryService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MemoryTest {
    private final Memory mMemory = new Memory();
    private final MemoryService mService = new MemoryService();

    /**
     * Reads the host's MemTotal in kB from /proc/meminfo, so "MemTotal: 16318040 kB" gives
     * 16318040; the test needs that file to exist.
     */
    private static long memTotalKb() throws Exception {
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
            if (line.startsWith("MemTotal:")) {
                return Long.parseLong(line.split("\\s+")[1]);
            }
        }
        throw new AssertionError("no MemTotal");
    }

    private List<Integer> thresholds() {
        return new ArrayList<>(mService.thresholds.values());
    }

    @Test
    public void usageAndTotalInKb() throws Exception {
        assertEquals(-1, mMemory.getUsage());
        assertEquals(0, mMemory.getTotal());
        mMemory.setAidlInterface(mService);
        // Total must equal MemTotal in kB, and usage must lie strictly between 0 and that total.
        assertEquals(memTotalKb(), mMemory.getTotal());
        int usage = mMemory.getUsage();
        assertTrue(usage > 0 && usage < mMemory.getTotal());
    }

    @Test
    public void theLowestThresholdGoesToTheServiceAndOnlyReachedOnesAreTold() throws Exception {
        mMemory.setAidlInterface(mService);
        // One kB above the total is a usage that can never be reached, so the high listener must
        // never fire.
        int unreachable = (int) mMemory.getTotal() + 1;
        AtomicInteger low = new AtomicInteger();
        AtomicInteger high = new AtomicInteger();
        assertTrue(mMemory.registerUsageCallback(unreachable, high::incrementAndGet));
        assertEquals(Arrays.asList(unreachable), thresholds());
        IMemoryUsageThresholdListener lowListener = low::incrementAndGet;
        // Registering 1 kB lowers the threshold held by the service from unreachable to 1. Usage
        // already exceeds 1, so the new listener is told at once, while the high listener stays at
        // 0.
        assertTrue(mMemory.registerUsageCallback(1, lowListener));
        assertEquals(Arrays.asList(1), thresholds());
        assertEquals(1, low.get());
        assertEquals(0, high.get());

        // check() runs another round: low goes to 2, while high, whose threshold is above the
        // total, still stays 0.
        mService.check();
        assertEquals(2, low.get());
        assertEquals(0, high.get());
        // Removing the low listener raises the service's threshold back to the lowest one still
        // registered.
        assertTrue(mMemory.unregisterUsageCallback(lowListener));
        assertEquals(Arrays.asList(unreachable), thresholds());
    }

    @Test
    public void unregisteringTheLastListenerUnregistersFromTheService() {
        mMemory.setAidlInterface(mService);
        IMemoryUsageThresholdListener listener = () -> { };
        mMemory.registerUsageCallback(1, listener);
        assertEquals(1, mService.thresholds.size());
        assertTrue(mMemory.unregisterUsageCallback(listener));
        // With no listener left, the service holds no threshold at all.
        assertEquals(Collections.emptyMap(), mService.thresholds);
    }

    @Test
    public void aNullListenerIsRefused() {
        mMemory.setAidlInterface(mService);
        // A null listener is rejected for both register and unregister, and the service is left
        // untouched.
        assertFalse(mMemory.registerUsageCallback(1, null));
        assertFalse(mMemory.unregisterUsageCallback(null));
        assertTrue(mService.thresholds.isEmpty());
    }

    @Test
    public void thresholdsRegisteredBeforeARemoteReachItWhenSet() {
        AtomicInteger told = new AtomicInteger();
        assertTrue(mMemory.registerUsageCallback(1, told::incrementAndGet));
        // Setting the interface forwards the pending 1 kB threshold and tells the listener once,
        // since usage is already above it.
        mMemory.setAidlInterface(mService);
        assertEquals(Arrays.asList(1), thresholds());
        assertEquals(1, told.get());
    }
}
