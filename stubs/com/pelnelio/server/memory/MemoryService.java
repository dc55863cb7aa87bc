// Stands in for the terminal's memory service, the IMemory binder the device layer hands to Memory.
package com.pelnelio.server.memory;

import android.os.RemoteException;

import com.pelnelio.device.output.memory.IMemory;
import com.pelnelio.device.output.memory.IMemoryUsageCallback;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MemoryService extends IMemory.Stub {
    /** Each registered callback with its threshold in KB. */
    public final Map<IMemoryUsageCallback, Integer> thresholds = new ConcurrentHashMap<>();

    /** A /proc/meminfo value in KB, or -1. */
    static long meminfo(String key) {
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/meminfo"))) {
            for (String line; (line = br.readLine()) != null; ) {
                String[] items = line.split("\\s+");
                if (items[0].equals(key + ":")) {
                    return Long.parseLong(items[1]);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int getUsage() {
        return (int) (meminfo("MemTotal") - meminfo("MemAvailable"));
    }

    @Override
    public long getTotal() {
        return meminfo("MemTotal");
    }

    @Override
    public boolean registerUsageCallback(int usage, IMemoryUsageCallback callback) throws RemoteException {
        thresholds.put(callback, usage);
        check();
        return true;
    }

    @Override
    public boolean unregisterUsageCallback(int usage, IMemoryUsageCallback callback) {
        return thresholds.remove(callback) != null;
    }

    /** One look at the usage: fires each callback whose threshold it has reached. */
    public void check() throws RemoteException {
        int usage = getUsage();
        for (Map.Entry<IMemoryUsageCallback, Integer> e : thresholds.entrySet()) {
            if (usage >= e.getValue()) {
                e.getKey().onUsageExceeded(usage);
            }
        }
    }
}
