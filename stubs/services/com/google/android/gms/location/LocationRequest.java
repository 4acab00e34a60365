/*
 * Stand-in for Google Play services' location-settings client API (the served library only talks
 * to the Play services program on a phone). It answers from the phone's own location setting.
 */
package com.google.android.gms.location;

/**
 * A wish for location updates; the settings check only needs location to be on.
 */
public class LocationRequest {
}
