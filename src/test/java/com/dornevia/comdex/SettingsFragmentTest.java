/*
 * Tests the settings screen and the service's foreground notification against the connected
 * devices from ControlScreens. Disconnecting must end the link, clear the stored device address,
 * stop the foreground notification and return to the scanner. The wallpaper chooser stores its
 * choice and sets the window background. The boost media volume row writes its characteristic,
 * follows device reports and shows only from firmware 1.2.51 on, and the CDRM row appears once the
 * COM-DEX reports a CDRM address.
 */
package com.dornevia.comdex;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Switch;

import com.dornevia.comdex.bluetooth.BluetoothHelper;
import com.dornevia.comdex.devices.StandInCdrm;
import com.dornevia.comdex.gatt.comdex.ComDexCharacteristicAttributes;
import com.dornevia.comdex.gatt.comdex.ComDexServiceAttributes;
import com.dornevia.comdex.model.ThemeStatus;
import com.dornevia.comdex.scanner.SearchIDexInBlueModeLollipopFragment1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings and the service's notification. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest extends ControlScreens {

    @Test
    public void disconnectEndsTheLinkTheNotificationAndTheTabs() throws InterruptedException {
        startConnected(false);
        // Once connected, the service runs in the foreground with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        openMore(R.string.more_settings);
        assertEquals(View.VISIBLE, view(R.id.disconnect_layout).getVisibility());
        // The demo row stays hidden while connected.
        assertEquals(View.GONE, view(R.id.device_demo_layout).getVisibility());

        tap(R.id.disconnect_layout);
        assertFalse(comDex.isConnected());
        // The stored address becomes an empty string rather than being removed, because a removed
        // key would return the default of null.
        assertEquals("", app.getSharedPreferences("comdex_prefs_file", 0).getString("device_address", null));
        // Sleeps 1.5 s of real time before idling, so that work due after that delay has come due
        // when the looper runs.
        Thread.sleep(1500);
        idle();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(in(R.id.search_content_frame) instanceof SearchIDexInBlueModeLollipopFragment1);
        assertEquals(View.GONE, view(R.id.tabs).getVisibility());
    }

    @Test
    public void theChosenWallpaperIsStoredAndShown() throws InterruptedException {
        startConnected(false);
        openMore(R.string.more_settings);
        tap(R.id.app_colour_layout);
        RecyclerView themes = view(R.id.theme_recycler);
        // One row for each ThemeStatus value, at positions that follow the enum ordinal.
        assertEquals(ThemeStatus.values().length, themes.getAdapter().getItemCount());

        RecyclerView.ViewHolder emerald = themes.findViewHolderForAdapterPosition(ThemeStatus.emerald_green.ordinal());
        emerald.itemView.findViewById(R.id.thumb_layout).performClick();
        idle();
        // The choice is stored by theme id, not by ordinal.
        assertEquals(ThemeStatus.emerald_green.getId(), app.getSharedPreferences("comdex_prefs_file", 0).getInt("selected_theme", -1));
        assertEquals(R.drawable.ny_emerald_green,
                shadowOf(activity.getWindow().getDecorView().getBackground()).getCreatedFromResId());
    }

    @Test
    public void boostMediaVolumeWritesTheDeviceAndFollowsItsReport() throws InterruptedException {
        // The firmware is reported before connecting, so Settings sees 1.2.51 and shows the row.
        firmware("1.2.51");
        startConnected(false);
        openMore(R.string.more_settings);
        Switch boost = view(R.id.boost_media_volume_switch);
        assertEquals(View.VISIBLE, view(R.id.boost_media_volume_layout).getVisibility());
        assertFalse(boost.isChecked());

        tap(R.id.boost_media_volume_layout);
        // Turning boost on writes 2 as the last byte.
        assertEquals(2, lastByte(comDex.lastWrite(ComDexCharacteristicAttributes.BOOST_MEDIA_VOLUME)));
        assertTrue(boost.isChecked());

        // The device turns it off by itself.
        comDex.change(ComDexCharacteristicAttributes.BOOST_MEDIA_VOLUME, 0);
        idle();
        assertFalse(boost.isChecked());
        // The device's report of 0 unchecks the switch without writing back, so there is still
        // just one write.
        assertEquals(1, comDex.writes(ComDexCharacteristicAttributes.BOOST_MEDIA_VOLUME).size());
    }

    @Test
    public void boostMediaVolumeShowsFromFirmware1_2_51() throws InterruptedException {
        startConnected(false);
        // Versions are compared field by field as numbers, not as strings: 1.10.0 shows even
        // though as a string it sorts below 1.2.51, and 0.9 has only two fields.
        String[] hidden = {"1.2.50", "1.1.99", "0.9"};
        String[] shown = {"1.2.51", "1.10.0", "2.0.1"};
        for (String version : hidden) {
            // The version is passed as the assertion message, so a failure names it.
            assertEquals(version, View.GONE, boostRowAfterFirmware(version));
        }
        for (String version : shown) {
            assertEquals(version, View.VISIBLE, boostRowAfterFirmware(version));
        }
    }

    @Test
    public void theCdrmRowAppearsWhenTheCdrmConnects() throws InterruptedException {
        startConnected(false);
        openMore(R.string.more_settings);
        assertEquals(View.GONE, view(R.id.cdrm_settings_layout).getVisibility());

        comDex.reportCdrm(StandInCdrm.ADDRESS);
        idle();
        // Waits 2.6 s of real time, then idles, before the row is expected.
        Thread.sleep(2600);
        idle();
        assertEquals(View.VISIBLE, view(R.id.cdrm_settings_layout).getVisibility());
        tap(R.id.cdrm_settings_layout);
        assertTrue(in(R.id.content_frame) instanceof CdrmSettingsFragment);
    }

    private void firmware(String version) {
        // Sets the value the device returns, as the UTF-8 bytes of the version.
        comDex.change(ComDexCharacteristicAttributes.SOFTWARE_REVISION_STRING, version.getBytes(StandardCharsets.UTF_8));
    }

    /** The device reports the firmware (the app reads it again), then Settings opens. */
    private int boostRowAfterFirmware(String version) {
        firmware(version);
        // Has the app's helper read the revision again so that the new value reaches the app.
        BluetoothHelper.getInstance().invokeCharacteristic(ComDexServiceAttributes.DEVICE_INFORMATION,
                ComDexCharacteristicAttributes.SOFTWARE_REVISION_STRING);
        idle();
        // Settings is reopened each time so the row is drawn for the new version.
        openMore(R.string.more_settings);
        return view(R.id.boost_media_volume_layout).getVisibility();
    }
}
