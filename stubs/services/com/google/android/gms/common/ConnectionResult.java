/*
 * Stand-in for Google Play services' location-settings client API (the served library only talks
 * to the Play services program on a phone). It answers from the phone's own location setting.
 */
package com.google.android.gms.common;

/**
 * Why a GoogleApiClient could not connect. The stand-in client always connects, so none is made.
 */
public final class ConnectionResult {
}
