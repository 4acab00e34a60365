/*
 * Tests the sound tab, whose buttons act either on Android audio streams or on the device,
 * depending on the profile reported. With A2DP they step the music stream, with HFP they step
 * stream 6, and when Idle they write volume commands to PI_COMMAND. StreamAdjustments is a
 * Robolectric shadow installed through @Config that records each adjustStreamVolume call as stream
 * plus direction in a static list. startOnSoundTab clears that list before every test because it
 * is shared. Further tests cover the room toggle, the CDRM streaming profile that turns the
 * controls off, the help labels, and the battery shortcut's bands and its click through to Status.
 */
package com.dornevia.comdex;

import android.content.Intent;
import android.media.AudioManager;
import android.view.View;

import com.dornevia.comdex.gatt.comdex.ComDexCharacteristicAttributes;
import com.dornevia.comdex.gatt.comdex.ComDexManager;
import com.dornevia.comdex.gatt.comdex.ComDexValues;
import com.dornevia.comdex.model.ApplicationState;
import com.dornevia.comdex.model.ProfileStatus;
import com.dornevia.comdex.ui.custom.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SOUND tab: volume, mute, room and help labels, with the stand-in COM-DEX. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RemoteFragmentTest.StreamAdjustments.class)
public class RemoteFragmentTest extends ControlScreens {

    /** Robolectric's audio manager, also noting each step asked for (it keeps no volume of stream 6). */
    @Implements(AudioManager.class)
    public static class StreamAdjustments extends ShadowAudioManager {
        /**
         * Shared by all tests in the class; cleared in startOnSoundTab and before each sequence
         * that is measured.
         */
        static final List<String> steps = new ArrayList<>();

        @Implementation
        @Override
        protected void adjustStreamVolume(int streamType, int direction, int flags) {
            // For example, raising stream 6 records "6+"; any direction other than ADJUST_RAISE is
            // recorded as "-".
            steps.add(streamType + (direction == AudioManager.ADJUST_RAISE ? "+" : "-"));
            // Still hands on to the base shadow, so the music stream's volume really changes, as
            // the checks for 6 and 4 require.
            super.adjustStreamVolume(streamType, direction, flags);
        }
    }

    private void startOnSoundTab(int profile) throws InterruptedException {
        StreamAdjustments.steps.clear();
        startConnected(false);
        // No selectTab here: these tests work on the tab that is showing after connecting.
        profile(profile);
    }

    @Test
    public void roomTapFlipsTheButtonAndSwitchesTheMicrophone() throws InterruptedException {
        startOnSoundTab(ProfileStatus.A2DP.getValue());
        FloatingActionButton room = view(R.id.room);
        assertTrue(room.isEnabled());
        assertFalse(room.isChecked());

        tap(R.id.room);
        assertTrue(room.isChecked());
        // The checked state must also reach the drawable state, not just isChecked.
        assertTrue(hasCheckedState(room));
        // Room on writes 0 to MICROPHONE_CONTROL, and room off writes 1.
        assertEquals(0, lastByte(comDex.lastWrite(ComDexCharacteristicAttributes.MICROPHONE_CONTROL)));

        tap(R.id.room);
        assertFalse(room.isChecked());
        assertFalse(hasCheckedState(room));
        assertEquals(1, lastByte(comDex.lastWrite(ComDexCharacteristicAttributes.MICROPHONE_CONTROL)));
    }

    @Test
    public void volumeMovesTheMusicStreamInA2dpAndTheCallStreamInHfp() throws InterruptedException {
        startOnSoundTab(ProfileStatus.A2DP.getValue());
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Starts at 5 so every step shows: one raise gives 6, then two lowers give 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        press(R.id.plus);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        press(R.id.minus);
        press(R.id.minus);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        profile(ProfileStatus.HFP.getValue());
        StreamAdjustments.steps.clear();
        press(R.id.plus);
        press(R.id.minus);
        // In HFP each press steps stream 6 once in its direction, and nothing is written to
        // PI_COMMAND.
        assertEquals("[6+, 6-]", StreamAdjustments.steps.toString());
        assertNull(comDex.lastWrite(ComDexCharacteristicAttributes.PI_COMMAND));
    }

    @Test
    public void longPressOnMinusMutesTheStreamOfTheProfile() throws InterruptedException {
        startOnSoundTab(ProfileStatus.HFP.getValue());
        longPress(R.id.minus);
        // A long press on minus lowers stream 6 sixteen times, and the last recorded step is still
        // a lower.
        assertEquals(16, StreamAdjustments.steps.size());
        assertEquals("6-", StreamAdjustments.steps.get(15));

        StreamAdjustments.steps.clear();
        longPress(R.id.plus);
        // A long press on plus adjusts nothing.
        assertTrue(StreamAdjustments.steps.isEmpty());
    }

    @Test
    public void whenIdleTheButtonsCommandTheDevice() throws InterruptedException {
        startOnSoundTab(ProfileStatus.Idle.getValue());
        press(R.id.plus);
        assertArrayEquals(ComDexValues.VOL_UP_CMD, comDex.lastWrite(ComDexCharacteristicAttributes.PI_COMMAND));
        press(R.id.minus);
        assertArrayEquals(ComDexValues.VOL_DW_CMD, comDex.lastWrite(ComDexCharacteristicAttributes.PI_COMMAND));

        longPress(R.id.minus);
        // One write for the plus tap, one for the minus tap and 22 for the long press on minus.
        assertEquals(1 + 1 + 22, comDex.writes(ComDexCharacteristicAttributes.PI_COMMAND).size());
        // When Idle, no Android stream is touched.
        assertTrue(StreamAdjustments.steps.isEmpty());
    }

    @Test
    public void eachProfileEnablesItsControls() throws InterruptedException {
        startOnSoundTab(ProfileStatus.Idle.getValue());
        assertEnabled(true, false);

        profile(ProfileStatus.A2DP.getValue());
        assertEnabled(true, true);

        // The CDRM's stream (the CDRM reports it through the COM-DEX profile).
        profile(ProfileStatus.CDRM_STREAMING.getValue());
        // During CDRM streaming, volume and room are both off and minus loses its long press; a
        // tap on the disabled room neither checks it nor writes.
        assertEnabled(false, false);
        assertFalse(view(R.id.minus).isLongClickable());
        tap(R.id.room);
        assertFalse(((FloatingActionButton) view(R.id.room)).isChecked());
        assertNull(comDex.lastWrite(ComDexCharacteristicAttributes.MICROPHONE_CONTROL));
    }

    @Test
    public void helpLabelsFollowKeepHelpTexts() throws InterruptedException {
        startOnSoundTab(ProfileStatus.Idle.getValue());
        assertEquals(View.VISIBLE, view(R.id.more_sound).getVisibility());

        openMore(R.string.more_settings);
        // Tapping the Keep help texts row switches it away from its default, under which the
        // labels show.
        tap(R.id.keep_help_text_layout);
        selectTab(SOUND);
        for (int id : new int[]{R.id.more_sound, R.id.less_sound, R.id.hold_to_mute, R.id.surroundings}) {
            assertEquals(View.GONE, view(id).getVisibility());
        }
    }

    @Test
    public void theBatteryShortcutShowsTheLowBandsAndOpensStatus() throws InterruptedException {
        startOnSoundTab(ProfileStatus.Idle.getValue());
        View battery = view(R.id.comdex_battery_layout);
        // Level 0 before any battery reading, and no click.
        assertEquals(0, batteryLevel());
        assertFalse(battery.hasOnClickListeners());

        // Bands as traced: 20 gives 1, 5 gives 2 and 21 gives 0; only the low bands take a click,
        // and 21 removes it again.
        readBattery(20);
        assertEquals(1, batteryLevel());
        readBattery(5);
        assertEquals(2, batteryLevel());
        readBattery(21);
        assertEquals(0, batteryLevel());
        assertFalse(battery.hasOnClickListeners());

        readBattery(6);
        battery.performClick();
        // The click only records the intent, so the test passes it to the running activity itself
        // through newIntent.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertTrue(started.getBooleanExtra("StatusFragment", false));
        controller.newIntent(started);
        idle();
        assertTrue(in(R.id.content_frame) instanceof StatusFragment);
    }

    @Test
    public void onResumeTheBatteryShortcutFollowsTheCurrentState() throws InterruptedException {
        startOnSoundTab(ProfileStatus.Idle.getValue());
        readBattery(10);
        // Same check as in ProgramFragmentTest, here on the sound tab.
        ComDexManager.setApplicationPreviousState(ApplicationState.START_CONNECTING); // the state before ready
        controller.pause().resume();
        idle();
        assertEquals(1, batteryLevel());
        assertTrue(view(R.id.comdex_battery_layout).hasOnClickListeners());
    }

    private int batteryLevel() {
        // The drawable level of the battery image encodes the band.
        return ((android.widget.ImageView) view(R.id.battery_info_img)).getDrawable().getLevel();
    }

    /**
     * volume covers plus and minus; room covers the room button and the surroundings label.
     */
    private void assertEnabled(boolean volume, boolean room) {
        assertEquals(volume, view(R.id.plus).isEnabled());
        assertEquals(volume, view(R.id.minus).isEnabled());
        assertEquals(room, view(R.id.room).isEnabled());
        assertEquals(room, view(R.id.surroundings).isEnabled());
    }

    private static boolean hasCheckedState(View view) {
        // Scans the drawable state for state_checked, which is what the button's images are chosen
        // by.
        for (int state : view.getDrawableState()) {
            if (state == android.R.attr.state_checked) {
                return true;
            }
        }
        return false;
    }
}
