/*
 * Drives the status screen through the ControlScreens helpers and checks both the text it prints
 * and the colours it paints. Each test starts the app in some state, changes a device value or
 * link, lets the main looper run, and then reads text, visibility and single pixels of the battery
 * bitmaps. Robolectric's native graphics mode makes those bitmaps hold real drawn pixels, which is
 * what lets band() classify the fill colours.
 */
package com.dornevia.comdex;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.dornevia.comdex.gatt.comdex.ComDexCharacteristicAttributes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Status: both batteries' pictures and levels, neckloop and charging, and StatusPause
 * while only the status may be used. Pixels are read from the pictures the screens draw.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatusFragmentTest extends ControlScreens {

    // Where the COM-DEX picture shows its fill, its neckloop gap and its charging sign (placeholder sizes).
    private static final int COMDEX_FILL_X = 32, COMDEX_FILL_Y = 100, GAP_X = 38, GAP_Y = 12, CHARGE_X = 32, CHARGE_Y = 63;
    private static final int CDRM_FILL_X = 30, CDRM_FILL_Y = 78;

    @Test
    public void bothBatteriesShowTheirLevelsInTheirBands() throws InterruptedException {
        startConnected(true);
        openMore(R.string.more_status);
        assertEquals("80%", text(R.id.comdex_battery_level));
        assertEquals("70%", text(R.id.cdrm_battery_level));
        assertEquals(View.VISIBLE, view(R.id.cdrm_battery_layout).getVisibility());
        assertEquals("green", band(picture(R.id.comdex_battery_img).getPixel(COMDEX_FILL_X, COMDEX_FILL_Y)));
        assertEquals("green", band(picture(R.id.cdrm_battery_img).getPixel(CDRM_FILL_X, CDRM_FILL_Y)));

        // 15 % falls in the yellow band and 5 % in the red one, so the same fill point must change
        // colour twice.
        readBattery(15);
        assertEquals("15%", text(R.id.comdex_battery_level));
        assertEquals("yellow", band(picture(R.id.comdex_battery_img).getPixel(COMDEX_FILL_X, COMDEX_FILL_Y)));
        readBattery(5);
        assertEquals("red", band(picture(R.id.comdex_battery_img).getPixel(COMDEX_FILL_X, COMDEX_FILL_Y)));

        // Losing the CDRM link hides its whole battery row.
        cdrm.dropLink();
        idle();
        assertEquals(View.GONE, view(R.id.cdrm_battery_layout).getVisibility());
    }

    @Test
    public void anOpenNeckloopOrChargingShowsOnlyTheStatus() throws InterruptedException {
        startConnected(false);
        comDex.change(ComDexCharacteristicAttributes.NECKLOOP_STATUS, 0);
        idle();
        assertTrue(in(R.id.content_frame) instanceof StatusPauseFragment);
        assertEquals(View.GONE, view(R.id.tabs).getVisibility());
        assertEquals(View.GONE, view(R.id.cdrm_battery_layout).getVisibility());
        assertEquals("80%", text(R.id.comdex_battery_level));
        // The bitmap is taken once and read again after each change. These checks pass only if the
        // screen redraws into this same Bitmap object rather than handing the ImageView a new one.
        Bitmap picture = picture(R.id.comdex_battery_img);
        assertEquals(Color.TRANSPARENT, picture.getPixel(GAP_X, GAP_Y));

        comDex.change(ComDexCharacteristicAttributes.NECKLOOP_STATUS, 1);
        idle();
        assertTrue(Color.alpha(picture.getPixel(GAP_X, GAP_Y)) > 0);
        // Only a change at the charging point is required, not a particular colour.
        int before = picture.getPixel(CHARGE_X, CHARGE_Y);
        comDex.change(ComDexCharacteristicAttributes.CHARGING_STATUS, 1);
        idle();
        assertTrue(picture.getPixel(CHARGE_X, CHARGE_Y) != before);
        // Charging alters the picture but not the printed level.
        assertEquals("80%", text(R.id.comdex_battery_level));
    }

    @Test
    public void inDemoBothBatteriesShowFull() {
        startDemo();
        openMore(R.string.more_status);
        assertEquals(activity.getString(R.string.battery_level_static), text(R.id.comdex_battery_level));
        assertEquals(activity.getString(R.string.battery_level_static), text(R.id.cdrm_battery_level));
        assertEquals(View.VISIBLE, view(R.id.cdrm_battery_layout).getVisibility());
        assertEquals("green", band(picture(R.id.comdex_battery_img).getPixel(COMDEX_FILL_X, COMDEX_FILL_Y)));
    }

    private Bitmap picture(int id) {
        // Fails with a ClassCastException if the view is not an ImageView holding a
        // BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) view(id)).getDrawable()).getBitmap();
    }

    /** The fill's colour band: red 1-5 %, yellow 6-20 %, green above (translucent over the body). */
    private static String band(int pixel) {
        // The thresholds are loose because the fill is blended over the body. For example, r=200,
        // g=200, b=50 is yellow; r=220, g=40 is red; and r=60, g=180, b=70 is green.
        int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
        if (r > 180 && g > 180 && b < 120) {
            return "yellow";
        }
        if (r > 180 && g < 100) {
            return "red";
        }
        if (g > r + 60 && g > b + 60) {
            return "green";
        }
        // Any other colour comes back as its hex value, so a failed assertEquals prints the actual
        // pixel.
        return Integer.toHexString(pixel);
    }
}
