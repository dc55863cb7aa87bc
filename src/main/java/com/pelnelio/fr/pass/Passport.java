/*
 * Pass holding the text fields and photo of a passport, built either from a device reading or by
 * copying another Passport.
 */
package com.pelnelio.fr.pass;

import android.graphics.Bitmap;

public final class Passport extends PassBase {

    public Bitmap photo;

    public String sex;

    public String nation;

    public String address;

    /**
     * Date of birth
     */
    public String birthday;

    /**
     * Issuing agency (certificate)
     */
    public String signOrg;

    public String beginValidDate;

    public String endValidDate;

    public String countryCode;

    public String signAddress;

    /**
     * Private, so empty instances come only from fromDevice.
     */
    private Passport() {

    }

    @Override
    public PassType getType() {
        return PassType.PASSPORT;
    }

    @Override
    public boolean hasFacePhoto() {
        // A passport always reports that it has a face photo.
        return true;
    }

    /**
     * Makes the copy through the copy constructor, which also keeps the token.
     */
    @Override
    public Passable klone() {
        return new Passport(this);
    }

    /**
     * Maps the device record field by field: the card number becomes the id and the department
     * becomes signOrg. The photo is passed through convertToBitmap. No token is set here.
     */
    public static Passport fromDevice(com.pelnelio.device.input.devices.Passport deviceItem) {
        Passport pass = new Passport();
        pass.setId(deviceItem.getCardNo());
        pass.setName(deviceItem.getName());
        pass.sex = deviceItem.getSex();
        pass.nation = deviceItem.getNation();
        pass.address = deviceItem.getAddress();
        pass.birthday = deviceItem.getBirthday();
        pass.signOrg = deviceItem.getDepartment();
        pass.beginValidDate = deviceItem.getValidDateStart();
        pass.endValidDate = deviceItem.getValidDateEnd();
        pass.countryCode = deviceItem.getCountryCode();
        pass.signAddress = deviceItem.getSignAddress();
        pass.photo = convertToBitmap(deviceItem.getPhoto());
        return pass;
    }

    /**
     * Copies id, name, token and all fields. The photo Bitmap reference is shared, not duplicated,
     * so both objects point at the same bitmap.
     */
    public Passport(Passport other) {
        setId(other.getId());
        setName(other.getName());
        setToken(other.getToken());
        this.sex = other.sex;
        this.nation = other.nation;
        this.birthday = other.birthday;
        this.address = other.address;
        this.signOrg = other.signOrg;
        this.beginValidDate = other.beginValidDate;
        this.endValidDate = other.endValidDate;
        this.countryCode = other.countryCode;
        this.signAddress = other.signAddress;
        this.photo = other.photo;
    }
}
