/*
 * Single-method listener for crossing the registered memory usage threshold.
 */
package com.pelnelio.device.output.memory;

/**
 * Told when memory usage reaches the threshold it was registered with.
 */
public interface IMemoryUsageThresholdListener {

    void onUsageExceeded();
}
