/*
 * Immutable QR code read: status and the decoded text.
 */
package com.pelnelio.device.input.devices;

public class QrCode extends DeviceBase {
    private final String mCode;

    public QrCode(int status, String code) {
        super(status);
        mCode = code;
    }

    public String getCode() {
        return mCode;
    }
}
