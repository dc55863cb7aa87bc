/*
 * Immutable CPU type A card read: status and card UID bytes.
 */
package com.pelnelio.device.input.devices;

public class CpuCardA extends DeviceBase {
    private final byte[] mUid;

    public CpuCardA(int status, byte[] uid) {
        super(status);
        mUid = uid;
    }

    public byte[] getUid() {
        return mUid;
    }
}
