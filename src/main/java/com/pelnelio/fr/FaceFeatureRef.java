/*
 * Parcelable wrapper around one int handle, so a face feature kept by the recognizer service can
 * be named across binder calls as a single number.
 */
package com.pelnelio.fr;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Handle the recognizer service assigned to a face feature it keeps.
 */
public class FaceFeatureRef implements Parcelable {
    /**
     * Final, set by either constructor; FaceFeatureAllocator hands the reference back to
     * releaseFaceFeature to free the feature.
     */
    public final int handle;

    public FaceFeatureRef(int handle) {
        this.handle = handle;
    }

    protected FaceFeatureRef(Parcel in) {
        this.handle = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.handle);
    }

    public static final Creator<FaceFeatureRef> CREATOR = new Creator<FaceFeatureRef>() {
        @Override
        public FaceFeatureRef createFromParcel(Parcel source) {
            return new FaceFeatureRef(source);
        }

        @Override
        public FaceFeatureRef[] newArray(int size) {
            return new FaceFeatureRef[size];
        }
    };
}
