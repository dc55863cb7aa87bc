/*
 * Parcelable best match: the score and uuid are written and read in that order across binder
 * calls.
 */
package com.pelnelio.fr;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Best match of a feature: its score and the uuid of the person (or administrator) matched.
 */
public class MatchResult implements Parcelable {
    public float score;
    public String uuid;

    /**
     * A fresh instance has score 0 and a null uuid, which is the form GroupMatchResult returns
     * when no group matched.
     */
    public MatchResult() {
    }

    protected MatchResult(Parcel in) {
        this.score = in.readFloat();
        this.uuid = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.score);
        dest.writeString(this.uuid);
    }

    public static final Creator<MatchResult> CREATOR = new Creator<MatchResult>() {
        @Override
        public MatchResult createFromParcel(Parcel source) {
            return new MatchResult(source);
        }

        @Override
        public MatchResult[] newArray(int size) {
            return new MatchResult[size];
        }
    };
}
