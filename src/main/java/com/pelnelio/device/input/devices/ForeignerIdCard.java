/*
 * Immutable foreigner ID card read, carrying status and card number only.
 */
package com.pelnelio.device.input.devices;

public class ForeignerIdCard extends DeviceBase {
    private final String mCardNo;

    public ForeignerIdCard(int status, String cardNo) {
        super(status);
        mCardNo = cardNo;
    }

    public String getCardNo() {
        return mCardNo;
    }
}
