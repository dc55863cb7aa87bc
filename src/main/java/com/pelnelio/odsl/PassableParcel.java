/*
 * Flattens a pass into public fields for handing on: type, id and name come from the pass, and
 * photoPath is set only by the ID card and passport constructors. Each public constructor casts
 * its argument to Passable to reach the private copying constructor.
 */
package com.pelnelio.odsl;

import com.pelnelio.fr.pass.IcCard;
import com.pelnelio.fr.pass.IdCard;
import com.pelnelio.fr.pass.Passable;
import com.pelnelio.fr.pass.Passport;
import com.pelnelio.fr.pass.QrCode;
import com.pelnelio.fr.pass.Wiegand;

/**
 * The pass of a match as ODSL hands it on; photoPath is where the card photo was saved, or null.
 */
public class PassableParcel {
    public Passable.PassType type;
    public String id;
    public String name;
    public String photoPath;

    public PassableParcel() {
    }

    public PassableParcel(IdCard idCard, String photoPath) {
        this((Passable) idCard);
        this.photoPath = photoPath;
    }

    public PassableParcel(IcCard icCard) {
        // Without the cast, this(icCard) would select this same constructor, which Java rejects as
        // recursive; the cast selects the private Passable one.
        this((Passable) icCard);
    }

    public PassableParcel(Passport passport, String photoPath) {
        this((Passable) passport);
        this.photoPath = photoPath;
    }

    public PassableParcel(Wiegand wiegand) {
        this((Passable) wiegand);
    }

    public PassableParcel(QrCode qrCode) {
        this((Passable) qrCode);
    }

    private PassableParcel(Passable passable) {
        this.type = passable.getType();
        this.id = passable.getId();
        this.name = passable.getName();
    }

    /**
     * Lets the receiver replace the type that was read from the pass.
     */
    public void setType(Passable.PassType type) {
        this.type = type;
    }
}
