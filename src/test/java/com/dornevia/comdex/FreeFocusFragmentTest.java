/*
 * Checks the Free Focus page, opened from the PROGRAM tab with no CDRM. BUTTONS, LABELS and
 * COMMANDS are parallel arrays: index i pairs a direction's button, its label and the command it
 * must send. Each tap is expected to add two PI_COMMAND writes, ROOM_ON and then the direction's
 * command. Exactly one button and its label may be checked and selected at a time. A streaming
 * profile disables all five buttons, and the info icon opens a dialog that its positive button
 * dismisses.
 */
package com.dornevia.comdex;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;

import com.dornevia.comdex.gatt.comdex.ComDexCharacteristicAttributes;
import com.dornevia.comdex.gatt.comdex.ComDexValues;
import com.dornevia.comdex.model.ProfileStatus;
import com.dornevia.comdex.ui.custom.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Free Focus: the five microphone directions and the info dialog. */
@RunWith(RobolectricTestRunner.class)
public class FreeFocusFragmentTest extends ControlScreens {

    private static final int[] BUTTONS = {R.id.focus_omni, R.id.focus_front, R.id.focus_back, R.id.focus_left, R.id.focus_right};
    private static final int[] LABELS = {R.id.omni_txt, R.id.front_txt, R.id.back_txt, R.id.left_txt, R.id.right_txt};
    private static final byte[][] COMMANDS = {ComDexValues.FREE_FOCUS_OMNI, ComDexValues.FREE_FOCUS_FRONT,
            ComDexValues.FREE_FOCUS_REAR, ComDexValues.FREE_FOCUS_LEFT, ComDexValues.FREE_FOCUS_RIGHT};

    private void openFreeFocus() throws InterruptedException {
        // False skips the 2.6 s CDRM wait, which this page does not need.
        startConnected(false);
        selectTab(PROGRAM);
        tap(R.id.free_focus_layout);
    }

    @Test
    public void eachDirectionSendsItsCommandAndShowsAsTheOnlyOneSelected() throws InterruptedException {
        openFreeFocus();
        for (int i = 0; i < BUTTONS.length; i++) {
            tap(BUTTONS[i]);
            List<byte[]> writes = comDex.writes(ComDexCharacteristicAttributes.PI_COMMAND);
            // Writes accumulate over the loop. After the third button (i = 2) there are 6 writes,
            // with ROOM_ON at index 4 and FREE_FOCUS_REAR at index 5.
            assertEquals(2 * (i + 1), writes.size());
            assertArrayEquals(ComDexValues.ROOM_ON, writes.get(2 * i));
            assertArrayEquals(COMMANDS[i], writes.get(2 * i + 1));
            // Every pass checks all five buttons, so the previously chosen one must have lost its
            // checked state, its selected state and its label's selected state.
            for (int j = 0; j < BUTTONS.length; j++) {
                FloatingActionButton button = view(BUTTONS[j]);
                assertEquals(i == j, button.isChecked());
                assertEquals(i == j, button.isSelected());
                assertEquals(i == j, view(LABELS[j]).isSelected());
            }
        }
    }

    @Test
    public void aStreamingProfileDisablesEveryDirection() throws InterruptedException {
        openFreeFocus();
        // HFP is reported through CURRENT_PROFILE, as when a call starts.
        profile(ProfileStatus.HFP.getValue());
        for (int id : BUTTONS) {
            assertFalse(view(id).isEnabled());
            // FloatingActionButton.performClick toggles only while enabled, so a tap on a disabled
            // button leaves it unchecked.
            tap(id);
            assertFalse(((FloatingActionButton) view(id)).isChecked());
        }
        // No PI_COMMAND may be written at all while streaming, not even ROOM_ON.
        assertTrue(comDex.writes(ComDexCharacteristicAttributes.PI_COMMAND).isEmpty());
    }

    @Test
    public void theInfoIconOpensTheFreeFocusText() throws InterruptedException {
        openFreeFocus();
        tap(R.id.info_image);
        // The info dialog fragment is found by the tag "FreeFocusFragment".
        DialogFragment info = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FreeFocusFragment");
        assertTrue(info.getDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Tapping the positive button and idling must close the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }
}
