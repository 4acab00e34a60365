/*
 * Two action bar width states that are passed in Parcels as their ordinal, plus the extra key and
 * broadcast action strings that go with them.
 */
package com.dornevia.comdex.model;

import android.os.Parcel;
import android.os.Parcelable;

public enum ActionBarStatus implements Parcelable {

    WIDTH_FULL, WIDTH_NOT_FULL;

    /** ActionBar width extra */
    public static final String ACTION_BAR_WIDTH_EXTRA = "com.dornevia.newyork.application.ACTION_BAR_WIDTH_EXTRA";
    /** Emitted when the ActionBar width changes */
    public static final String ACTION_BAR_WIDTH_CHANGE = "com.dornevia.newyork.application.ACTION_BAR_WIDTH_CHANGE";

    public static final Creator<ActionBarStatus> CREATOR = new Creator<ActionBarStatus>() {

        @Override
        public ActionBarStatus[] newArray(int size) {
            return new ActionBarStatus[size];
        }

        @Override
        public ActionBarStatus createFromParcel(final Parcel source) {
            // Reads back the ordinal written by writeToParcel; an int outside 0..1 throws
            // ArrayIndexOutOfBoundsException.
            return ActionBarStatus.values()[source.readInt()];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Only the ordinal is written, so reordering the constants changes what already-parcelled
        // values decode to.
        dest.writeInt(ordinal());
    }
}
