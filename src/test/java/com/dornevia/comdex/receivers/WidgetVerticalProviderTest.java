/*
 * Checks the vertical widget the same way as the horizontal one, using WidgetTestBase to place,
 * connect, tap and read views. The buttons enable on connect. Profile 3 moves volume to the
 * phone's music stream and makes mute a room switch, and profile 4 disables them. The Zen button
 * appears with its setting, and the battery warning appears on a low read and opens the status
 * screen.
 */
package com.dornevia.comdex.receivers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioManager;

import com.dornevia.comdex.R;
import com.dornevia.comdex.gatt.comdex.ComDexCharacteristicAttributes;
import com.dornevia.comdex.gatt.comdex.ComDexValues;

import org.junit.Test;

/** The vertical widget with the app connected to the stand-in COM-DEX. */
public class WidgetVerticalProviderTest extends WidgetTestBase {

    @Test
    public void buttonsEnableWithTheConnectionAndTheProfile() {
        // Unconnected, plus, mute and next program show their disable variants.
        place(WidgetVerticalProvider.class, R.layout.widget_vertical_layout);
        assertTrue(shown(R.id.widget_plus_btn_disable));
        assertTrue(shown(R.id.widget_mute_btn_disable));
        assertTrue(shown(R.id.widget_next_pr_up_btn_disable));

        // Connecting enables them, and mute shows the speaker icon.
        connect();
        assertTrue(shown(R.id.widget_plus_btn));
        assertTrue(shown(R.id.widget_next_pr_up_btn));
        assertEquals(R.drawable.speaker_widget_icons, imageOf(R.id.widget_mute_btn));

        // In music next program is disabled and mute becomes the room-on icon.
        profile(3);
        assertTrue(shown(R.id.widget_next_pr_up_btn_disable));
        assertEquals(R.drawable.room_on_widget, imageOf(R.id.widget_mute_btn));

        // Profile 4 disables the volume and mute buttons.
        profile(4);
        assertTrue(shown(R.id.widget_minus_btn_disable));
        assertTrue(shown(R.id.widget_mute_btn_disable));
    }

    @Test
    public void whileIdleTheButtonsCommandTheDevice() {
        place(WidgetVerticalProvider.class, R.layout.widget_vertical_layout);
        connect();

        // While idle each button sends its PI_COMMAND.
        tap(R.id.widget_plus_btn);
        assertArrayEquals(ComDexValues.VOL_UP_CMD, comDex.lastWrite(ComDexCharacteristicAttributes.PI_COMMAND));
        tap(R.id.widget_minus_btn);
        assertArrayEquals(ComDexValues.VOL_DW_CMD, comDex.lastWrite(ComDexCharacteristicAttributes.PI_COMMAND));
        tap(R.id.widget_next_pr_up_btn);
        assertArrayEquals(ComDexValues.NEXT_PROGRAM, comDex.lastWrite(ComDexCharacteristicAttributes.PI_COMMAND));
        // One mute tap adds 22 PI_COMMAND writes, counted from here.
        int before = comDex.writes(ComDexCharacteristicAttributes.PI_COMMAND).size();
        tap(R.id.widget_mute_btn);
        assertEquals(before + 22, comDex.writes(ComDexCharacteristicAttributes.PI_COMMAND).size());
    }

    @Test
    public void inMusicTheVolumeIsThePhonesAndMuteSwitchesTheRoom() {
        place(WidgetVerticalProvider.class, R.layout.widget_vertical_layout);
        connect();
        profile(3);
        // midVolume sets 5, so one plus tap should read 6; no PI_COMMAND is sent in music.
        int music = midVolume(AudioManager.STREAM_MUSIC);

        tap(R.id.widget_plus_btn);
        assertEquals(music + 1, volume(AudioManager.STREAM_MUSIC));
        assertNull(comDex.lastWrite(ComDexCharacteristicAttributes.PI_COMMAND));

        // In music mute writes 0 to MICROPHONE_CONTROL and shows room off.
        tap(R.id.widget_mute_btn);
        assertArrayEquals(new byte[]{0}, comDex.lastWrite(ComDexCharacteristicAttributes.MICROPHONE_CONTROL));
        assertEquals(R.drawable.room_off_widget, imageOf(R.id.widget_mute_btn));
    }

    @Test
    public void theNormalZenButtonFollowsTheSettingAndSwitchesTheMode() {
        place(WidgetVerticalProvider.class, R.layout.widget_vertical_layout);
        connect();
        assertFalse(shown(R.id.widget_change_program_mode_layout));

        // The preference is committed, then announced, as the Settings switch does it.
        app.getSharedPreferences("comdex_prefs_file", 0).edit().putBoolean("zen_program", true).commit();
        app.sendBroadcast(new Intent("com.dornevia.comdex.application.HAVE_ZEN_PLUS_CHANGE"));
        idle();
        assertTrue(shown(R.id.widget_change_program_mode_layout));
        tap(R.id.widget_change_program_mode_btn);
        assertArrayEquals(ComDexValues.CHANGE_PROGRAM_MODE, comDex.lastWrite(ComDexCharacteristicAttributes.PI_COMMAND));
    }

    @Test
    public void theBatteryWarningShowsWhenLowAndOpensStatus() {
        place(WidgetVerticalProvider.class, R.layout.widget_vertical_layout);
        connect();
        // 21 shows no warning, 5 shows it.
        readBattery(21);
        assertFalse(shown(R.id.widget_battery_info_layout));

        readBattery(5);
        assertTrue(shown(R.id.widget_battery_info_layout));
        Intent started = tapToStart(R.id.widget_battery_info_layout);
        assertTrue(started.getBooleanExtra("StatusFragment", false));
        // The logo opens the app without the StatusFragment extra.
        assertFalse(tapToStart(R.id.widget_comdex_logo_layout).hasExtra("StatusFragment"));
    }
}
