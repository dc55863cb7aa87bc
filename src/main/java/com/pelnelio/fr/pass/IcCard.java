/*
 * A pass type with no face photo and no fingerprint; klone builds a new instance and copies id,
 * name and token field by field.
 */
package com.pelnelio.fr.pass;

/**
 * An IC card (M1, CPU, social or foreigner ID card) known by its UID or card number.
 */
public final class IcCard extends PassBase {

    public IcCard() {

    }

    @Override
    public PassType getType() {
        return PassType.IC_CARD;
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
        // Built through the public constructor, so the copy is a separate object whose fields only
        // hold the same values.
        IcCard copy = new IcCard();
        copy.setId(getId());
        copy.setName(getName());
        copy.setToken(getToken());
        return copy;
    }
}
