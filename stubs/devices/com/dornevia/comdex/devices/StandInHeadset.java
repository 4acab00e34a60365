package com.dornevia.comdex.devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothHeadset;

/**
 * STAND-IN, not a real profile: the phone's hands-free (headset) profile, Robolectric's own
 * shadow plus the link to the stand-in COM-DEX (test source root only; loaded for every test by
 * src/test/resources/robolectric.properties). A vendor-specific result code that the app sends
 * to the connected COM-DEX reaches StandInComDex, which answers as the device does.
 */
@Implements(BluetoothHeadset.class)
public class StandInHeadset extends ShadowBluetoothHeadset {

    @Implementation
    @Override
    protected boolean sendVendorSpecificResultCode(BluetoothDevice device, String command, String arg) {
        boolean sent = super.sendVendorSpecificResultCode(device, command, arg);
        StandInComDex comDex = StandInDevices.comDex();
        if (sent && comDex != null && comDex.device().equals(device)) {
            comDex.receiveResultCode(command, arg);
        }
        return sent;
    }
}
