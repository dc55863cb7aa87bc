/*
 * Parcelable face box with four float edges, passed between the recognizer service and its
 * clients.
 */
package com.pelnelio.fr;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Box of the detected face, in pixels of the image buffer.
 */
public class DetectResult implements Parcelable {
    /**
     * Public mutable edges; width is right - left, so edges at 40 and 140 give a box 100 pixels
     * wide.
     */
    public float left;
    public float top;
    public float right;
    public float bottom;

    public DetectResult() {
    }

    /**
     * Reads must follow writeToParcel's order of left, top, right, bottom; since all are floats, a
     * mismatch would swap edges without any error.
     */
    protected DetectResult(Parcel in) {
        this.left = in.readFloat();
        this.top = in.readFloat();
        this.right = in.readFloat();
        this.bottom = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.left);
        dest.writeFloat(this.top);
        dest.writeFloat(this.right);
        dest.writeFloat(this.bottom);
    }

    public static final Creator<DetectResult> CREATOR = new Creator<DetectResult>() {
        @Override
        public DetectResult createFromParcel(Parcel source) {
            return new DetectResult(source);
        }

        @Override
        public DetectResult[] newArray(int size) {
            return new DetectResult[size];
        }
    };
}
