/*
 * Immutable ID card read: card number, name, photo and optional fingerprint template, with the
 * read status kept in DeviceBase.
 */
package com.pelnelio.device.input.devices;

/**
 * An identity card; fingerprint is the template stored on the card, null when it has none.
 */
public class BBoxIDCard extends DeviceBase {
    private final String mCardNo;
    private final String mName;
    private final Photo mPhoto;
    private final byte[] mFingerprint;

    public BBoxIDCard(int status, String cardNo, String name, Photo photo, byte[] fingerprint) {
        super(status);
        mCardNo = cardNo;
        mName = name;
        mPhoto = photo;
        mFingerprint = fingerprint;
    }

    public String getCardNo() {
        return mCardNo;
    }

    public String getName() {
        return mName;
    }

    public Photo getPhoto() {
        return mPhoto;
    }

    /**
     * Returns the stored array itself, so callers share it with this object.
     */
    public byte[] getFingerprint() {
        return mFingerprint;
    }
}
