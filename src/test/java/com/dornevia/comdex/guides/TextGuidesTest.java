/*
 * Opens each text guide from the MORE tab, checks its title and which texts are visible, then
 * returns with back. The connection guide depends on two inputs. The stored connection mode picks
 * the switch text. Once a COM-DEX is connected, the firmware revision it reports decides whether
 * the reset chapter replaces the mode part.
 */
package com.dornevia.comdex.guides;

import android.Manifest;
import android.net.ConnectivityManager;

import com.dornevia.comdex.R;
import com.dornevia.comdex.bluetooth.BluetoothHelper;
import com.dornevia.comdex.devices.StandInComDex;
import com.dornevia.comdex.devices.StandInDevices;
import com.dornevia.comdex.gatt.comdex.ComDexCharacteristicAttributes;
import com.dornevia.comdex.gatt.comdex.ComDexServiceAttributes;
import com.dornevia.comdex.model.ComDexDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app usage, COM-DEX connection, CDRM usage and CDRM connection guides. */
@RunWith(RobolectricTestRunner.class)
public class TextGuidesTest extends MoreScreens {

    @Test
    public void theFourGuidesOpenWithTheirTexts() {
        startInMoreTab(ConnectivityManager.TYPE_WIFI);

        openMoreEntry(R.string.more_usage_guide);
        assertEquals(activity.getString(R.string.app_usage_guide), title());
        assertTrue(showsText(R.string.guide_usage_sound_text));
        assertTrue(showsText(R.string.guide_usage_more_text));
        activity.onBackPressed();
        idle();

        // MainActivity stores BLUE as the first connection mode on this phone.
        openMoreEntry(R.string.more_connection_guide);
        assertEquals(activity.getString(R.string.comdex_connection_guide), title());
        assertTrue(showsText(R.string.guide_connection_pair_text));
        // With the first mode the guide shows switch_device_3, and without a connected device it
        // has no reset chapter.
        assertTrue(showsText(R.string.switch_device_3));
        assertFalse(showsText(R.string.guide_connection_reset_text));
        activity.onBackPressed();
        idle();

        openMoreEntry(R.string.more_cdrm_usage_guide);
        assertEquals(activity.getString(R.string.cdrm_usage_guide), title());
        assertTrue(showsText(R.string.guide_cdrm_usage_text));
        activity.onBackPressed();
        idle();

        openMoreEntry(R.string.more_cdrm_connection_guide);
        assertEquals(activity.getString(R.string.cdrm_connection_guide), title());
        assertTrue(showsText(R.string.guide_cdrm_connection_text));
        activity.onBackPressed();
        idle();
        assertTrue(moreListShown());
    }

    @Test
    public void theConnectionGuideTellsTheSwitchFromGreenMode() {
        // Stores mode 2 in the app's preferences before the activity starts, so it is the value
        // present at start.
        RuntimeEnvironment.getApplication().getSharedPreferences("comdex_prefs_file", 0).edit()
                .putInt("connection_mode_id", 2).commit();
        startInMoreTab(ConnectivityManager.TYPE_WIFI);
        openMoreEntry(R.string.more_connection_guide);
        assertTrue(showsText(R.string.switch_device_2));
    }

    @After
    public void forgetDevices() {
        // Clears the Bluetooth state the firmware test sets up, so it does not reach other tests.
        StandInDevices.forgetAppBluetoothState();
    }

    @Test
    public void theResetChapterReplacesTheModePartFromFirmware1_0_24() {
        StandInDevices.install();
        StandInDevices.startRequestedGattService();
        StandInComDex comDex = StandInDevices.comDex();
        comDex.reportCdrm(null);
        comDex.change(ComDexCharacteristicAttributes.SOFTWARE_REVISION_STRING, "1.0.24".getBytes(StandardCharsets.UTF_8));
        // Location is granted before start, so the scanner starts with it already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        start(ConnectivityManager.TYPE_WIFI);
        // As the scanner's row does.
        BluetoothHelper.getInstance().connect(new ComDexDevice(StandInComDex.NAME, StandInComDex.ADDRESS));
        idle();
        showMoreTab();

        openMoreEntry(R.string.more_connection_guide);
        assertTrue(showsText(R.string.guide_connection_reset_text));
        assertFalse(showsText(R.string.guide_connection_mode_title));
        activity.onBackPressed();
        idle();

        // As plain text, "1.0.9" sorts after "1.0.24", so this half passes only if the revision is
        // compared part by part as numbers.
        comDex.change(ComDexCharacteristicAttributes.SOFTWARE_REVISION_STRING, "1.0.9".getBytes(StandardCharsets.UTF_8));
        // The new value is read again so the app has it before the guide is reopened.
        BluetoothHelper.getInstance().invokeCharacteristic(ComDexServiceAttributes.DEVICE_INFORMATION,
                ComDexCharacteristicAttributes.SOFTWARE_REVISION_STRING);
        idle();
        openMoreEntry(R.string.more_connection_guide);
        assertFalse(showsText(R.string.guide_connection_reset_text));
        assertTrue(showsText(R.string.guide_connection_mode_title));
    }
}
