/*
 * Bundles an ODSLAction with match data: the presented pass converted to a PassableParcel, a
 * matched Person, or both. The constructors cover a pass alone, a person with extra info, and a
 * card-status result, from which both the pass and the person matching the card's uuid are taken.
 * passableConvert picks the parcel form by pass type. For ID cards and passports it saves the
 * photo to one fixed file and passes that path along.
 */
package com.pelnelio.odsl;

import com.pelnelio.camera.utils.ImageUtils;
import com.pelnelio.fr.Person;
import com.pelnelio.fr.core.MatchProcessor;
import com.pelnelio.fr.pass.IcCard;
import com.pelnelio.fr.pass.IdCard;
import com.pelnelio.fr.pass.Passable;
import com.pelnelio.fr.pass.Passport;
import com.pelnelio.fr.pass.QrCode;
import com.pelnelio.fr.pass.Wiegand;

import java.util.List;

public class ODSLMatchInfo{
    ODSLAction action;
    PassableParcel passable;
    Person person;

    ODSLPersonExtraInfo personExtraInfo;

    /**
     * A null passable leaves the passable field null. person and personExtraInfo also stay null
     * here.
     */
    public ODSLMatchInfo(ODSLAction action, Passable passable) {
        this.action = action;
        this.passable = passableConvert(passable);
    }

    /**
     * passable stays null here, so consumers must handle person-only infos.
     */
    public ODSLMatchInfo(ODSLAction action, Person person, ODSLPersonExtraInfo personExtraInfo) {
        this.action = action;
        this.person = person;
        this.personExtraInfo = personExtraInfo;
    }

    /**
     * person stays null when the list is null or empty, or when no entry's uuid equals the card's
     * uuid. If several entries match, the loop does not stop, so the last match wins.
     */
    public ODSLMatchInfo(ODSLAction action, MatchProcessor.CardStatus cardStatus) {
        this.action = action;
        this.passable = passableConvert(cardStatus.getCardInfo());
        cardStatus.getUuid();
        List<Person> list = cardStatus.getPersonList();
        if( list != null && list.size() > 0){
            for(Person item:list){
                if( item.getUuid() != null && item.getUuid().equals(cardStatus.getUuid())){
                    person = item;
                }
            }
        }
    }

    /**
     * Returns null for a null pass. Otherwise the declared type must match the object's class, or
     * the cast throws ClassCastException. ID cards and passports write to the same directory and
     * file name, so every such parcel carries the same photo path.
     */
    private PassableParcel passableConvert(Passable passable){
        if(passable == null){
            return null;
        }
        Passable.PassType type = passable.getType();
        PassableParcel passableParcel = null;
        switch (type){
            case ID_CARD:{
                IdCard idCard = (IdCard)passable;
                ImageUtils.saveBitmapToFile(idCard.photo, "/sdcard/pelnelio/assets/", "passable_photo.jpeg",100);
                passableParcel = new PassableParcel(idCard,"/sdcard/pelnelio/assets/passable_photo.jpeg");
                break;
            }
            // All three of these types are expected to be IcCard instances and share a single
            // parcel form.
            case IC_CARD:
            case SOCIAL_CARD:
            case FOREIGNER_ID_CARD:{
                IcCard icCard = (IcCard)passable;
                passableParcel = new PassableParcel(icCard);
                break;
            }
            case PASSPORT:{
                Passport passport = (Passport)passable;
                ImageUtils.saveBitmapToFile(passport.photo, "/sdcard/pelnelio/assets/", "passable_photo.jpeg",100);
                passableParcel = new PassableParcel(passport,"/sdcard/pelnelio/assets/passable_photo.jpeg");
                break;
            }
            case WIEGAND:{
                Wiegand wiegand = (Wiegand)passable;
                passableParcel = new PassableParcel(wiegand);
                break;
            }
            case QR_CODE:{
                QrCode qrCode = (QrCode)passable;
                passableParcel = new PassableParcel(qrCode);
                break;
            }
            // Any other pass type gets an empty parcel that carries only its type.
            default:{
                passableParcel = new PassableParcel();
                passableParcel.setType(type);
                break;
            }
        }

        return passableParcel;
    }

    public ODSLAction getAction() {
        return action;
    }

    public PassableParcel getPassable() {
        return passable;
    }

    public Person getPerson() {
        return person;
    }

    public ODSLPersonExtraInfo getPersonExtraInfo() {
        return personExtraInfo;
    }

    public void setAction(ODSLAction action) {
        this.action = action;
    }

    public void setPassable(PassableParcel passable) {
        this.passable = passable;
    }

    public void setPerson(Person person) {
        this.person = person;
    }

    public void setPersonExtraInfo(ODSLPersonExtraInfo personExtraInfo) {
        this.personExtraInfo = personExtraInfo;
    }

    @Override
    public String toString() {
        return "ODSLMatchInfo{" +
                "action=" + action +
                ", passable=" + passable +
                ", person=" + person +
                ", personExtraInfo=" + personExtraInfo +
                '}';
    }
}
