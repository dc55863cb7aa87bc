/*
 * Immutable social card read, carrying status and card number.
 */
package com.pelnelio.device.input.devices;

public class SocialCard extends DeviceBase {
    private final String mCardNo;

    public SocialCard(int status, String cardNo) {
        super(status);
        mCardNo = cardNo;
    }

    public String getCardNo() {
        return mCardNo;
    }
}
