/*
 * Callback contract for a device manager, adding device-specific notifications to the inherited
 * GATT callbacks. Status readings arrive as boxed Integer codes, identifiers and revisions arrive
 * as strings, and connection progress arrives as an ApplicationState.
 */
package com.dornevia.comdex.gatt.comdex;

import com.dornevia.comdex.gatt.IGattManagerCallbacks;
import com.dornevia.comdex.model.ApplicationState;

public interface IComDexManagerCallbacks extends IGattManagerCallbacks {


    /**
     * The raw Integer codes can be mapped to model enums such as ChargingStatus or BoostMediaGain
     * through their getStatusByValue lookups.
     */
    void onCurrentProfileReceived(Integer value);

    void onMicrophoneStatusReceived(Integer value);

    void onChargingStatusReceived(Integer value);

    void onActivateAppReceived(Integer value);

    void onEnhanceSpeechStatusReceived(Integer value);

    void onNeckloopStatusReceived(Integer value);

    void onBatteryValueReceived(Integer value);

    void onBoostMediaVolumeStatusReceived(Integer value);

    void onAppStatusChange(ApplicationState applicationState);

    void onSerialNumberReceived(String serialNo);

    void onCdrmConnectedInfoReceived(String cdrmInfo);

    void onSoftwareRevisionReceived(String softwareRevisionNo);
}
