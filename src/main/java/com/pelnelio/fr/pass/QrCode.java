/*
 * A pass with no face photo and no fingerprint whose id holds the code's content; klone copies id,
 * name and token into a new instance.
 */
package com.pelnelio.fr.pass;

/**
 * A QR code known by its content.
 */
public final class QrCode extends PassBase {

    public QrCode() {

    }

    @Override
    public PassType getType() {
        return PassType.QR_CODE;
    }

    @Override
    public boolean hasFacePhoto() {
        return false;
    }

    /**
     * Copies the token as well.
     */
    @Override
    public Passable klone() {
        QrCode copy = new QrCode();
        copy.setId(getId());
        copy.setName(getName());
        copy.setToken(getToken());
        return copy;
    }
}
