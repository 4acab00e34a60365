package com.dornevia.comdex.devices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dornevia.comdex.bluetooth.BluetoothProfileHelper;
import com.dornevia.comdex.gatt.cdrm.CDRMManager;
import com.dornevia.comdex.gatt.comdex.ComDexManager;
import com.dornevia.comdex.model.ApplicationState;
import com.dornevia.comdex.notification.NotificationController;
import com.dornevia.comdex.services.ComDexGattService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * STAND-IN, not real hardware: brings up the two physical devices the app drives, a COM-DEX and
 * its CDRM remote microphone, on Robolectric's Bluetooth shadows (test source root only).
 *
 * Entry points (call on the main thread, after the application is created):
 * - install(): the phone's Bluetooth on (with BLE); both devices paired; the COM-DEX connected
 *   over A2DP and HFP and, in BLE mode, heard by the BLE scan (it advertises every second); both
 *   answering GATT connections (StandInComDex, StandInCdrm); the COM-DEX reports the CDRM as its
 *   paired microphone. It also forgets the app's Bluetooth singletons and states that an earlier
 *   test in the same JVM left, so the app binds to these devices afresh.
 * - comDex(), cdrm(): the two stand-ins, to read what they received (lastWrite, writes, value)
 *   or act as the device (change, reportCdrm, dropLink); see StandInGattDevice.
 * - startRequestedGattService(): Robolectric records startService without running it; this
 *   creates ComDexGattService from the intent the app started it with, as Android would.
 * - forgetAppBluetoothState(): the reset install() does, for a test's @After, so that the next
 *   test class does not start connected.
 * Most answers arrive on the main looper: idle it (ShadowLooper.idleMainLooper()). The app's own
 * timers (CDRM connect after 2 s, closing after 1 s) run on real threads.
 */
public class StandInDevices {

    private static StandInComDex comDex;
    private static StandInCdrm cdrm;

    public static void install() {
        forgetAppBluetoothState();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        shadowAdapter.setEnabled(true);

        cdrm = new StandInCdrm();
        comDex = new StandInComDex(StandInCdrm.ADDRESS);
        BluetoothDevice comDexDevice = comDex.device();

        Set<BluetoothDevice> bonded = new HashSet<>();
        bonded.add(comDexDevice);
        bonded.add(cdrm.device());
        shadowAdapter.setBondedDevices(bonded);

        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(a2dp).addDevice(comDexDevice, BluetoothProfile.STATE_CONNECTED);
        shadowAdapter.setProfileProxy(BluetoothProfile.A2DP, a2dp);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(comDexDevice);
        shadowAdapter.setProfileProxy(BluetoothProfile.HEADSET, headset);

        advertise(true);
        ADVERTISER.removeCallbacks(ADVERTISING);
        ADVERTISER.postDelayed(ADVERTISING, ADVERTISING_INTERVAL_MS);
    }

    /** Whether a BLE scan that starts hears the COM-DEX at once (StandInComDex.setBrEdrMode). */
    static void advertise(boolean on) {
        Set<ScanResult> heard = ReflectionHelpers.getField(
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()), "scanResults");
        heard.clear();
        if (on) {
            heard.add(advertisement());
        }
    }

    private static ScanResult advertisement() {
        return new ScanResult(comDex.device(), null, -55, SystemClock.elapsedRealtimeNanos());
    }

    /** In BLE mode the COM-DEX keeps advertising: each running BLE scan hears it again every second. */
    private static final long ADVERTISING_INTERVAL_MS = 1000;
    private static final Handler ADVERTISER = new Handler(Looper.getMainLooper());
    private static final Runnable ADVERTISING = new Runnable() {
        @Override
        public void run() {
            BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            if (!comDex.isInBrEdrMode()) {
                for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement());
                }
            }
            ADVERTISER.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    public static StandInComDex comDex() {
        return comDex;
    }

    public static StandInCdrm cdrm() {
        return cdrm;
    }

    public static ComDexGattService startRequestedGattService() {
        Intent started = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (intent.getComponent() != null
                    && ComDexGattService.class.getName().equals(intent.getComponent().getClassName())) {
                started = intent;
            }
        }
        if (started == null) {
            throw new IllegalStateException("the app did not start ComDexGattService");
        }
        return Robolectric.buildService(ComDexGattService.class, started).create().startCommand(0, 1).get();
    }

    public static void forgetAppBluetoothState() {
        ReflectionHelpers.setStaticField(BluetoothProfileHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(NotificationController.class, "instance", null);
        ReflectionHelpers.setStaticField(ComDexManager.class, "connectedComDexDevice", null);
        ReflectionHelpers.setStaticField(ComDexManager.class, "applicationPreviousState", null);
        ComDexManager.setApplicationState(ApplicationState.CONNECTION_CLOSED);
        ReflectionHelpers.setStaticField(CDRMManager.class, "connectedCdrmDevice", null);
        ReflectionHelpers.setStaticField(CDRMManager.class, "applicationState", ApplicationState.CONNECTION_CLOSED);
    }
}
