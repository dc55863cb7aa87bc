/*
 * Parcelable list of per-group match results, with a helper that picks the highest-scoring entry.
 * The list travels as a typed list of MatchResult through its CREATOR.
 */
package com.pelnelio.fr;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 1:N match by group: the best match of each group.
 */
public class GroupMatchResult implements Parcelable {
    /**
     * Starts empty, so getMaxMatchResult works on a freshly built instance.
     */
    public List<MatchResult> results = new ArrayList<MatchResult>();

    public GroupMatchResult() {
    }

    protected GroupMatchResult(Parcel in) {
        this.results = in.createTypedArrayList(MatchResult.CREATOR);
    }

    /**
     * The best of the groups' results; a score of 0 and no uuid when there is none.
     */
    public MatchResult getMaxMatchResult() {
        MatchResult max = null;
        for (MatchResult r : results) {
            // Null entries are skipped; the strict > keeps the first of equal scores, so scores
            // 80, 95, 95 select the first 95.
            if (r != null && (max == null || r.score > max.score)) {
                max = r;
            }
        }
        // Never returns null, so callers can read score directly; an empty list yields score 0.
        return max != null ? max : new MatchResult();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.results);
    }

    public static final Creator<GroupMatchResult> CREATOR = new Creator<GroupMatchResult>() {
        @Override
        public GroupMatchResult createFromParcel(Parcel source) {
            return new GroupMatchResult(source);
        }

        @Override
        public GroupMatchResult[] newArray(int size) {
            return new GroupMatchResult[size];
        }
    };
}
