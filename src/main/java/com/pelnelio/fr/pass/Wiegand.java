/*
 * A pass with no face photo or fingerprint, created from a Wiegand input through from; klone
 * copies id, name and token into a new instance.
 */
package com.pelnelio.fr.pass;

import com.pelnelio.device.input.devices.WiegandInput;

/**
 * A card number received on the Wiegand input.
 */
public final class Wiegand extends PassBase {

    /**
     * Instances come only from from() or klone().
     */
    private Wiegand() {

    }

    @Override
    public PassType getType() {
        return PassType.WIEGAND;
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
        Wiegand copy = new Wiegand();
        copy.setId(getId());
        copy.setName(getName());
        copy.setToken(getToken());
        return copy;
    }

    /**
     * The card number becomes the id.
     */
    public static Wiegand from(WiegandInput input) {
        Wiegand card = new Wiegand();
        // Only the id is set: the name stays null and the token stays 0 until they are set later.
        card.setId(input.getCardNo());
        return card;
    }
}
