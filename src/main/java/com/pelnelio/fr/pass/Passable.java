/*
 * Common contract for every pass type: its type, id, name and token, whether a face photo or
 * fingerprint is present, and klone for making copies.
 */
package com.pelnelio.fr.pass;

/**
 * A credential presented at the terminal: a card, a code or a passport. The id is what the person
 * service looks persons up by for this pass type.
 */
public interface Passable {

    /**
     * The value crosses the binder to the person service, so both sides must agree on it.
     */
    enum PassType {
        /**
         * The numbers are given explicitly instead of taken from the ordinal, so reordering the
         * constants keeps getValue stable; a new type needs a new, unused number.
         */
        ID_CARD(0),
        IC_CARD(1),
        QR_CODE(2),
        WIEGAND(3),
        PASSPORT(4),
        SOCIAL_CARD(5),
        FOREIGNER_ID_CARD(6);

        private final int mValue;

        PassType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    PassType getType();

    String getId();

    void setId(String id);

    String getName();

    void setName(String name);

    /**
     * The token of the card photo's feature extraction; 0 until one is set.
     */
    int getToken();

    void setToken(int token);

    boolean hasFacePhoto();

    boolean hasFingerprint();

    /**
     * A copy of this pass, token included.
     */
    Passable klone();
}
