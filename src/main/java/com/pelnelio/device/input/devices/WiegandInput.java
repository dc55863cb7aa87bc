/*
 * Immutable Wiegand input read, carrying status and the received card number.
 */
package com.pelnelio.device.input.devices;

public class WiegandInput extends DeviceBase {
    private final String mCardNo;

    public WiegandInput(int status, String cardNo) {
        super(status);
        mCardNo = cardNo;
    }

    public String getCardNo() {
        return mCardNo;
    }
}
