/*
 * Shared base for device reads, holding the status each subclass passes to its constructor.
 */
package com.pelnelio.device.input.devices;

/**
 * A read from an input device. Status 1: data read; 2: card seen but not read; any other value
 * is an error.
 */
public abstract class DeviceBase {
    private final int mStatus;

    protected DeviceBase(int status) {
        mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }
}
