/*
 * Drives MainActivity under Robolectric through its scanner screens and checks them end to end.
 * setUp installs the StandInDevices Bluetooth setup and grants coarse location, and start()
 * launches the activity as the launcher would. Each test then acts through the helpers, which all
 * read the app, controller and activity fields that start() sets: it taps views, sends broadcasts,
 * changes the COM-DEX's characteristics or answers permission and location prompts. It then checks
 * the stored preferences, the fragment in each frame, and whether an LE scan callback is
 * registered. Work posted to the main looper runs only when idle() or idleFor() drains it, while
 * the scanner's refresh timers run on their own threads and need real sleeps.
 */
package com.dornevia.comdex.scanner;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dornevia.comdex.MainActivity;
import com.dornevia.comdex.NeedHelpConnectionDialogFragment;
import com.dornevia.comdex.R;
import com.dornevia.comdex.RemoteFragment;
import com.dornevia.comdex.StatusPauseFragment;
import com.dornevia.comdex.bluetooth.BluetoothProfileHelper;
import com.dornevia.comdex.devices.StandInComDex;
import com.dornevia.comdex.devices.StandInDevices;
import com.dornevia.comdex.gatt.comdex.ComDexCharacteristicAttributes;
import com.dornevia.comdex.gatt.comdex.ComDexManager;
import com.dornevia.comdex.model.ApplicationState;
import com.dornevia.comdex.model.DeviceModeRequest;
import com.dornevia.comdex.model.NeckloopStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The scanner screens as the app joins them: MainActivity started from the
 * launcher with the stand-in COM-DEX, the location-settings stand-in and Robolectric's phone.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    /**
     * Shared by setUp and the helpers for preferences, permissions, settings and broadcasts.
     */
    private Application app;
    /**
     * Null until start() runs, which is why tearDown checks it before destroying.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Installed before any activity exists, so the activity's first Bluetooth lookups already
        // see the paired COM-DEX.
        StandInDevices.install();
        StandInDevices.startRequestedGattService();
        // Granted by default so a plain start() scans at once; the permission tests deny it again
        // before calling start().
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        // Stops the scanners' timer threads before the next test.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() drives the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        // Runs the work the activity posted while starting, such as the first scan, before any
        // test looks at the screen.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock and runs the tasks due by then, so a 10 s hold or a 5 s
        // delay costs no real time; other threads are not advanced by it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private SharedPreferences prefs() {
        // The app's own file; "connection_mode_id" reads 1 with the blue fragment and 2 with the
        // green one in these tests, and the default 0 means nothing was stored.
        return app.getSharedPreferences("comdex_prefs_file", Context.MODE_PRIVATE);
    }

    private Fragment in(int containerId) {
        // Null when the container holds no fragment, as the search frame does once a device is
        // connected.
        return activity.getSupportFragmentManager().findFragmentById(containerId);
    }

    private ListView deviceList() {
        // Only valid while a scanner fragment fills the search frame; otherwise in() returns null
        // and this throws.
        return (ListView) in(R.id.search_content_frame).getView().findViewById(R.id.idex_list);
    }

    private String rowName(int position) {
        ListView list = deviceList();
        // Builds a fresh row from the adapter instead of reading the ListView's children, so no
        // layout pass is needed.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.item_title)).getText().toString();
    }

    private void tapRow(int position) {
        ListView list = deviceList();
        // The position also serves as the item id; the following idle() runs the connection work
        // the click posts.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static boolean scanning() {
        // True while at least one LE scan callback is registered; stopping the scan removes it, so
        // this reads false.
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    private void press(View view, int action) {
        // Down time and event time are the same, at coordinates 0,0, so only the action and the
        // time between DOWN and UP matter to the touch handling.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 0, 0, 0));
    }

    private void holdNeedHelp(long millis) {
        // The tests hold for 10000 ms to get a long press and 300 ms to get a short tap.
        View area = in(R.id.search_content_frame).getView().findViewById(R.id.text_layout);
        press(area, MotionEvent.ACTION_DOWN);
        idleFor(millis);
        press(area, MotionEvent.ACTION_UP);
        // The extra 200 ms lets work posted after the release, such as a dialog or fragment swap,
        // run before the checks.
        idleFor(200);
    }

    private String snackbarText() {
        // Searched from the decor view because the snackbar is added into the window's view tree;
        // null means none is shown.
        TextView text = (TextView) find(activity.getWindow().getDecorView(), R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Depth-first and pre-order, starting with the view itself; the first match wins.
     */
    private static View find(View view, int id) {
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private AlertDialog rationaleDialog() {
        // Null when no rationale fragment has been added; the cast assumes the dialog it built is
        // an AlertDialog.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PERMISSION_RATIONALE_DIALOG");
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    private void answerRationale(int button) {
        // Takes DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE, and throws if no rationale
        // dialog is showing.
        rationaleDialog().getButton(button).performClick();
        idle();
    }

    private void answerPermission(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Checks that the last request was for coarse location before answering it.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
        // Only a grant changes the shadow's permission state; a denial leaves the state the test
        // set before start().
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // As the system answers: the request ends, then the activity hears the result.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        idle();
    }

    private void setLocation(boolean on) {
        // High accuracy stands for location on; the value goes into Robolectric's content
        // resolver, where the app reads it.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                on ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_OFF);
    }

    private void backToTheApp() {
        // Leaves the app and returns through onRestart, onStart and onResume, so the checks done
        // on return run again, as the tests that are asked twice show.
        controller.pause().stop().restart().start().resume();
        idle();
    }

    @Test
    public void theFirstStartStoresTheModeThatSuitsThePhone() {
        // On a first start the app picks the mode from the phone: this model gets 2 (green), while
        // the Pixel below gets 1 (blue).
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("GT-I9505");
        start();
        assertEquals(2, prefs().getInt("connection_mode_id", 0));
        assertTrue(in(R.id.search_content_frame) instanceof SearchIDexInGreenModeLollipopFragment1);
        // The first activity is destroyed here; tearDown destroys the second one through the
        // reassigned controller.
        controller.pause().stop().destroy();

        // Clearing the preferences makes the next start a first start again, so the mode is chosen
        // anew.
        prefs().edit().clear().commit();
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Pixel 8");
        start();
        assertEquals(1, prefs().getInt("connection_mode_id", 0));
        assertTrue(in(R.id.search_content_frame) instanceof SearchIDexInBlueModeLollipopFragment1);
    }

    @Test
    public void theScannerListsThePairedComDexAndScans() {
        start();
        // The one row is the COM-DEX that StandInDevices paired, and the scan is already running
        // straight after start().
        assertEquals(1, deviceList().getAdapter().getCount());
        assertEquals(StandInComDex.NAME, rowName(0));
        assertTrue(scanning());
    }

    @Test
    public void theListFollowsTheClassicLinkOfAComDex() {
        start();
        BluetoothDevice comDex = StandInDevices.comDex().device();

        // An A2DP disconnect for the COM-DEX removes its row (count 0), and the later connect
        // brings it back.
        app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, comDex));
        idle();
        assertEquals(0, deviceList().getAdapter().getCount());

        app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, comDex));
        idle();
        assertEquals(StandInComDex.NAME, rowName(0));
    }

    @Test
    public void aTapConnectsShowsTheTabsAndALostLinkBringsBackTheScanner() throws InterruptedException {
        // The battery is set to 15 before start, so the low-battery shortcut is expected once
        // connected.
        StandInDevices.comDex().change(ComDexCharacteristicAttributes.BATTERY_LEVEL, 15);
        start();
        tapRow(0);

        // After the tap the state is REEDY_TO_USE, the remote tabs replace the scanner and the
        // progress dialog is closed.
        assertEquals(ApplicationState.REEDY_TO_USE, ComDexManager.getApplicationState());
        assertTrue(StandInDevices.comDex().isConnected());
        assertTrue(in(R.id.content_frame) instanceof RemoteFragment);
        assertNull(in(R.id.search_content_frame));
        assertFalse(activity.getProgressDialog().isShowing());
        // The tab root shows the low-battery shortcut because the connected state was kept.
        assertTrue(activity.findViewById(R.id.comdex_battery_layout).hasOnClickListeners());

        StandInDevices.comDex().dropLink();
        idle();
        // Real time passes here, not looper time, so work off the main thread can react to the
        // lost link; the idle() calls around it drain what that work posts.
        Thread.sleep(1500);
        idle();
        assertEquals(ApplicationState.CONNECTION_CLOSED, ComDexManager.getApplicationState());
        assertTrue(in(R.id.search_content_frame) instanceof SearchIDexInBlueModeLollipopFragment1);
        assertEquals(View.GONE, activity.findViewById(R.id.tabs).getVisibility());
    }

    @Test
    public void aNeckloopOpenedWhileConnectedShowsOnlyTheStatus() {
        start();
        tapRow(0);

        // The neckloop notification arrives while connected and replaces the tabs with the status
        // screen alone.
        StandInDevices.comDex().change(ComDexCharacteristicAttributes.NECKLOOP_STATUS, NeckloopStatus.Open.getValue());
        idle();
        assertTrue(in(R.id.content_frame) instanceof StatusPauseFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.tabs).getVisibility());
    }

    @Test
    public void holdingNeedHelpTenSecondsSwitchesBetweenBlueAndGreen() {
        start();
        // A 10 s hold switches blue to green and stores 2 without opening help; the second hold
        // switches back and stores 1.
        holdNeedHelp(10000);
        assertTrue(in(R.id.search_content_frame) instanceof SearchIDexInGreenModeLollipopFragment1);
        assertEquals(2, prefs().getInt("connection_mode_id", 0));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("NEED_HELP_CONNECTION_DIALOG_TAG"));

        holdNeedHelp(10000);
        assertTrue(in(R.id.search_content_frame) instanceof SearchIDexInBlueModeLollipopFragment1);
        assertEquals(1, prefs().getInt("connection_mode_id", 0));
    }

    @Test
    public void aShortTapOnNeedHelpOpensTheHelpForTheCurrentMode() {
        start();
        // At 300 ms the press counts as a tap: it opens help for the current blue mode and leaves
        // the mode as it was.
        holdNeedHelp(300);

        DialogFragment help = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("NEED_HELP_CONNECTION_DIALOG_TAG");
        assertTrue(help instanceof NeedHelpConnectionDialogFragment);
        TextView modeText = help.getView().findViewById(R.id.switch_android_txt);
        assertEquals(activity.getString(R.string.switch_device_3), modeText.getText().toString());
        assertTrue(in(R.id.search_content_frame) instanceof SearchIDexInBlueModeLollipopFragment1);
    }

    @Test
    public void demoShowsTheTabsAndEndDemoInSettingsReturnsToTheScanner() {
        start();
        // Demo sets START_DEMO, stops the scan and shows the tabs without any device.
        in(R.id.search_content_frame).getView().findViewById(R.id.demo_mode_layout).performClick();
        idle();
        assertEquals(ApplicationState.START_DEMO, ComDexManager.getApplicationState());
        assertFalse(scanning());
        assertTrue(in(R.id.content_frame) instanceof RemoteFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabs).getVisibility());

        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(3).select();
        idle();
        ((ListView) activity.findViewById(R.id.more_list)).performItemClick(null, 0, 0);
        idle();
        activity.findViewById(R.id.device_demo_layout).performClick();
        idle();
        assertEquals(ApplicationState.CONNECTION_CLOSED, ComDexManager.getApplicationState());
        assertTrue(in(R.id.search_content_frame) instanceof SearchIDexInBlueModeLollipopFragment1);
        assertTrue(scanning());
    }

    @Test
    public void aRefusedPermissionShowsASnackbarAndAGrantedOneStartsTheScan() {
        // Denied before start, so the launch requests the permission, and refusing it shows the
        // snackbar and leaves no scan running.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        start();
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.ble_scan_permission_denied), snackbarText());
        assertFalse(scanning());

        // Returning to the app asks again, and granting then starts the scan.
        backToTheApp();
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertTrue(scanning());
    }

    @Test
    public void theRationaleAsksAgainOrExplainsTheRefusal() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With the rationale flag set, the launch shows the explanation dialog instead of
        // requesting at once; the negative button shows the snackbar and no request is made.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        start();
        assertEquals(activity.getString(R.string.ble_scan_permission),
                ((TextView) rationaleDialog().findViewById(android.R.id.message)).getText().toString());
        answerRationale(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.ble_scan_permission_denied), snackbarText());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        backToTheApp();
        // After returning, the positive button leads to the system request, and granting it starts
        // the scan.
        answerRationale(DialogInterface.BUTTON_POSITIVE);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertTrue(scanning());
    }

    @Test
    public void locationOffOpensItsSettingsAndTheScanStartsOnceItIsOn() {
        setLocation(false);
        start();
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, opened.intent.getAction());
        // With location off, the launch opens the location settings for a result under request
        // code 211, and no scan runs.
        assertEquals(211, opened.requestCode);
        assertFalse(scanning());

        setLocation(true);
        // The result is CANCELED, yet the scan starts, because location is now on; what the scan
        // waits for is the setting, not the result code.
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(scanning());
    }

    @Test
    public void locationLeftOffAsksAgainOrExplainsWhyNothingIsFound() {
        setLocation(false);
        start();
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        idle();
        // Coming back with location still off shows the rationale dialog with the permission text.
        assertEquals(activity.getString(R.string.ble_scan_permission),
                ((TextView) rationaleDialog().findViewById(android.R.id.message)).getText().toString());

        // The positive button opens the settings again under the same request code.
        answerRationale(DialogInterface.BUTTON_POSITIVE);
        opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(211, opened.requestCode);

        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        idle();
        // A second return with location off, followed by the negative button, shows
        // ble_scan_permission_cancel and leaves the scan off.
        answerRationale(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.ble_scan_permission_cancel), snackbarText());
        assertFalse(scanning());
    }

    @Test
    public void inGreenModeADeviceSeenAdvertisingAfterTheTapIsSwitchedToGreen() throws InterruptedException {
        // Written before start so the first start uses green mode instead of choosing by phone.
        prefs().edit().putInt("connection_mode_id", 2).commit();
        start();
        // Tapped before the first 2 s refresh has marked it as seen over BLE: it is asked to
        // advertise, and the refresh that sees it switches it to green mode.
        tapRow(0);
        assertTrue(activity.getProgressDialog().isShowing());
        // Real time past the first 2 s refresh, which runs on its own thread and sees the device
        // advertising.
        Thread.sleep(3000);
        // The refresh thread hands the switch, which shows the progress dialog, to the main
        // thread: nothing of it has run yet.
        assertTrue(scanning());
        // Running the posted switch stops the scan.
        idle();
        assertFalse(scanning());
        // Looper time for the switch's timed steps: the COM-DEX receives BLE_Adv then BR_EDR_Reb,
        // stays in BR/EDR, is stored as last device and is not connected.
        idleFor(12500);

        assertEquals(Arrays.asList(DeviceModeRequest.BLE_Adv.getValue(), DeviceModeRequest.BR_EDR_Reb.getValue()),
                StandInDevices.comDex().modeRequests());
        assertTrue(StandInDevices.comDex().isInBrEdrMode());
        assertEquals(StandInComDex.ADDRESS, prefs().getString("device_address", null));
        assertFalse(StandInDevices.comDex().isConnected());
        assertTrue(activity.getProgressDialog().isShowing());
    }

    @Test
    public void inGreenModeADeviceInBrEdrModeConfirmsTheAdvertisingRequestAndConnectsAfterFiveSeconds() {
        prefs().edit().putInt("connection_mode_id", 2).commit();
        // Already in BR/EDR, so the COM-DEX is not advertising; the tap sends only BLE_Adv.
        StandInDevices.comDex().setBrEdrMode(true);
        start();
        tapRow(0);
        assertEquals(Arrays.asList(DeviceModeRequest.BLE_Adv.getValue()), StandInDevices.comDex().modeRequests());
        // The device's confirmation makes it the last device.
        assertEquals(StandInComDex.ADDRESS, prefs().getString("device_address", null));
        assertEquals(StandInComDex.NAME, prefs().getString("device_name", null));
        assertFalse(StandInDevices.comDex().isConnected());

        // Five seconds of looper time after the confirmation, the app connects and shows the tabs.
        idleFor(5000);
        assertTrue(StandInDevices.comDex().isConnected());
        assertTrue(in(R.id.content_frame) instanceof RemoteFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabs).getVisibility());
    }

    @Test
    public void inGreenModeTheRefreshListsNoOtherClassicConnectedHeadset() throws InterruptedException {
        prefs().edit().putInt("connection_mode_id", 2).commit();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A second bonded device that is A2DP-connected through the app's own profile proxy, read
        // by reflection, should still not be listed after a refresh.
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(headset).setName("Headset");
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(headset);
        shadowOf(adapter).setBondedDevices(bonded);
        BluetoothA2dp a2dp = ReflectionHelpers.getField(BluetoothProfileHelper.getInstance(), "bluetoothA2dp");
        shadowOf(a2dp).addDevice(headset, BluetoothProfile.STATE_CONNECTED);
        start();
        // 2500 ms of real time covers the first 2 s refresh, and idle() then applies its list
        // update.
        Thread.sleep(2500);
        idle();
        assertEquals(1, deviceList().getAdapter().getCount());
        assertEquals(StandInComDex.NAME, rowName(0));
    }

    @Test
    public void inGreenModeEachRefreshLeavesNoIdleTimerThreadBehind() throws InterruptedException {
        prefs().edit().putInt("connection_mode_id", 2).commit();
        start();
        // Counts every live thread in the JVM, including those left by earlier tests, so the check
        // compares against this count instead of zero.
        int before = idleTimerThreads();
        // Three refreshes, 2 s apart; the count is taken between two of them.
        Thread.sleep(7000);
        // Taken after 7 s, between two refreshes; a refresh that left its timer thread waiting
        // would push the count above the starting one.
        assertTrue(idleTimerThreads() <= before);
    }

    private static int idleTimerThreads() {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            // A thread waiting in DelayedWorkQueue.take is an idle scheduled-executor worker,
            // waiting for its next task.
            if (Arrays.toString(stack).contains("DelayedWorkQueue.take")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void aShortTapOnNeedHelpWhileTheDeviceRebootsSwitchesNoMode() {
        // Blue mode with the COM-DEX in BR/EDR; 5 s after the tap the reboot to BLE is under way
        // when the short tap comes.
        StandInDevices.comDex().setBrEdrMode(true);
        start();
        tapRow(0);
        idleFor(5000);
        holdNeedHelp(300);
        idleFor(10000);
        // Ten seconds later the mode is still blue and 1 is stored, so the tap during the reboot
        // switched nothing.
        assertTrue(in(R.id.search_content_frame) instanceof SearchIDexInBlueModeLollipopFragment1);
        assertEquals(1, prefs().getInt("connection_mode_id", 0));
    }

    @Test
    public void inBlueModeADeviceInBrEdrModeIsRebootedIntoBleMode() {
        StandInDevices.comDex().setBrEdrMode(true);
        start();
        tapRow(0);
        idleFor(5000);
        // In blue mode the BR/EDR COM-DEX is asked to advertise, then to reboot into BLE, so after
        // 5 s it is back in BLE mode.
        assertEquals(Arrays.asList(DeviceModeRequest.BLE_Adv.getValue(), DeviceModeRequest.BLE_Reb.getValue()),
                StandInDevices.comDex().modeRequests());
        assertFalse(StandInDevices.comDex().isInBrEdrMode());
    }
}
