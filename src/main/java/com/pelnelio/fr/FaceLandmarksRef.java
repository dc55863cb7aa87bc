/*
 * Parcelable carrier of a single int handle naming landmarks held by the recognizer service, so
 * they travel across binder calls as one number.
 */
package com.pelnelio.fr;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Handle the recognizer service assigned to a set of face landmarks it keeps.
 */
public class FaceLandmarksRef implements Parcelable {
    /**
     * Final, set once by either constructor; parcelling writes and reads only this int.
     */
    public final int handle;

    public FaceLandmarksRef(int handle) {
        this.handle = handle;
    }

    protected FaceLandmarksRef(Parcel in) {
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

    public static final Creator<FaceLandmarksRef> CREATOR = new Creator<FaceLandmarksRef>() {
        @Override
        public FaceLandmarksRef createFromParcel(Parcel source) {
            return new FaceLandmarksRef(source);
        }

        @Override
        public FaceLandmarksRef[] newArray(int size) {
            return new FaceLandmarksRef[size];
        }
    };
}
