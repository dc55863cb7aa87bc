/*
 * Immutable CPU type B card read: status and card UID bytes.
 */
package com.pelnelio.device.input.devices;

public class CpuCardB extends DeviceBase {
    private final byte[] mUid;

    public CpuCardB(int status, byte[] uid) {
        super(status);
        mUid = uid;
    }

    public byte[] getUid() {
        return mUid;
    }
}
