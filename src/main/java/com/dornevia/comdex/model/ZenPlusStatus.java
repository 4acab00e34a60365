package com.dornevia.comdex.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Whether the Zen Plus feature is present, sent as a Parcelable together with the action and extra
 * key defined here.
 */
public enum ZenPlusStatus implements Parcelable {
    HAVE_ZEN_PLUS, NOT_HAVE_ZEN_PLUS;

    public static final String HAVE_ZEN_PLUS_CHANGE = "com.dornevia.comdex.application.HAVE_ZEN_PLUS_CHANGE";
    public static final String HAVE_ZEN_PLUS_EXTRA = "com.dornevia.comdex.application.HAVE_ZEN_PLUS_EXTRA";

    /**
     * A parcel holds only the ordinal, 0 for HAVE_ZEN_PLUS and 1 for NOT_HAVE_ZEN_PLUS, so
     * constant order must stay fixed.
     */
    public static final Creator<ZenPlusStatus> CREATOR = new Creator<ZenPlusStatus>() {
        public ZenPlusStatus createFromParcel(final Parcel in) {
            // Any other stored int throws ArrayIndexOutOfBoundsException.
            return ZenPlusStatus.values()[in.readInt()];
        }

        public ZenPlusStatus[] newArray(final int size) {
            return new ZenPlusStatus[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(ordinal());
    }
}
