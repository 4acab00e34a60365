/*
 * Connection lifecycle states, each paired with a string resource id for display, that are passed
 * in Parcels by their ordinal.
 */
package com.dornevia.comdex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dornevia.comdex.R;

public enum ApplicationState implements Parcelable {

    /**
     * Only REEDY_TO_USE has its own label resource; every other state shares R.string.empty.
     */
    START_CONNECTING(R.string.empty),
    REEDY_TO_USE(R.string.connected),
    START_DEMO(R.string.empty),
    ALLOW_ONLY_STATUS(R.string.empty),
    START_DISCONNECTING(R.string.empty),
    CONNECTION_CLOSED(R.string.empty);

    public static final Creator<ApplicationState> CREATOR = new Creator<ApplicationState>() {

        @Override
        public ApplicationState[] newArray(int size) {
            return new ApplicationState[size];
        }

        @Override
        public ApplicationState createFromParcel(final Parcel source) {
            // Inverse of writeToParcel: the int is used as an index into values(), so a value
            // outside 0..5 throws.
            return ApplicationState.values()[source.readInt()];
        }
    };
    private int translationId;

    ApplicationState(final int translationId) {
        this.translationId = translationId;
    }

    public int getTranslationId() {
        return this.translationId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Depends on declaration order, so inserting or reordering constants changes the meaning
        // of parcelled data.
        dest.writeInt(this.ordinal());
    }
}
