package com.dornevia.comdex.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.dornevia.comdex.MainActivity;
import com.dornevia.comdex.R;
import com.dornevia.comdex.bluetooth.BluetoothHelper;
import com.dornevia.comdex.devices.StandInCdrm;
import com.dornevia.comdex.devices.StandInComDex;
import com.dornevia.comdex.devices.StandInDevices;
import com.dornevia.comdex.gatt.comdex.ComDexCharacteristicAttributes;
import com.dornevia.comdex.gatt.comdex.ComDexServiceAttributes;
import com.dornevia.comdex.model.ComDexDevice;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the widget tests share: the stand-in devices and the app's GATT service, one widget placed
 * through Robolectric's AppWidgetManager, taps on its views and what they show.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidgetService.class)
public abstract class WidgetTestBase {

    protected Application app;
    protected StandInComDex comDex;
    private int widgetId;

    @Before
    public void setUpDevices() {
        app = RuntimeEnvironment.getApplication();
        StandInDevices.install();
        StandInDevices.startRequestedGattService();
        comDex = StandInDevices.comDex();
    }

    protected void place(Class<? extends AppWidgetProvider> provider, int layout) {
        widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider, layout);
    }

    /** Runs what the main looper holds, bounded so that a chain of events that never ends fails. */
    protected static void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 2000 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
    }

    /**
     * Connects the COM-DEX as the scanner does, reporting no CDRM: the app's CDRM connect attempts
     * (real timers, also those an earlier test left running) then do nothing.
     */
    protected void connect() {
        comDex.reportCdrm(null);
        BluetoothHelper.getInstance().connect(new ComDexDevice(StandInComDex.NAME, StandInComDex.ADDRESS));
        idle();
    }

    /** The connected COM-DEX reports its CDRM; the app connects it by itself 2 s later. */
    protected void cdrmArrives() throws InterruptedException {
        comDex.reportCdrm(StandInCdrm.ADDRESS);
        idle();
        Thread.sleep(2600);
        idle();
    }

    /** The COM-DEX reports another profile (ProfileStatus value), as it does when a call or music starts. */
    protected void profile(int value) {
        comDex.change(ComDexCharacteristicAttributes.CURRENT_PROFILE, value);
        idle();
    }

    /** The periodic battery read of the app (ComDexManager's battery timer). */
    protected void readBattery(int level) {
        comDex.change(ComDexCharacteristicAttributes.BATTERY_LEVEL, level);
        BluetoothHelper.getInstance().invokeCharacteristic(ComDexServiceAttributes.BATTERY_SERVICE,
                ComDexCharacteristicAttributes.BATTERY_LEVEL);
        idle();
    }

    protected View view(int id) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(id);
    }

    protected boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    protected void tap(int id) {
        view(id).performClick();
        idle();
    }

    protected int imageOf(int id) {
        Drawable drawable = ((ImageView) view(id)).getDrawable();
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** The picture the battery warning shows (a bitmap of one of the level-list's images). */
    protected int warningImage() {
        ImageView image = (ImageView) view(R.id.widget_battery_info_img);
        return shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    protected int volume(int stream) {
        return app.getSystemService(AudioManager.class).getStreamVolume(stream);
    }

    /** The phone's stream at a middle volume, so that a press either way shows. */
    protected int midVolume(int stream) {
        app.getSystemService(AudioManager.class).setStreamVolume(stream, 5, 0);
        return volume(stream);
    }

    /** Taps the view and returns the activity it started (MainActivity for each shortcut). */
    protected Intent tapToStart(int id) {
        tap(id);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }
}
