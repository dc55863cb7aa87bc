/*
 * Person record that crosses process boundaries as a Parcelable. It carries ids, a name, a type, a
 * group, two face feature byte arrays and several identity numbers, each with a plain getter and
 * setter. writeToParcel and the Parcel constructor must list the fields in the same order, because
 * a parcel holds values by position, not by name.
 */
package com.pelnelio.fr;

import android.os.Parcel;
import android.os.Parcelable;

public class Person implements Parcelable {
    /**
     * Boxed so that an unset id can be null. It is written with writeValue, which records a type
     * tag and so can carry null; personType is handled the same way.
     */
    private Long id;
    private String uuid;
    private String name;
    private Integer personType;
    private String groupId;
    /**
     * Stored as given: the setters and getters share these arrays with the caller rather than
     * copying them.
     */
    private byte[] lightFeature;
    private byte[] nirFeature;
    private String idCardNumber;
    private String icNumber;
    private String qrCode;
    private String respondentUuid;
    private String wgNumber;
    private String passport;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getPersonType() {
        return personType;
    }

    public void setPersonType(Integer personType) {
        this.personType = personType;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public byte[] getLightFeature() {
        return lightFeature;
    }

    public void setLightFeature(byte[] lightFeature) {
        this.lightFeature = lightFeature;
    }

    public byte[] getNirFeature() {
        return nirFeature;
    }

    public void setNirFeature(byte[] nirFeature) {
        this.nirFeature = nirFeature;
    }

    public String getIdCardNumber() {
        return idCardNumber;
    }

    public void setIdCardNumber(String idCardNumber) {
        this.idCardNumber = idCardNumber;
    }

    public String getIcNumber() {
        return icNumber;
    }

    public void setIcNumber(String icNumber) {
        this.icNumber = icNumber;
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public String getRespondentUuid() {
        return respondentUuid;
    }

    public void setRespondentUuid(String respondentUuid) {
        this.respondentUuid = respondentUuid;
    }

    public String getWgNumber() {
        return wgNumber;
    }

    public void setWgNumber(String wgNumber) {
        this.wgNumber = wgNumber;
    }

    public String getPassport() {
        return passport;
    }

    public void setPassport(String passport) {
        this.passport = passport;
    }

    /**
     * 0 means no file descriptors are written.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * This order is the wire format. A new field must go in at the same position in Person(Parcel)
     * too, or every later field is read into the wrong member.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.id);
        dest.writeString(this.uuid);
        dest.writeString(this.name);
        dest.writeValue(this.personType);
        dest.writeString(this.groupId);
        // writeByteArray accepts null, and createByteArray returns null for it on the reading
        // side.
        dest.writeByteArray(this.lightFeature);
        dest.writeByteArray(this.nirFeature);
        dest.writeString(this.idCardNumber);
        dest.writeString(this.icNumber);
        dest.writeString(this.qrCode);
        dest.writeString(this.respondentUuid);
        dest.writeString(this.wgNumber);
        dest.writeString(this.passport);
    }

    /**
     * Needed next to the Parcel constructor so records can be built in code.
     */
    public Person() {
    }

    /**
     * Reads in exactly the order writeToParcel wrote. The class loaders of Long and Integer are
     * enough because readValue only meets those boxed types here.
     */
    protected Person(Parcel in) {
        this.id = (Long) in.readValue(Long.class.getClassLoader());
        this.uuid = in.readString();
        this.name = in.readString();
        this.personType = (Integer) in.readValue(Integer.class.getClassLoader());
        this.groupId = in.readString();
        this.lightFeature = in.createByteArray();
        this.nirFeature = in.createByteArray();
        this.idCardNumber = in.readString();
        this.icNumber = in.readString();
        this.qrCode = in.readString();
        this.respondentUuid = in.readString();
        this.wgNumber = in.readString();
        this.passport = in.readString();
    }

    /**
     * The Parcel machinery uses this to rebuild Person objects and arrays of them on the receiving
     * side.
     */
    public static final Creator<Person> CREATOR = new Creator<Person>() {
        @Override
        public Person createFromParcel(Parcel source) {
            return new Person(source);
        }

        @Override
        public Person[] newArray(int size) {
            return new Person[size];
        }
    };
}
