/*
 * Parcelable landmark list stored as one flat float array and carried whole across binder calls.
 */
package com.pelnelio.fr;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Face landmarks as the service gives them: x, y pairs in pixels of the image buffer.
 */
public class FacePos implements Parcelable {
    /**
     * Pairs are interleaved as x0, y0, x1, y1, so point i sits at indexes 2i and 2i + 1; five
     * points take ten floats.
     */
    public float[] points;

    public FacePos() {
    }

    protected FacePos(Parcel in) {
        // createFloatArray gives null when a null array was written, matching a FacePos whose
        // points were never set.
        this.points = in.createFloatArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloatArray(this.points);
    }

    public static final Creator<FacePos> CREATOR = new Creator<FacePos>() {
        @Override
        public FacePos createFromParcel(Parcel source) {
            return new FacePos(source);
        }

        @Override
        public FacePos[] newArray(int size) {
            return new FacePos[size];
        }
    };
}
