package com.dornevia.comdex;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dornevia.comdex.bluetooth.BluetoothHelper;
import com.dornevia.comdex.devices.StandInCdrm;
import com.dornevia.comdex.devices.StandInComDex;
import com.dornevia.comdex.devices.StandInDevices;
import com.dornevia.comdex.gatt.comdex.ComDexCharacteristicAttributes;
import com.dornevia.comdex.gatt.comdex.ComDexServiceAttributes;
import com.dornevia.comdex.model.ComDexDevice;
import com.dornevia.comdex.services.ComDexGattService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the device-control tests share: the stand-in COM-DEX and CDRM, the app's GATT service,
 * MainActivity started from the launcher, then connected (or in demo), its tabs and MORE entries,
 * taps, and what the devices received.
 */
abstract class ControlScreens {

    static final int SOUND = 0, PROGRAM = 1, MICROPHONE = 2, MORE = 3;

    Application app;
    StandInComDex comDex;
    StandInCdrm cdrm;
    ComDexGattService service;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUpDevices() {
        app = RuntimeEnvironment.getApplication();
        StandInDevices.install();
        service = StandInDevices.startRequestedGattService();
        comDex = StandInDevices.comDex();
        cdrm = StandInDevices.cdrm();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void stopActivity() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Starts the app from the launcher: the scanner shows. */
    void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        idle();
    }

    /** Starts the app and connects the COM-DEX as the scanner's row does; with cdrm, waits for the CDRM. */
    void startConnected(boolean withCdrm) throws InterruptedException {
        if (!withCdrm) {
            comDex.reportCdrm(null);
        }
        start();
        BluetoothHelper.getInstance().connect(new ComDexDevice(StandInComDex.NAME, StandInComDex.ADDRESS));
        idle();
        if (withCdrm) {
            Thread.sleep(2600);
            idle();
        }
    }

    /** Starts the app and taps the scanner's demo entry. */
    void startDemo() {
        start();
        tap(R.id.demo_mode_layout);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the screens' animations (a button press lasts 200 ms, a long press 2150 ms) run out. */
    static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void selectTab(int index) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(index).select();
        idle();
    }

    void openMore(int entry) {
        selectTab(MORE);
        ListView list = activity.findViewById(R.id.more_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (activity.getString(entry).equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
            }
        }
        idle();
    }

    Fragment in(int containerId) {
        return activity.getSupportFragmentManager().findFragmentById(containerId);
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    void tap(int id) {
        view(id).performClick();
        idle();
    }

    /** A tap on a ComDexButtonView, then its press animation runs out. */
    void press(int id) {
        tap(id);
        wait(300);
    }

    void longPress(int id) {
        view(id).performLongClick();
        idle();
        wait(2300);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The COM-DEX reports another profile (ProfileStatus value), as when a call or music starts. */
    void profile(int value) {
        comDex.change(ComDexCharacteristicAttributes.CURRENT_PROFILE, value);
        idle();
    }

    /** The app's periodic battery read (ComDexManager's timer) finds the given level. */
    void readBattery(int level) {
        comDex.change(ComDexCharacteristicAttributes.BATTERY_LEVEL, level);
        BluetoothHelper.getInstance().invokeCharacteristic(ComDexServiceAttributes.BATTERY_SERVICE,
                ComDexCharacteristicAttributes.BATTERY_LEVEL);
        idle();
    }

    /** The single byte last written to a characteristic of the stand-in, or -1. */
    static int lastByte(byte[] written) {
        return written == null ? -1 : written[0] & 0xFF;
    }
}
