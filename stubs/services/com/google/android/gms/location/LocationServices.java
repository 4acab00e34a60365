/*
 * Stand-in for Google Play services' location-settings client API (the served library only talks
 * to the Play services program on a phone). It answers from the phone's own location setting.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {
    }
}
