/*
 * Checks the CDRM widget's buttons against the writes recorded by StandInCdrm and the COM-DEX,
 * using WidgetTestBase to place the widget, connect the COM-DEX and wait for the CDRM. The buttons
 * stay on their disable variants until the CDRM is connected. After that, the stream button
 * toggles STREAM_STATUS, the gain button cycles MICROPHONE_GAIN, and while streaming the room
 * button writes the COM-DEX's MICROPHONE_CONTROL. Each check reads which widget view is visible or
 * which drawable resource it shows.
 */
package com.dornevia.comdex.receivers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dornevia.comdex.R;
import com.dornevia.comdex.devices.StandInCdrm;
import com.dornevia.comdex.devices.StandInDevices;
import com.dornevia.comdex.gatt.cdrm.CDRMCharacteristicAttributes;
import com.dornevia.comdex.gatt.comdex.ComDexCharacteristicAttributes;

import org.junit.Test;

/** The CDRM widget with the app connected to the stand-in COM-DEX and its CDRM. */
public class WidgetCdrmProviderTest extends WidgetTestBase {

    /**
     * The CDRM that cdrmArrives connects; its recorded writes show what each tap sent.
     */
    private StandInCdrm cdrm() {
        return StandInDevices.cdrm();
    }

    @Test
    public void buttonsEnableWithTheCdrmAndTheStream() throws InterruptedException {
        // Before any connection all three controls show their disable variants.
        place(WidgetCdrmProvider.class, R.layout.widget_cdrm_layout);
        assertTrue(shown(R.id.widget_cdrm_streaming_disable_btn));
        assertTrue(shown(R.id.widget_microphone_gain_disable_btn));
        assertTrue(shown(R.id.widget_room_btn_disable));

        connect(); // the COM-DEX alone
        // The COM-DEX alone does not enable the CDRM controls.
        assertTrue(shown(R.id.widget_cdrm_streaming_disable_btn));
        assertTrue(shown(R.id.widget_microphone_gain_disable_btn));

        cdrmArrives(); // stream off, gain medium
        assertTrue(shown(R.id.widget_cdrm_streaming_btn));
        assertEquals(R.drawable.play_widget, imageOf(R.id.widget_cdrm_streaming_btn));
        assertTrue(shown(R.id.widget_microphone_gain_medium_btn));
        assertFalse(shown(R.id.widget_microphone_gain_disable_btn));
        assertTrue(shown(R.id.widget_room_btn_disable));
    }

    @Test
    public void theStreamButtonStartsAndStopsTheStream() throws InterruptedException {
        place(WidgetCdrmProvider.class, R.layout.widget_cdrm_layout);
        connect();
        cdrmArrives();

        tap(R.id.widget_cdrm_streaming_btn);
        // Starting the stream writes 2, flips the icon to pause and enables the room button.
        assertArrayEquals(new byte[]{2}, cdrm().lastWrite(CDRMCharacteristicAttributes.STREAM_STATUS));
        assertEquals(R.drawable.pause_widget, imageOf(R.id.widget_cdrm_streaming_btn));
        assertTrue(shown(R.id.widget_room_btn)); // streaming: the room may be switched

        tap(R.id.widget_cdrm_streaming_btn);
        // Stopping writes 1 and disables the room button again.
        assertArrayEquals(new byte[]{1}, cdrm().lastWrite(CDRMCharacteristicAttributes.STREAM_STATUS));
        assertEquals(R.drawable.play_widget, imageOf(R.id.widget_cdrm_streaming_btn));
        assertTrue(shown(R.id.widget_room_btn_disable));
    }

    @Test
    public void theGainButtonCyclesMediumHighLow() throws InterruptedException {
        place(WidgetCdrmProvider.class, R.layout.widget_cdrm_layout);
        connect();
        cdrmArrives();

        // The cycle traced: a medium tap writes 2 and shows high, a high tap writes 0 and shows
        // low, and a low tap writes 1 and shows medium again with low hidden.
        tap(R.id.widget_microphone_gain_medium_btn);
        assertArrayEquals(new byte[]{2}, cdrm().lastWrite(CDRMCharacteristicAttributes.MICROPHONE_GAIN));
        assertTrue(shown(R.id.widget_microphone_gain_high_btn));
        tap(R.id.widget_microphone_gain_high_btn);
        assertArrayEquals(new byte[]{0}, cdrm().lastWrite(CDRMCharacteristicAttributes.MICROPHONE_GAIN));
        assertTrue(shown(R.id.widget_microphone_gain_low_btn));
        tap(R.id.widget_microphone_gain_low_btn);
        assertArrayEquals(new byte[]{1}, cdrm().lastWrite(CDRMCharacteristicAttributes.MICROPHONE_GAIN));
        assertTrue(shown(R.id.widget_microphone_gain_medium_btn));
        assertFalse(shown(R.id.widget_microphone_gain_low_btn));
    }

    @Test
    public void aGainTapBeforeTheGainIsKnownChangesNothing() throws InterruptedException {
        place(WidgetCdrmProvider.class, R.layout.widget_cdrm_layout);
        connect();
        cdrm().remove(CDRMCharacteristicAttributes.MICROPHONE_GAIN); // its gain is never read
        cdrmArrives();

        // With no gain read, the gain taps write nothing, while the stream tap between them still
        // works and turns the icon to pause.
        tap(R.id.widget_microphone_gain_medium_btn);
        tap(R.id.widget_cdrm_streaming_btn);
        tap(R.id.widget_microphone_gain_medium_btn);
        assertEquals(R.drawable.pause_widget, imageOf(R.id.widget_cdrm_streaming_btn));
        assertTrue(cdrm().writes(CDRMCharacteristicAttributes.MICROPHONE_GAIN).isEmpty());
    }

    @Test
    public void whileStreamingTheRoomButtonSwitchesTheComDexMicrophone() throws InterruptedException {
        place(WidgetCdrmProvider.class, R.layout.widget_cdrm_layout);
        connect();
        cdrmArrives();
        tap(R.id.widget_cdrm_streaming_btn);

        // The room button writes 0 then 1, and its icon follows as off then on.
        tap(R.id.widget_room_btn);
        assertArrayEquals(new byte[]{0}, comDex.lastWrite(ComDexCharacteristicAttributes.MICROPHONE_CONTROL));
        assertEquals(R.drawable.room_off_widget, imageOf(R.id.widget_room_btn));
        tap(R.id.widget_room_btn);
        assertArrayEquals(new byte[]{1}, comDex.lastWrite(ComDexCharacteristicAttributes.MICROPHONE_CONTROL));
        assertEquals(R.drawable.room_on_widget, imageOf(R.id.widget_room_btn));
    }

    @Test
    public void aLowCdrmBatteryShowsTheWarningThatOpensStatus() throws InterruptedException {
        place(WidgetCdrmProvider.class, R.layout.widget_cdrm_layout);
        connect();
        cdrm().change(CDRMCharacteristicAttributes.BATTERY_LEVEL, 20); // read when it connects

        cdrmArrives();
        assertTrue(shown(R.id.widget_battery_info_layout));
        assertEquals(R.drawable.widget_battery_low, warningImage());
        // The warning opens MainActivity with StatusFragment true; the title opens it without that
        // extra.
        Intent started = tapToStart(R.id.widget_battery_info_layout);
        assertTrue(started.getBooleanExtra("StatusFragment", false));
        assertFalse(tapToStart(R.id.widget_title_layout).hasExtra("StatusFragment"));
    }
}
