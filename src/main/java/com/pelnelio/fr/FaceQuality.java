/*
 * Parcelable set of five float quality measures for one detected face, written and read in one
 * fixed order.
 */
package com.pelnelio.fr;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Quality of a detected face: head angles in degrees, blur (visLevel) and occlusion (clearLevel)
 * levels.
 */
public class FaceQuality implements Parcelable {
    /**
     * Public mutable fields, all 0 after the no-argument constructor.
     */
    public float pitchAngle;
    public float yawAngle;
    public float rollAngle;
    public float visLevel;
    public float clearLevel;

    public FaceQuality() {
    }

    /**
     * Must mirror writeToParcel: pitch, yaw, roll, visLevel, then clearLevel; all are floats, so
     * reading them out of order would swap values with no error.
     */
    protected FaceQuality(Parcel in) {
        this.pitchAngle = in.readFloat();
        this.yawAngle = in.readFloat();
        this.rollAngle = in.readFloat();
        this.visLevel = in.readFloat();
        this.clearLevel = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.pitchAngle);
        dest.writeFloat(this.yawAngle);
        dest.writeFloat(this.rollAngle);
        dest.writeFloat(this.visLevel);
        dest.writeFloat(this.clearLevel);
    }

    public static final Creator<FaceQuality> CREATOR = new Creator<FaceQuality>() {
        @Override
        public FaceQuality createFromParcel(Parcel source) {
            return new FaceQuality(source);
        }

        @Override
        public FaceQuality[] newArray(int size) {
            return new FaceQuality[size];
        }
    };
}
