/*
 * Callbacks for the CDRM's values: battery, firmware revision, serial number, streaming,
 * microphone gain, LED and charging status, added to the generic GATT connection callbacks.
 */
package com.dornevia.comdex.gatt.cdrm;

import com.dornevia.comdex.gatt.IGattManagerCallbacks;

public interface ICDRMManagerCallbacks extends IGattManagerCallbacks {

    void onBatteryValueReceived(Integer batteryValue);
    void onSoftwareRevisionReceived(String value);
    void onSerialNumberReceived(String value);
    void onStreamingStatusReceived(Integer streamingStatus);
    void onMicrophoneGainReceived(Integer value);
    void onLedStatusReceived(Integer value);
    void onChargingStatusReceived(Integer value);

}
