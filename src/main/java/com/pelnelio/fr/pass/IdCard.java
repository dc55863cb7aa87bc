/*
 * A pass built from an identity card read by the device: it always reports a face photo, and
 * reports a fingerprint only when the stored template is non-empty. fromDevice converts the device
 * photo into a bitmap and keeps the template array as given; klone goes through the copy
 * constructor.
 */
package com.pelnelio.fr.pass;

import android.graphics.Bitmap;

import com.pelnelio.device.input.devices.BBoxIDCard;

public final class IdCard extends PassBase {

    public Bitmap photo;

    /**
     * The fingerprint template stored on the card, or null.
     */
    public byte[] fingerprint;

    /**
     * Instances come only from fromDevice or the copy constructor.
     */
    private IdCard() {

    }

    @Override
    public PassType getType() {
        return PassType.ID_CARD;
    }

    @Override
    public boolean hasFacePhoto() {
        return true;
    }

    @Override
    public boolean hasFingerprint() {
        // An empty array counts as no fingerprint, so both null and a zero-length template give
        // false.
        return fingerprint != null && fingerprint.length > 0;
    }

    @Override
    public Passable klone() {
        return new IdCard(this);
    }

    /**
     * The card number becomes the id. No token is set here.
     */
    public static IdCard fromDevice(BBoxIDCard deviceItem) {
        IdCard card = new IdCard();
        card.setId(deviceItem.getCardNo());
        card.setName(deviceItem.getName());
        // Null when the device gives no photo, because convertToBitmap returns null for a null
        // photo.
        card.photo = convertToBitmap(deviceItem.getPhoto());
        card.fingerprint = deviceItem.getFingerprint();
        return card;
    }

    /**
     * Copies the token as well; the photo and the template are shared by reference.
     */
    public IdCard(IdCard other) {
        setId(other.getId());
        setName(other.getName());
        setToken(other.getToken());
        this.photo = other.photo;
        this.fingerprint = other.fingerprint;
    }
}
