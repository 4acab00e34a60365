package com.dornevia.comdex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dornevia.comdex.R;

/**
 * Selectable color themes, each tied to an id and a drawable, passed between components as a
 * Parcelable.
 */
public enum ThemeStatus implements Parcelable {
    Default(0, R.drawable.ny_master),
    grey_steel(1, R.drawable.ny_grey_steel),
    emerald_green(2, R.drawable.ny_emerald_green),
    champagne_blue(3, R.drawable.ny_champagne_blue),
    champagne_magenta(4, R.drawable.ny_champagne_magenta),
    ice_blue(5, R.drawable.ny_ice_blue);

    /**
     * Action and extra key used in intents that announce a theme change.
     */
    public static final String ACTION_THEME_CHANGE = "com.dornevia.newyork.application.ACTION_THEME_CHANGE";
    public static final String ACTION_THEME_EXTRA = "com.dornevia.newyork.application.ACTION_THEME_EXTRA";

    private int id;
    private int resId;

    ThemeStatus(int id, int resId) {
        this.id = id;
        this.resId = resId;
    }

    /**
     * An id with no matching theme, such as 9, gives Default rather than null.
     */
    public static ThemeStatus findThemeById(int id) {
        for (ThemeStatus item : values()) {
            if (item.id == id)
                return item;
        }
        return Default;
    }

    public int getId() {
        return id;
    }

    public int getResId() {
        return resId;
    }

    /**
     * A parcel stores the ordinal rather than id, so reordering or inserting constants changes
     * which theme an old parcel restores; the ordinals currently equal the ids.
     */
    public static final Parcelable.Creator<ThemeStatus> CREATOR
            = new Parcelable.Creator<ThemeStatus>() {
        public ThemeStatus createFromParcel(Parcel in) {
            // An int outside 0 to 5 throws ArrayIndexOutOfBoundsException.
            return ThemeStatus.values()[in.readInt()];
        }

        public ThemeStatus[] newArray(int size) {
            return new ThemeStatus[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }
}
