/*
 * Checks the program tab on a connected COM-DEX. A tap and a long press on the next-program button
 * each write one PI_COMMAND. The hold hint follows the Have Zen flag stored in comdex_prefs_file,
 * and the battery shortcut is redrawn on resume. An A2DP profile locks the program controls until
 * the profile returns to Idle.
 */
package com.dornevia.comdex;

import android.widget.ImageView;

import com.dornevia.comdex.gatt.comdex.ComDexCharacteristicAttributes;
import com.dornevia.comdex.gatt.comdex.ComDexManager;
import com.dornevia.comdex.gatt.comdex.ComDexValues;
import com.dornevia.comdex.model.ApplicationState;
import com.dornevia.comdex.model.ProfileStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The PROGRAM tab: next program, Normal/Zen, the way to Free Focus. */
@RunWith(RobolectricTestRunner.class)
public class ProgramFragmentTest extends ControlScreens {

    @Test
    public void tapSelectsTheNextProgramAndLongPressSwitchesNormalZen() throws InterruptedException {
        startConnected(false);
        selectTab(PROGRAM);

        press(R.id.next_program_comdex_btn);
        // A tap writes NEXT_PROGRAM.
        assertArrayEquals(ComDexValues.NEXT_PROGRAM, comDex.lastWrite(ComDexCharacteristicAttributes.PI_COMMAND));

        longPress(R.id.next_program_comdex_btn);
        assertArrayEquals(ComDexValues.CHANGE_PROGRAM_MODE, comDex.lastWrite(ComDexCharacteristicAttributes.PI_COMMAND));
        // The long press must not also send the tap's command: two writes in all, one for each
        // gesture.
        assertEquals(2, comDex.writes(ComDexCharacteristicAttributes.PI_COMMAND).size());
    }

    @Test
    public void theHoldTextIsOnOnlyWithHaveZen() throws InterruptedException {
        startConnected(false);
        selectTab(PROGRAM);
        // The hint is disabled while Have Zen is off, which is its default.
        assertFalse(view(R.id.hold_to_select_deselect_z_txt).isEnabled());

        openMore(R.string.more_settings);
        tap(R.id.have_zen_layout);
        // Tapping the Have Zen row in Settings stores zen_program as true.
        assertTrue(app.getSharedPreferences("comdex_prefs_file", 0).getBoolean("zen_program", false));
        selectTab(PROGRAM);
        assertTrue(view(R.id.hold_to_select_deselect_z_txt).isEnabled());
    }

    @Test
    public void onResumeTheBatteryShortcutFollowsTheCurrentState() throws InterruptedException {
        startConnected(false);
        selectTab(PROGRAM);
        readBattery(10);
        // A battery of 10 has already been read. After pause and resume the shortcut must show
        // level 1, the same band that 20 gives in the sound tab test, and must take clicks.
        ComDexManager.setApplicationPreviousState(ApplicationState.START_CONNECTING); // the state before ready
        controller.pause().resume();
        idle();
        assertEquals(1, ((ImageView) view(R.id.battery_info_img)).getDrawable().getLevel());
        assertTrue(view(R.id.comdex_battery_layout).hasOnClickListeners());
    }

    @Test
    public void aStreamingProfileDisablesTheProgramsAndFreeFocus() throws InterruptedException {
        startConnected(false);
        selectTab(PROGRAM);
        profile(ProfileStatus.A2DP.getValue());
        assertFalse(view(R.id.next_program_comdex_btn).isEnabled());
        // The Free Focus row becomes unclickable rather than disabled.
        assertFalse(view(R.id.free_focus_layout).isClickable());

        profile(ProfileStatus.Idle.getValue());
        assertTrue(view(R.id.next_program_comdex_btn).isEnabled());
        assertTrue(view(R.id.free_focus_layout).isClickable());
    }
}
