/*
 * Parcelable wrapper around one int handle, so an image buffer kept by the recognizer service can
 * be named across binder calls without moving its pixels.
 */
package com.pelnelio.fr;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Handle the recognizer service assigned to an image buffer it keeps.
 */
public class FaceBufferRef implements Parcelable {
    /**
     * Final, so a reference never changes which buffer it names; the number is handed back in
     * later calls such as releaseImageBuffer.
     */
    public final int handle;

    public FaceBufferRef(int handle) {
        this.handle = handle;
    }

    protected FaceBufferRef(Parcel in) {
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

    public static final Creator<FaceBufferRef> CREATOR = new Creator<FaceBufferRef>() {
        @Override
        public FaceBufferRef createFromParcel(Parcel source) {
            return new FaceBufferRef(source);
        }

        @Override
        public FaceBufferRef[] newArray(int size) {
            return new FaceBufferRef[size];
        }
    };
}
