/*
 * Checks the About screen, opened from the MORE tab, against the values the two devices hold. It
 * covers both devices connected, values that change or arrive while the screen is open, and demo
 * mode. The ControlScreens helpers start the app, open the entry and read the text views; text(id)
 * returns a TextView's text as a String.
 */
package com.dornevia.comdex;

import android.view.View;

import com.dornevia.comdex.bluetooth.BluetoothHelper;
import com.dornevia.comdex.devices.StandInCdrm;
import com.dornevia.comdex.devices.StandInComDex;
import com.dornevia.comdex.gatt.comdex.ComDexCharacteristicAttributes;
import com.dornevia.comdex.gatt.comdex.ComDexServiceAttributes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

/** About: the app's version, both devices' serial numbers and firmware. */
@RunWith(RobolectricTestRunner.class)
public class AboutDorneviaFragmentTest extends ControlScreens {

    @Test
    public void showsTheAppAndBothDevices() throws InterruptedException {
        // True makes startConnected wait 2.6 s for the CDRM, so its serial and firmware are
        // present when the screen opens.
        startConnected(true);
        openMore(R.string.more_about);
        assertEquals("1.0", text(R.id.app_version));
        assertEquals(activity.getString(R.string.application_id_1) + "1.0", text(R.id.app_id));
        assertEquals(StandInComDex.SERIAL, text(R.id.serial_no));
        // The firmware shows as major.minor with the last part in parentheses; for example, a
        // revision of "1.5.12" shows as "1.5 (12)".
        assertEquals("1.4 (07)", text(R.id.firmware_version));
        assertEquals(View.VISIBLE, view(R.id.cdrm_serial_number_layout).getVisibility());
        assertEquals(StandInCdrm.SERIAL, text(R.id.cdrm_serial_number));
        assertEquals("2.0 (05)", text(R.id.cdrm_firmware_version));
    }

    @Test
    public void valuesThatArriveWhileOpenAreShown() throws InterruptedException {
        // Without a CDRM reported, the CDRM rows start hidden.
        startConnected(false);
        openMore(R.string.more_about);
        assertEquals(View.GONE, view(R.id.cdrm_serial_number_layout).getVisibility());

        // Each reread changes the value on the device first and then makes the app read it, so the
        // read returns the new value.
        reread(ComDexCharacteristicAttributes.SERIAL_NUMBER_STRING, "CDX0042");
        reread(ComDexCharacteristicAttributes.SOFTWARE_REVISION_STRING, "1.5.12");
        assertEquals("CDX0042", text(R.id.serial_no));
        assertEquals("1.5 (12)", text(R.id.firmware_version));

        // Reporting a CDRM address mid-test repeats the connect wait from startConnected: idle,
        // 2.6 s, then idle again, so the CDRM's values reach the open screen.
        comDex.reportCdrm(StandInCdrm.ADDRESS);
        idle();
        Thread.sleep(2600);
        idle();
        assertEquals(View.VISIBLE, view(R.id.cdrm_firmware_version_layout).getVisibility());
        assertEquals(StandInCdrm.SERIAL, text(R.id.cdrm_serial_number));
    }

    @Test
    public void inDemoTheDevicesShowDemoMode() {
        // In demo mode both COM-DEX fields show the demo_mode string, while the app version is
        // still read.
        startDemo();
        openMore(R.string.more_about);
        String demo = activity.getString(R.string.demo_mode);
        assertEquals(demo, text(R.id.serial_no));
        assertEquals(demo, text(R.id.firmware_version));
        assertEquals("1.0", text(R.id.app_version));
    }

    /** The device holds a new value and the app reads it. */
    private void reread(String characteristic, String value) {
        comDex.change(characteristic, value.getBytes(StandardCharsets.UTF_8));
        // The read goes through the Device Information service, and the idle then delivers its
        // result on the main looper.
        BluetoothHelper.getInstance().invokeCharacteristic(ComDexServiceAttributes.DEVICE_INFORMATION, characteristic);
        idle();
    }
}
