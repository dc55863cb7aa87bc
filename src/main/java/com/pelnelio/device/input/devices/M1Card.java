/*
 * Immutable M1 card read: status plus raw UID bytes.
 */
package com.pelnelio.device.input.devices;

public class M1Card extends DeviceBase {
    private final byte[] mUid;

    public M1Card(int status, byte[] uid) {
        super(status);
        mUid = uid;
    }

    public byte[] getUid() {
        return mUid;
    }
}
