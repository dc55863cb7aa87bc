/*
 * Parcelable administrator record. writeToParcel sends uuid, name and the light feature bytes
 * across binder calls, and CREATOR rebuilds them on the other side. Both sides must keep the same
 * field order.
 */
package com.pelnelio.fr;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Administrator record exchanged with the person service. uuid is the login code.
 */
public class Administrator implements Parcelable {
    private String uuid;
    private String name;
    private byte[] lightFeature;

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

    public byte[] getLightFeature() {
        return lightFeature;
    }

    public void setLightFeature(byte[] lightFeature) {
        this.lightFeature = lightFeature;
    }

    public Administrator() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: uuid, name, lightFeature; changing one side
     * without the other misreads every later field.
     */
    protected Administrator(Parcel in) {
        this.uuid = in.readString();
        this.name = in.readString();
        this.lightFeature = in.createByteArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uuid);
        dest.writeString(this.name);
        // writeByteArray and createByteArray both handle a null array, so an administrator with no
        // feature arrives with a null feature.
        dest.writeByteArray(this.lightFeature);
    }

    public static final Creator<Administrator> CREATOR = new Creator<Administrator>() {
        @Override
        public Administrator createFromParcel(Parcel source) {
            return new Administrator(source);
        }

        @Override
        public Administrator[] newArray(int size) {
            return new Administrator[size];
        }
    };
}
