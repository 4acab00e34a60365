/*
 * Checks the CDRM settings page, reached through MORE, Settings and its CDRM row with a CDRM
 * connected. Taps on the row layouts drive the switches, and lastByte reads the first byte of the
 * latest write the device received, or -1 when nothing was written. The LED switch writes to the
 * CDRM, while enhance speech writes to the COM-DEX.
 */
package com.dornevia.comdex;

import android.widget.Switch;

import com.dornevia.comdex.gatt.cdrm.CDRMCharacteristicAttributes;
import com.dornevia.comdex.gatt.comdex.ComDexCharacteristicAttributes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** CDRM settings: the microphone's light, enhance speech, leaving when the CDRM goes. */
@RunWith(RobolectricTestRunner.class)
public class CdrmSettingsFragmentTest extends ControlScreens {

    private void openCdrmSettings() throws InterruptedException {
        // The CDRM must be connected, because the row being tapped is hidden without it.
        startConnected(true);
        openMore(R.string.more_settings);
        tap(R.id.cdrm_settings_layout);
    }

    @Test
    public void theLightGoesToTheCdrmAndEnhanceSpeechToTheComDex() throws InterruptedException {
        openCdrmSettings();
        Switch light = view(R.id.reduce_remote_mic_light);
        Switch speech = view(R.id.enhance_speech_program);
        assertTrue(light.isChecked());
        assertFalse(speech.isChecked());

        // The light switch starts checked. The first tap writes 50 to LED_STATUS and the second
        // writes 10.
        tap(R.id.reduce_remote_mic_light_layout);
        assertEquals(50, lastByte(cdrm.lastWrite(CDRMCharacteristicAttributes.LED_STATUS)));
        tap(R.id.reduce_remote_mic_light_layout);
        assertEquals(10, lastByte(cdrm.lastWrite(CDRMCharacteristicAttributes.LED_STATUS)));

        tap(R.id.enhance_speech_program_layout);
        assertTrue(speech.isChecked());
        // Checking enhance speech writes 1 to ENHANCE_SPEECH_PROGRAM on the COM-DEX, not on the
        // CDRM.
        assertEquals(1, lastByte(comDex.lastWrite(ComDexCharacteristicAttributes.ENHANCE_SPEECH_PROGRAM)));
    }

    @Test
    public void theScreenClosesWhenTheCdrmDisconnects() throws InterruptedException {
        openCdrmSettings();
        // After the link drops and the looper idles, the content frame holds SettingsFragment
        // again, and that page's CDRM row is GONE.
        cdrm.dropLink();
        idle();
        assertTrue(in(R.id.content_frame) instanceof SettingsFragment);
        assertEquals(android.view.View.GONE, view(R.id.cdrm_settings_layout).getVisibility());
    }
}
