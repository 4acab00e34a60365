/*
 * Declares the connection, discovery, bonding and error events a GATT manager reports;
 * GattManagerCallbacks implements each one by sending a broadcast.
 */
package com.dornevia.comdex.gatt;

public interface IGattManagerCallbacks {

    void onDeviceConnecting(String deviceAddress, String deviceName);

    void onDeviceConnected(String deviceAddress, String deviceName);

    void onDeviceDisconnecting();

    void onDeviceDisconnected();

    void onLinklossOccur();

    void onServicesDiscovered(boolean optionalServicesFound);

    void onDeviceReady();

    void onDeviceNotSupported();

    void onBondingRequired();

    void onBonded();

    void onError(String message, int errorCode);
}
