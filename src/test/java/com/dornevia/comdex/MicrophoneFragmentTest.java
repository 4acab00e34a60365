/*
 * Exercises the microphone tab against the devices that ControlScreens provides: comDex and cdrm
 * record each characteristic write the screen makes and can report changes back.
 * startConnected(true) is used where a CDRM should be present and startConnected(false) where it
 * is absent. The tests check that the streaming button switches the CDRM's stream status, that
 * room is enabled only while streaming, that the three gain buttons behave as a single choice, and
 * that a dropped CDRM link clears that choice.
 */
package com.dornevia.comdex;

import com.dornevia.comdex.gatt.cdrm.CDRMCharacteristicAttributes;
import com.dornevia.comdex.gatt.comdex.ComDexCharacteristicAttributes;
import com.dornevia.comdex.ui.custom.ComDexButtonView;
import com.dornevia.comdex.ui.custom.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The MICROPHONE tab: the CDRM's stream, room while streaming, microphone gain. */
@RunWith(RobolectricTestRunner.class)
public class MicrophoneFragmentTest extends ControlScreens {

    /**
     * A button's index is the gain byte it writes: low 0, medium 1, high 2, as the check inside
     * the loop compares gain with the last byte written.
     */
    private static final int[] GAINS = {R.id.btn_low, R.id.btn_medium, R.id.btn_high};

    @Test
    public void playStreamsTheCdrmAndRoomWorksWhileStreaming() throws InterruptedException {
        startConnected(true);
        selectTab(MICROPHONE);
        FloatingActionButton streaming = view(R.id.streaming);
        assertTrue(streaming.isEnabled());
        assertFalse(view(R.id.room).isEnabled());
        // The label reads Play until streaming starts and Pause while it runs.
        assertEquals(activity.getString(R.string.play), text(R.id.play_pause));

        tap(R.id.streaming);
        // Starting the stream writes 2 as the last byte of STREAM_STATUS, and stopping it writes
        // 1.
        assertEquals(2, lastByte(cdrm.lastWrite(CDRMCharacteristicAttributes.STREAM_STATUS)));
        assertTrue(streaming.isChecked());
        assertEquals(activity.getString(R.string.pause), text(R.id.play_pause));
        assertTrue(view(R.id.room).isEnabled());

        tap(R.id.room);
        assertTrue(((FloatingActionButton) view(R.id.room)).isChecked());
        // Room writes 0 to the COM-DEX's MICROPHONE_CONTROL, not to the CDRM.
        assertEquals(0, lastByte(comDex.lastWrite(ComDexCharacteristicAttributes.MICROPHONE_CONTROL)));

        tap(R.id.streaming);
        assertEquals(1, lastByte(cdrm.lastWrite(CDRMCharacteristicAttributes.STREAM_STATUS)));
        assertFalse(streaming.isChecked());
        assertEquals(activity.getString(R.string.play), text(R.id.play_pause));
        // When the stream stops, room is disabled again.
        assertFalse(view(R.id.room).isEnabled());
    }

    @Test
    public void eachGainButtonWritesItsGainAndStaysSelected() throws InterruptedException {
        startConnected(true);
        selectTab(MICROPHONE);
        // Medium (1) is chosen when the tab opens.
        assertSelectedGain(1);

        // The order 0, 2, 1 leaves medium before coming back to it, so every press changes the
        // choice and writes once.
        for (int gain : new int[]{0, 2, 1}) {
            press(GAINS[gain]);
            assertEquals(gain, lastByte(cdrm.lastWrite(CDRMCharacteristicAttributes.MICROPHONE_GAIN)));
            assertSelectedGain(gain);
        }
        // One write per press, three in total.
        assertEquals(3, cdrm.writes(CDRMCharacteristicAttributes.MICROPHONE_GAIN).size());
    }

    @Test
    public void withoutACdrmEveryControlIsOff() throws InterruptedException {
        startConnected(false);
        selectTab(MICROPHONE);
        for (int id : new int[]{R.id.streaming, R.id.room, R.id.btn_low, R.id.btn_medium, R.id.btn_high, R.id.play_pause}) {
            assertFalse(view(id).isEnabled());
        }
        for (int id : GAINS) {
            assertFalse(((ComDexButtonView) view(id)).isChecked());
        }
    }

    @Test
    public void aGainReportJustBeforeTheCdrmDropsClearsTheGain() throws InterruptedException {
        startConnected(true);
        selectTab(MICROPHONE);
        // The CDRM reports high gain and then the link drops before the looper runs, and the drop
        // must win so that no gain stays checked.
        cdrm.change(CDRMCharacteristicAttributes.MICROPHONE_GAIN, 2);
        cdrm.dropLink();
        idle();
        for (int id : GAINS) {
            assertFalse(((ComDexButtonView) view(id)).isChecked());
        }
    }

    @Test
    public void inDemoPlayAndGainChangeOnlyTheScreen() {
        startDemo();
        selectTab(MICROPHONE);
        assertSelectedGain(1);
        assertFalse(view(R.id.room).isEnabled());

        tap(R.id.streaming);
        assertEquals(activity.getString(R.string.pause), text(R.id.play_pause));
        assertTrue(view(R.id.room).isEnabled());
        press(R.id.btn_high);
        assertSelectedGain(2);
    }

    /**
     * Exactly one button is checked and selected, and that one is not clickable, so only the other
     * two take presses.
     */
    private void assertSelectedGain(int gain) {
        for (int i = 0; i < GAINS.length; i++) {
            ComDexButtonView button = view(GAINS[i]);
            assertEquals(i == gain, button.isChecked());
            assertEquals(i == gain, button.isSelected());
            assertEquals(i != gain, button.isClickable());
        }
    }
}
