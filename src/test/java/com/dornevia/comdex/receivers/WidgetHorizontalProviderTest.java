/*
 * Checks the horizontal widget against the COM-DEX's recorded writes and the phone's audio
 * volumes, using WidgetTestBase helpers. The buttons are on their disable variants until connect.
 * While idle, plus, minus, next program and mute send PI_COMMAND writes; profile 3 (music) and 2
 * (a call) move volume to the phone and turn mute into a room switch; profile 4 disables them. The
 * Zen button follows a shared preference and its broadcast, and the battery warning follows the
 * level read.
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

/** The horizontal widget with the app connected to the stand-in COM-DEX. */
public class WidgetHorizontalProviderTest extends WidgetTestBase {

    @Test
    public void buttonsEnableWithTheConnectionAndTheProfile() throws InterruptedException {
        // Unconnected, only the disable variants are visible.
        place(WidgetHorizontalProvider.class, R.layout.widget_horizontal_layout);
        assertFalse(shown(R.id.widget_plus_btn));
        assertTrue(shown(R.id.widget_plus_btn_disable));
        assertTrue(shown(R.id.widget_mute_btn_disable));
        assertTrue(shown(R.id.widget_next_pr_up_btn_disable));

        // Connecting enables the buttons, and mute shows the speaker icon.
        connect();
        assertTrue(shown(R.id.widget_plus_btn));
        assertTrue(shown(R.id.widget_minus_btn));
        assertTrue(shown(R.id.widget_next_pr_up_btn));
        assertEquals(R.drawable.speaker_widget_icons, imageOf(R.id.widget_mute_btn));

        profile(3); // A2DP: no program change, the mute button becomes room
        assertTrue(shown(R.id.widget_plus_btn));
        assertTrue(shown(R.id.widget_next_pr_up_btn_disable));
        assertEquals(R.drawable.room_on_widget, imageOf(R.id.widget_mute_btn));

        profile(4); // CDRM streaming: everything off
        assertTrue(shown(R.id.widget_plus_btn_disable));
        assertTrue(shown(R.id.widget_mute_btn_disable));

        // The sleep between idles lets work the app runs on real-time timers follow the dropped
        // link; a later profile report then leaves the buttons disabled.
        comDex.dropLink();
        idle();
        Thread.sleep(1500);
        idle();
        profile(1);
        assertTrue(shown(R.id.widget_plus_btn_disable));
        assertTrue(shown(R.id.widget_next_pr_up_btn_disable));
    }

    @Test
    public void whileIdleTheButtonsCommandTheDevice() {
        place(WidgetHorizontalProvider.class, R.layout.widget_horizontal_layout);
        connect();

        // Each tap while idle is one PI_COMMAND write of the matching command.
        tap(R.id.widget_plus_btn);
        assertArrayEquals(ComDexValues.VOL_UP_CMD, comDex.lastWrite(ComDexCharacteristicAttributes.PI_COMMAND));
        tap(R.id.widget_minus_btn);
        assertArrayEquals(ComDexValues.VOL_DW_CMD, comDex.lastWrite(ComDexCharacteristicAttributes.PI_COMMAND));
        tap(R.id.widget_next_pr_up_btn);
        assertArrayEquals(ComDexValues.NEXT_PROGRAM, comDex.lastWrite(ComDexCharacteristicAttributes.PI_COMMAND));
        // Counted from here so earlier writes don't matter: one mute tap makes 22 PI_COMMAND
        // writes, the last a VOL_DW_CMD.
        int before = comDex.writes(ComDexCharacteristicAttributes.PI_COMMAND).size();
        tap(R.id.widget_mute_btn);
        assertEquals(before + 22, comDex.writes(ComDexCharacteristicAttributes.PI_COMMAND).size());
        assertArrayEquals(ComDexValues.VOL_DW_CMD, comDex.lastWrite(ComDexCharacteristicAttributes.PI_COMMAND));
    }

    @Test
    public void inMusicTheVolumeIsThePhonesAndMuteSwitchesTheRoom() {
        place(WidgetHorizontalProvider.class, R.layout.widget_horizontal_layout);
        connect();
        profile(3);
        int music = midVolume(AudioManager.STREAM_MUSIC);

        // In music each volume tap moves the phone's music stream one step, 5 to 6 and back. A
        // null lastWrite shows that no PI_COMMAND was sent since connect.
        tap(R.id.widget_plus_btn);
        assertEquals(music + 1, volume(AudioManager.STREAM_MUSIC));
        tap(R.id.widget_minus_btn);
        assertEquals(music, volume(AudioManager.STREAM_MUSIC));
        assertNull(comDex.lastWrite(ComDexCharacteristicAttributes.PI_COMMAND));

        // Mute now writes MICROPHONE_CONTROL, 0 then 1, with the room icon off then on.
        tap(R.id.widget_mute_btn);
        assertArrayEquals(new byte[]{0}, comDex.lastWrite(ComDexCharacteristicAttributes.MICROPHONE_CONTROL));
        assertEquals(R.drawable.room_off_widget, imageOf(R.id.widget_mute_btn));
        tap(R.id.widget_mute_btn);
        assertArrayEquals(new byte[]{1}, comDex.lastWrite(ComDexCharacteristicAttributes.MICROPHONE_CONTROL));
        assertEquals(R.drawable.room_on_widget, imageOf(R.id.widget_mute_btn));
    }

    @Test
    public void inACallTheVolumeStaysOnThePhoneAndMuteSwitchesTheRoom() {
        place(WidgetHorizontalProvider.class, R.layout.widget_horizontal_layout);
        connect();
        profile(2);
        int music = midVolume(AudioManager.STREAM_MUSIC);

        tap(R.id.widget_minus_btn); // the call's stream (Robolectric keeps no volume for it)
        // The music stream is unchanged, so the tap went to another stream and not to the device.
        assertEquals(music, volume(AudioManager.STREAM_MUSIC));
        assertNull(comDex.lastWrite(ComDexCharacteristicAttributes.PI_COMMAND));

        tap(R.id.widget_mute_btn);
        assertArrayEquals(new byte[]{0}, comDex.lastWrite(ComDexCharacteristicAttributes.MICROPHONE_CONTROL));
        assertEquals(R.drawable.room_off_widget, imageOf(R.id.widget_mute_btn));
    }

    @Test
    public void theNormalZenButtonFollowsTheSettingAndSwitchesTheMode() {
        place(WidgetHorizontalProvider.class, R.layout.widget_horizontal_layout);
        connect();
        // The Zen button stays hidden until the setting is on.
        assertFalse(shown(R.id.widget_change_program_mode_layout));

        haveZen();
        assertTrue(shown(R.id.widget_change_program_mode_layout));
        tap(R.id.widget_change_program_mode_btn);
        assertArrayEquals(ComDexValues.CHANGE_PROGRAM_MODE, comDex.lastWrite(ComDexCharacteristicAttributes.PI_COMMAND));

        // In music the Zen button shows its disable variant.
        profile(3);
        assertTrue(shown(R.id.widget_change_program_mode_btn_disable));
        assertFalse(shown(R.id.widget_change_program_mode_btn));
    }

    @Test
    public void theBatteryWarningShowsAtTwentyAndFivePercentAndOpensStatus() {
        place(WidgetHorizontalProvider.class, R.layout.widget_horizontal_layout);
        connect();
        // The boundary traced: 21 shows no warning, 20 shows the low image, and 5 shows the
        // critical one.
        readBattery(21);
        assertFalse(shown(R.id.widget_battery_info_layout));

        readBattery(20);
        assertTrue(shown(R.id.widget_battery_info_layout));
        assertEquals(R.drawable.widget_battery_low, warningImage());
        readBattery(5);
        assertEquals(R.drawable.widget_battery_critical, warningImage());
        Intent started = tapToStart(R.id.widget_battery_info_layout);
        assertTrue(started.getBooleanExtra("StatusFragment", false));
    }

    @Test
    public void logoAndTitleOpenTheApp() {
        place(WidgetHorizontalProvider.class, R.layout.widget_horizontal_layout);

        // Both shortcuts open the app without the StatusFragment extra, even with no device
        // connected.
        assertFalse(tapToStart(R.id.widget_comdex_logo_layout).hasExtra("StatusFragment"));
        assertFalse(tapToStart(R.id.widget_title_layout).hasExtra("StatusFragment"));
    }

    /** As the "have Zen" switch of Settings does it. */
    private void haveZen() {
        // The preference is committed before the broadcast, so whatever the broadcast reaches
        // reads the new value.
        app.getSharedPreferences("comdex_prefs_file", 0).edit().putBoolean("zen_program", true).commit();
        app.sendBroadcast(new Intent("com.dornevia.comdex.application.HAVE_ZEN_PLUS_CHANGE"));
        idle();
    }
}
