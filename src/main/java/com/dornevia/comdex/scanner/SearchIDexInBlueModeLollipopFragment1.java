/*
 * Lists nearby COM-DEX devices and starts a connection to the one the user taps. On Marshmallow
 * and above, onStart first has Google Play services check the location settings, then checks the
 * coarse-location permission and whether Bluetooth is on, and only then calls scanLeDevice(true).
 * Scan results collect in the adapter's temporary list, and a 5-second timer merges them into the
 * shown list through two main-thread handlers. Broadcast receivers for the adapter state, A2DP
 * connections and app state stop and restart scanning. The shared flags mIsRunning, mScanning and
 * selectedDevice tie these paths together, and a 10-second press on the help text swaps in the
 * green-mode fragment.
 */
package com.dornevia.comdex.scanner;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dornevia.comdex.BaseFragment;
import com.dornevia.comdex.ComDexApplication;
import com.dornevia.comdex.MainActivity;
import com.dornevia.comdex.NeedHelpConnectionDialogFragment;
import com.dornevia.comdex.PermissionRationaleFragment;
import com.dornevia.comdex.R;
import com.dornevia.comdex.adapter.IDexDeviceAdapter;
import com.dornevia.comdex.bluetooth.BluetoothHelper;
import com.dornevia.comdex.bluetooth.BluetoothProfileHelper;
import com.dornevia.comdex.gatt.GattManagerCallbacks;
import com.dornevia.comdex.gatt.comdex.ComDexManager;
import com.dornevia.comdex.gatt.comdex.ComDexServiceAttributes;
import com.dornevia.comdex.logger.Log;
import com.dornevia.comdex.model.ActionBarStatus;
import com.dornevia.comdex.model.ApplicationState;
import com.dornevia.comdex.model.ComDexDevice;
import com.dornevia.comdex.model.ConnectionMode;
import com.dornevia.comdex.model.Constants;
import com.dornevia.comdex.model.DeviceConnectionModeHandler;
import com.dornevia.comdex.model.DeviceModeRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Fragment created for Android Lollipop (and above) devices.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SearchIDexInBlueModeLollipopFragment1 extends BaseFragment implements
        PermissionRationaleFragment.PermissionDialogListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "SearchBlueModeFragmentL";

    /**
     * Tag under which the rationale dialog is added; showPermissionRationaleFragment looks it up
     * so that only one such dialog is shown at a time.
     */
    private static final String PERMISSION_RATIONALE_DIALOG_TAG = "PERMISSION_RATIONALE_DIALOG";

    /**
     * Tag under which mShortPressed shows the help dialog in the host fragment manager.
     */
    private static final String NEED_HELP_CONNECTION_DIALOG_TAG = "NEED_HELP_CONNECTION_DIALOG_TAG";

    /**
     * Substring that isComdexDevice requires in a Bluetooth device name; scan results, A2DP events
     * and bonded devices without it are ignored.
     */
    private static final String COM_DEX = "COM-DEX";

    /**
     * Created with the fragment, so it posts to that thread's looper. It carries the press
     * runnables, the timer's list updates and the delayed profile enabling in changeModeToBlue.
     */
    private final Handler handler = new Handler();

    /**
     * Set in onAttach; the press runnables check it for null before they touch the activity.
     */
    private Activity mActivity;

    private LinearLayout text_layout;

    private TextView need_help_txt;

    private ListView idexListView;

    /**
     * Non-null only while a list update is pending; startUpdateIDexListTimer creates a new
     * executor only when this is null.
     */
    private ScheduledThreadPoolExecutor updateIDexListTimer = null;

    /**
     * Non-null while the 120-second fallback after changeModeToBlue is pending; cleared when it
     * fires or is cancelled.
     */
    private ScheduledThreadPoolExecutor disconnectedTimer = null;

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Fetched again in onStart, on STATE_ON and after the enable-Bluetooth result, and set to null
     * on STATE_OFF; scanLeDevice ignores every call while it is null.
     */
    private BluetoothLeScanner mBluetoothLeScanner;

    private IDexDeviceAdapter idexDeviceAdapter;

    /**
     * The device tapped in the list. updateIDexListState connects to it once it is seen
     * advertising, and the 5-second fallback in onItemClick acts only while it is still set.
     * scanLeDevice(false) and changeModeToBlue clear it.
     */
    private ComDexDevice selectedDevice;

    /**
     * Built on first use in connectToGoogleApiClient and kept for the fragment's lifetime.
     */
    private GoogleApiClient mGoogleApiClient = null;

    /**
     * Set on touch down and cleared when mLongPressed runs, so lifting the finger after a long
     * press does not also open the help dialog.
     */
    private boolean fireShortEvent = true;

    /**
     * Gates re-arming of the list timer and taps on the help text. onResume and CONNECTION_CLOSED
     * set it; onPause and the start of any connection attempt clear it.
     */
    private boolean mIsRunning = true;

    /**
     * True from a successful startScan until a successful stopScan; used to avoid starting a
     * second scan from the location callbacks.
     */
    private boolean mScanning = false;

    /**
     * True while the system location-settings dialog is showing. It keeps onStart and the location
     * receiver from starting another check until onActivityResult clears it.
     */
    private boolean isOpenLocationRequestDialog = false;

    /**
     * True while the enable-Bluetooth request is showing, so the receiver, onStart and the
     * permission chain do not stack several requests.
     */
    private boolean isOpenBluetoothRequestDialog = false;

    /**
     * Posted 100 ms after the finger is lifted from the help area. It logs the help selection and
     * then shows the help dialog.
     */
    private Runnable mShortPressed = new Runnable() {
        public void run() {

            if (mActivity != null) {

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.NEED_HELP);
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.NEED_HELP);
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_NEED_HELP);
                FirebaseAnalytics.getInstance(getContext()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                android.support.v4.app.DialogFragment dialog = new NeedHelpConnectionDialogFragment();
                // getHostFragmentManager falls back to the activity's manager when this fragment
                // has none.
                dialog.show(getHostFragmentManager(), NEED_HELP_CONNECTION_DIALOG_TAG);
            }
        }
    };

    /**
     * Runs when the help area has been held for 10 seconds. It toggles the stored connection mode
     * between blue and green and swaps the matching search fragment into the frame.
     */
    private Runnable mLongPressed = new Runnable() {
        public void run() {

            // Tells the ACTION_UP handler that the long press already fired, so no help dialog
            // follows it.
            fireShortEvent = false;

            if (mActivity != null) {
                // A 100 ms vibration confirms the long press to the user.
                Vibrator v = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(100);
            }

            ConnectionMode connectionMode;
            SharedPreferences prefs = ComDexApplication.getAppContext().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
            // The stored id defaults to 0 when none was saved. If the mapped mode is neither BLUE
            // nor GREEN, no fragment is swapped, and that mode is written back below unchanged.
            int connection_mode_id = prefs.getInt(Constants.CONNECTION_MODE_ID, 0);
            connectionMode = ConnectionMode.getConnectionModeById(connection_mode_id);

            // Blue becomes green. The help text colour changes at once, and the green search
            // fragment replaces whatever occupies search_content_frame.
            if (ConnectionMode.BLUE == connectionMode) {
                connectionMode = ConnectionMode.GREEN;

                need_help_txt.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.text_colors_need_help_green));

                FragmentTransaction ft = ((FragmentActivity) mActivity).getSupportFragmentManager().beginTransaction();
                Fragment searchIDexFragment;
                // The else branch runs only below Lollipop, where the non-Lollipop fragment is
                // used instead.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    searchIDexFragment = new SearchIDexInGreenModeLollipopFragment1();
                } else {
                    searchIDexFragment = new SearchIDexInGreenModeFragment();
                }
                ft.replace(R.id.search_content_frame, searchIDexFragment);
                ft.commit();

                FirebaseAnalytics.getInstance(getContext()).setUserProperty(Constants.CONNECTION_APP_MODE, Constants.GREEN_MODE);

            } else if (ConnectionMode.GREEN == connectionMode) {
                // Green becomes blue. A fresh blue fragment replaces the current one, so scanning
                // restarts through its own onStart.
                connectionMode = ConnectionMode.BLUE;

                need_help_txt.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.text_colors_need_help_blue));

                FragmentTransaction ft = ((FragmentActivity) mActivity).getSupportFragmentManager().beginTransaction();

                Fragment searchIDexFragment;

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    searchIDexFragment = new SearchIDexInBlueModeLollipopFragment1();
                } else {
                    searchIDexFragment = new SearchIDexInBlueModeFragment();
                }
                ft.replace(R.id.search_content_frame, searchIDexFragment);
                ft.commit();

                // The analytics user property follows the new mode, so later events are tagged
                // with it.
                FirebaseAnalytics.getInstance(getContext()).setUserProperty(Constants.CONNECTION_APP_MODE, Constants.BLUE_MODE);

            }

            // The new mode is persisted with apply, which writes asynchronously. onCreateView of
            // the next fragment reads it to colour its help text.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(Constants.CONNECTION_MODE_ID, connectionMode.getId());
            editor.apply();
        }
    };

    /**
     * Registered in onStart on Marshmallow and above for location-mode changes, and unregistered
     * in onStop.
     */
    final BroadcastReceiver mLocationProviderChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When location comes back on, the permission and scan chain runs, unless a scan is
            // already running or the settings dialog is still open; in that case onActivityResult
            // handles the next step.
            if (isLocationEnabled()) {
                if (!mScanning) {
                    if (!isOpenLocationRequestDialog) {
                        checkForLocationPermissionsAndScan();
                    }
                }
            } else {
                getActivity().getSupportFragmentManager().getFragments();
                // When location is turned off, scanning stops and the settings check runs again,
                // which can ask the user to turn location back on.
                scanLeDevice(false);
                connectToGoogleApiClient();
            }
        }
    };

    /**
     * Removes the device carried in msg.obj from the adapter. Removals are posted here so that
     * they run on the handler's thread, outside any loop over the adapter's list.
     */
    private Handler mRemoveDeviceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ComDexDevice bluetoothComDexDevice = (ComDexDevice) msg.obj;

            idexDeviceAdapter.removeDevice(bluetoothComDexDevice);
        }
    };

    /**
     * Adds the device in msg.obj and marks it available over BLE, but only when the adapter does
     * not already contain it. A device posted twice, for example by checkPairedDevices and by an
     * A2DP connect, is added once.
     */
    private Handler mAddDeviceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ComDexDevice bluetoothComDexDevice = (ComDexDevice) msg.obj;
            if (!idexDeviceAdapter.containsDevice(bluetoothComDexDevice)) {
                bluetoothComDexDevice.setAvailableBLE(true);
                idexDeviceAdapter.addDevice(bluetoothComDexDevice);
            }
        }
    };

    /**
     * Looks up the adapter's own stored instance by position and sets the flag on it, so the shown
     * entry changes even when the argument is a separate copy that is merely equal.
     */
    private void setAvailableBLE(ComDexDevice bluetoothComDexDevice, boolean availableBLE) {

        int position = idexDeviceAdapter.getPosition(bluetoothComDexDevice);

        ComDexDevice iComDex = idexDeviceAdapter.getItem(position);

        iComDex.setAvailableBLE(availableBLE);
    }

    // Device scan callback.
    private ScanCallback mScanCallback = new ScanCallback() {

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

        // Results are not shown here. Each COM-DEX result is only collected in the adapter's
        // temporary list, and the next updateIDexListState decides what appears.
        @Override
        public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {

            BluetoothDevice device = result.getDevice();
            if (isComdexDevice(device)) {

                List<ComDexDevice> temporaryDevices = idexDeviceAdapter.getTemporaryDevices();

                ComDexDevice bluetoothComDexDevice = new ComDexDevice(device.getName(), device.getAddress());

                // A device that keeps advertising is kept once per batch, as far as ComDexDevice
                // equality treats the repeat results as the same device.
                if (!temporaryDevices.contains(bluetoothComDexDevice)) {
                    temporaryDevices.add(bluetoothComDexDevice);
                }
            }
        }

        @Override
        public void onBatchScanResults(List<android.bluetooth.le.ScanResult> results) {
            super.onBatchScanResults(results);
        }
    };

    /**
     * Registered in onResume and unregistered in onPause. It reacts to GATT connects, to app-state
     * broadcasts (including this fragment's own) and to A2DP connection changes.
     */
    private final BroadcastReceiver mDeviceConnectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ComDexManager.ACTION_GATT_CONNECT.equals(action)) {

                // A GATT connection makes the 120-second fallback unnecessary, and scanning stops
                // because a device is now in use.
                cancelDisconnectedTimer();

                scanLeDevice(false);

            } else if (ComDexManager.ACTION_APPLICATION_STATE_CHANGED.equals(action)) {

                ApplicationState state = intent.getParcelableExtra(GattManagerCallbacks.EXTRA_APPLICATION_STATE);

                // CONNECTION_CLOSED and START_CONNECTING are handled; any other state is ignored
                // here.
                switch (state) {
                    case CONNECTION_CLOSED:
                        // The attempt has ended: as in onResume, the list timer re-arms and the
                        // help text answers taps again.
                        mIsRunning = true;
                        scanLeDevice(true);
                        break;
                    // Scanning is stopped only if the manager already reports CONNECTION_CLOSED
                    // again and Bluetooth is on; otherwise this broadcast changes nothing.
                    case START_CONNECTING:
                        ComDexManager.getConnectedComDexDevice();
                        ApplicationState applicationState = ComDexManager.getApplicationState();
                        if (applicationState == ApplicationState.CONNECTION_CLOSED && isBleEnabled()) {
                            scanLeDevice(false);
                        }
                        break;
                }

            } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {

                // A missing extra gives -1, which falls to the default case and is ignored.
                final int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothProfile.STATE_CONNECTED:
                        final BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                        // A COM-DEX device that connects over A2DP is listed even if it has not
                        // been seen over BLE; the add handler marks it available.
                        if (isComdexDevice(bluetoothDevice)) {

                            ComDexDevice bluetoothComDexDevice = new ComDexDevice(bluetoothDevice.getName(), bluetoothDevice.getAddress());

                            mAddDeviceHandler.sendMessage(Message.obtain(null, 0, bluetoothComDexDevice));
                        }
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        // A COM-DEX device that disconnects from A2DP is removed. If reading the
                        // device or its name throws, the whole list is cleared, and later scan and
                        // timer passes rebuild it.
                        try {
                            final BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            String deviceName = btDevice.getName();

                            String address = btDevice.getAddress();

                            if (isComdexDevice(btDevice)) {

                                ComDexDevice bluetoothComDexDevice = new ComDexDevice(deviceName, address);

                                mRemoveDeviceHandler.sendMessage(Message.obtain(null, 0, bluetoothComDexDevice));
                            }
                        } catch (Exception e) {
                            idexDeviceAdapter.clear();
                        }
                        break;
                    default:
                        break;
                }

            }
        }
    };

    /**
     * The three actions handled by mDeviceConnectionStateReceiver.
     */
    private static IntentFilter makeDeviceConnectionStateFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ComDexManager.ACTION_GATT_CONNECT);
        intentFilter.addAction(ComDexManager.ACTION_APPLICATION_STATE_CHANGED);
        intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        return intentFilter;
    }

    /**
     * Registered in onResume and unregistered in onPause; it follows the Bluetooth adapter being
     * switched off and on.
     */
    private final BroadcastReceiver mBluetoothConnectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.i(TAG, "BLUETOOTH:STATE OFF");
                        // Scanning must stop before the scanner is dropped, because scanLeDevice
                        // ignores every call while mBluetoothLeScanner is null.
                        scanLeDevice(false);
                        mBluetoothLeScanner = null;
                        idexDeviceAdapter.clear();
                        // The list is emptied and the user is asked to turn Bluetooth back on.
                        openBluetoothRequestDialog();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.i(TAG, "BLUETOOTH:STATE ON");
                        // A fresh scanner is fetched. Scanning restarts only when no connection is
                        // in progress and, on Marshmallow and above, coarse location is granted.
                        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                        ApplicationState applicationState = ComDexManager.getApplicationState();
                        if (applicationState == ApplicationState.CONNECTION_CLOSED && isBleEnabled()) {
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                    scanLeDevice(true);
                                }
                            } else {
                                scanLeDevice(true);
                            }
                        }
                        break;
                }
            }
        }
    };

    private static IntentFilter makeBluetoothConnectionStateFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // getBluetoothLeScanner returns null while Bluetooth is off. scanLeDevice tolerates that,
        // and STATE_ON or the enable result fetches the scanner again.
        final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

        View rootView = inflater.inflate(R.layout.search_idex_layout, container, false);

        idexListView = (ListView) rootView.findViewById(R.id.idex_list);

        // The shared action bar's custom view has its title emptied and the wave and status area
        // shown while this list is on screen.
        View v = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();
        TextView title_txt = (TextView) v.findViewById(R.id.title);
        title_txt.setText(R.string.empty);
        RelativeLayout wave_and_status = (RelativeLayout) v.findViewById(R.id.wave_and_statusinfo_layout);
        wave_and_status.setVisibility(View.VISIBLE);

        need_help_txt= (TextView) rootView.findViewById(R.id.need_help_txt);
        need_help_txt.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        // The help text takes the colour of the stored connection mode; an unknown mode leaves the
        // layout's colour.
        SharedPreferences prefs = ComDexApplication.getAppContext().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        int connection_mode_id = prefs.getInt(Constants.CONNECTION_MODE_ID, 0);
        ConnectionMode connectionMode = ConnectionMode.getConnectionModeById(connection_mode_id);

        if (ConnectionMode.BLUE == connectionMode) {
            need_help_txt.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.text_colors_need_help_blue));
        } else if (ConnectionMode.GREEN == connectionMode) {
            need_help_txt.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.text_colors_need_help_green));
        }

        // Only the else branch can run on Lollipop and above, giving a text size of 20 sp.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            need_help_txt.setTextSize(30);
        } else {
            need_help_txt.setTextSize(20);
        }

        text_layout = (LinearLayout) rootView.findViewById(R.id.text_layout);
        // Touch down posts mLongPressed for 10 seconds later. Touch up cancels it and, unless it
        // already fired, posts the help dialog. For example, holding for 3 seconds and releasing
        // removes mLongPressed and shows the dialog 100 ms later.
        text_layout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        need_help_txt.setSelected(true);
                        fireShortEvent = true;
                        handler.postDelayed(mLongPressed, 10000);
                        break;
                    case MotionEvent.ACTION_UP:
                        need_help_txt.setSelected(false);
                        handler.removeCallbacks(mLongPressed);
                        // After onPause, or once a connection has started, mIsRunning is false and
                        // a tap opens no dialog.
                        if (fireShortEvent && mIsRunning) {
                            handler.postDelayed(mShortPressed, 100);
                        }
                        break;
                }
                // Consuming every event keeps the touch stream with this view, so ACTION_UP
                // arrives to cancel the long press.
                return true;
            }
        });

        idexDeviceAdapter = new IDexDeviceAdapter(getActivity());

        idexListView.setAdapter(idexDeviceAdapter);

        // A tap shows the progress dialog and, if no connection is in progress, starts one. A
        // device not yet seen over BLE in blue mode is first asked to advertise.
        idexListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                ((MainActivity) getActivity()).getProgressDialog().show();

                // Refreshes the BLE availability flags from pending scan results before the tapped
                // device's flag is checked below.
                updateIDexListState();

                selectedDevice = (ComDexDevice) parent.getItemAtPosition(position);
                ApplicationState applicationState = ComDexManager.getApplicationState();
                // A tap while a connection is starting or open only shows the progress dialog; the
                // state set here makes later taps behave that way too.
                if (ApplicationState.CONNECTION_CLOSED == applicationState) {
                    ComDexManager.setApplicationState(ApplicationState.START_CONNECTING);

                    // In blue mode a device not seen over BLE is asked to start advertising, and
                    // the result is checked 5 seconds later.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && DeviceConnectionModeHandler.isBlueMode()) {

                        if (!selectedDevice.isAvailableBLE()) {
                            Log.i(TAG, "Start BLE Advertisable");
                            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(selectedDevice.getAddress());
                            DeviceConnectionModeHandler.changeDeviceMode(ComDexApplication.getAppContext(), device, DeviceModeRequest.BLE_Adv);

                            // Click callbacks run on the main thread, so this handler also posts
                            // there. If the device has not turned up by then and selectedDevice is
                            // still set, changeModeToBlue takes over.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    updateIDexListState();

                                    if (selectedDevice != null) {
                                        Log.i(TAG, "BLE is not Advertisable");
                                        Log.i(TAG, "Start Go Blue");
                                        changeModeToBlue();
                                    }
                                }
                            }, 5000);

                        } else {
                            // Clearing mIsRunning stops the list timer from re-arming and disables
                            // help taps while the connection is attempted; scanning stops after
                            // the connection starts.
                            mIsRunning = false;

                            Log.i(TAG, "Start connect");

                            BluetoothHelper.getInstance().connectMultipleTimes(selectedDevice);
                            scanLeDevice(false);
                        }
                    } else {
                        // Outside blue mode the tapped device is connected to directly, whatever
                        // its BLE flag says.
                        mIsRunning = false;

                        Log.i(TAG, "Start connect");

                        BluetoothHelper.getInstance().connectMultipleTimes(selectedDevice);
                        scanLeDevice(false);
                    }
                }
            }
        });

        LinearLayout bluetooth_disabled_layout = (LinearLayout) rootView.findViewById(R.id.bluetooth_disabled_layout);
        LinearLayout need_help_layout = (LinearLayout) rootView.findViewById(R.id.need_help_layout);

        // Devices without Bluetooth LE see the Bluetooth-disabled layout instead of the help area.
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            bluetooth_disabled_layout.setVisibility(View.VISIBLE);
            need_help_layout.setVisibility(View.GONE);
        } else {
            bluetooth_disabled_layout.setVisibility(View.GONE);
            need_help_layout.setVisibility(View.VISIBLE);
        }

        LinearLayout demo_mode_layout = (LinearLayout) rootView.findViewById(R.id.demo_mode_layout);

        // Demo mode stops scanning and broadcasts START_DEMO. This fragment's own receiver has no
        // case for that state, so only other listeners react.
        demo_mode_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                scanLeDevice(false);
                ComDexManager.setApplicationState(ApplicationState.START_DEMO);
                sendAppStatusBroadcast(ApplicationState.START_DEMO);
            }
        });

        // Asks the action bar listener to use full width while this list is shown.
        final Intent width_intent = new Intent(ActionBarStatus.ACTION_BAR_WIDTH_CHANGE);
        width_intent.putExtra(ActionBarStatus.ACTION_BAR_WIDTH_EXTRA, (Parcelable) ActionBarStatus.WIDTH_FULL);
        getActivity().sendBroadcast(width_intent);

        return rootView;
    }

    /**
     * Fallback for a tapped device that did not advertise within 5 seconds. It saves the device,
     * asks it to switch mode, stops scanning and, 10 seconds later, enables its classic profiles.
     * The 120-second timer then broadcasts CONNECTION_CLOSED unless a GATT connect arrives first.
     */
    private void changeModeToBlue() {
        String address = selectedDevice.getAddress();
        // Cleared unconditionally, because scanLeDevice(false) clears selectedDevice only when the
        // scanner exists and Bluetooth is on.
        selectedDevice = null;
        mIsRunning = false;

        startDisconnectedTimer();

        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

        SharedPreferences prefs = ComDexApplication.getAppContext().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The saved address lets isLatestSavedDevice keep this device in the list when it is
        // scanned later and is still bonded.
        editor.putString(Constants.DEVICE_ADDRESS, device.getAddress());
        editor.putString(Constants.DEVICE_NAME, device.getName());

        // commit writes synchronously, so the address is stored before the mode request is sent.
        editor.commit();

        DeviceConnectionModeHandler.changeDeviceMode(ComDexApplication.getAppContext(), device, DeviceModeRequest.BLE_Reb);

        scanLeDevice(false);
        // onPause removes only mLongPressed from this handler, so the profile enabling still runs
        // 10 seconds later even if the fragment has been paused.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Results gathered before the mode switch are discarded, so the next list pass
                // judges only what the device advertises afterwards.
                idexDeviceAdapter.getTemporaryDevices().clear();
                Log.i(TAG, "ENABLE COM-DEX CLASSIC PROFILES");
                BluetoothProfileHelper.getInstance().enableComDexProfiles(device);
            }
        }, 10000);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is kept; the press runnables and dialogs need it.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Without this, a press begun before leaving could still swap fragments after the fragment
        // is gone from view.
        handler.removeCallbacks(mLongPressed);
        mIsRunning = false;

        scanLeDevice(false);

        // Both receivers were registered in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException, so these calls rely on that pairing.
        ComDexApplication.getAppContext().unregisterReceiver(mDeviceConnectionStateReceiver);
        ComDexApplication.getAppContext().unregisterReceiver(mBluetoothConnectionStateReceiver);
    }

    /**
     * The list is rebuilt from scratch on each resume: bonded COM-DEX devices with a classic
     * connection are posted right away, and scanned devices follow through the timer.
     */
    @Override
    public void onResume() {
        super.onResume();
        mIsRunning = true;

        idexDeviceAdapter.clear();

        ComDexApplication.getAppContext().registerReceiver(mBluetoothConnectionStateReceiver, makeBluetoothConnectionStateFilter());
        ComDexApplication.getAppContext().registerReceiver(mDeviceConnectionStateReceiver, makeDeviceConnectionStateFilter());

        checkPairedDevices();
    }

    /**
     * On Marshmallow and above, scanning waits for the location check unless the settings dialog
     * is already open, in which case onActivityResult continues the chain. Below Marshmallow,
     * either Bluetooth is requested or scanning starts.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Fetched again because Bluetooth may have been switched on while the fragment was
        // stopped; it is null while Bluetooth is off.
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

        if (checkIfVersionIsMarshmallowOrAbove()) {
            getActivity().registerReceiver(mLocationProviderChangedReceiver, new IntentFilter(LocationManager.MODE_CHANGED_ACTION));
            if (!isOpenLocationRequestDialog) {
                connectToGoogleApiClient();
            }
        } else if (!isBleEnabled()) {
            openBluetoothRequestDialog();
        } else {
            scanLeDevice(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Scanning starts if the user enabled Bluetooth, or if the adapter is on anyway, for
            // example because it was turned on elsewhere. Otherwise it stays stopped until a
            // STATE_ON broadcast.
            case Constants.REQUEST_ENABLE_BT:

                isOpenBluetoothRequestDialog = false;

                if (resultCode == Activity.RESULT_OK) {
                    mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                    scanLeDevice(true);
                } else {
                    if (mBluetoothAdapter.isEnabled()) {
                        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                        scanLeDevice(true);
                    }
                }
                break;
            // Scanning starts when location was accepted or turned out to be enabled anyway. If it
            // is still off, the rationale dialog is shown, and its confirm button reruns the
            // settings check through onRequestPermission.
            case Constants.REQUEST_LOCATION_SERVICES:

                isOpenLocationRequestDialog = false;

                if (resultCode == Activity.RESULT_OK) {
                    if (!mScanning) {
                        checkForLocationPermissionsAndScan();
                    }
                } else {
                    if (!isLocationEnabled()) {
                        showPermissionRationaleFragment(R.string.ble_scan_permission, Constants.REQUEST_LOCATION_SERVICES);
                    } else if (!mScanning) {
                        checkForLocationPermissionsAndScan();
                    }
                }

                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case Constants.REQUEST_ACCESS_COARSE_LOCATION:
                // An empty grant array means the request was cancelled, and it is treated like a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkForLocationPermissionsAndScan();
                } else {
                    // The snackbar's Settings action opens this app's details page, where the
                    // permission can still be granted.
                    showError(Constants.REQUEST_ACCESS_COARSE_LOCATION, true);
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        setTargetFragment(null, -1);
    }

    /**
     * On Marshmallow and above this mirrors onStart: the location receiver registered there is
     * unregistered and the Google API client is disconnected.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (mScanning)
            scanLeDevice(false);

        if (checkIfVersionIsMarshmallowOrAbove()) {
            getActivity().unregisterReceiver(mLocationProviderChangedReceiver);
            disconnectFromGoogleApiClient();
        }
    }

    private void disconnectFromGoogleApiClient() {
        if (mGoogleApiClient.isConnected())
            mGoogleApiClient.disconnect();
    }

    /**
     * Both directions act only when a scanner exists and, on Marshmallow and above, coarse
     * location is granted; otherwise the call is ignored and mScanning keeps its value.
     */
    private void scanLeDevice(final boolean enable) {

        if (mBluetoothLeScanner != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            if (enable) {

                final List<ScanFilter> scanFilterList = new ArrayList<>();
                final ScanFilter.Builder builder = new ScanFilter.Builder();

                String serviceUuidMaskString = "00001111-0000-0000-0000-00000000000";

                ParcelUuid parcelUuid = ParcelUuid.fromString(ComDexServiceAttributes.DORNEVIA_COMDEX);
                ParcelUuid parcelUuidMask = ParcelUuid.fromString(serviceUuidMaskString);
                builder.setServiceUuid(parcelUuid, parcelUuidMask);
                ScanFilter scanFilter = builder.build();

                scanFilterList.add(scanFilter);

                if (mBluetoothAdapter != null && mBluetoothLeScanner != null && mBluetoothAdapter.isEnabled()) {

                    // The scan runs unfiltered in low-latency mode, and isComdexDevice in the
                    // callback keeps only COM-DEX names.
                    mBluetoothLeScanner.startScan(null,
                            new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                            mScanCallback);

                    mScanning = true;

                    // The first list update comes 5 seconds after the scan starts, and then every
                    // 5 seconds while mIsRunning stays true.
                    startUpdateIDexListTimer(5);
                }
            } else {
                if (mBluetoothAdapter != null && mBluetoothLeScanner != null && mBluetoothAdapter.isEnabled()) {
                    // Every successful stop clears selectedDevice, which cancels both the
                    // BLE-match connect in updateIDexListState and the 5-second fallback in
                    // onItemClick.
                    selectedDevice = null;
                    mBluetoothLeScanner.stopScan(mScanCallback);

                    mScanning = false;

                    // A pending list update is dropped, so the shown list stays as it is until
                    // scanning restarts.
                    cancelUpdateIDexListTimer();
                }
            }
        }
    }

    private boolean checkIfVersionIsMarshmallowOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * The client is built once. If it is not connected yet, connect() leads to onConnected, which
     * runs the settings check; if it is connected, the check runs at once.
     */
    private void connectToGoogleApiClient() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
        }
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        } else {
            createLocationRequestForResult();
        }
    }

    private void createLocationRequestForResult() {

        LocationRequest locationRequestBalancedPowerAccuracy = new LocationRequest();

        // setAlwaysShow asks Play services to show its location dialog without a "never" option.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequestBalancedPowerAccuracy).setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                LocationSettingsStates states = locationSettingsResult.getLocationSettingsStates();
                // Usable location goes straight on to the permission check; otherwise the status
                // code decides whether to show the system dialog or the rationale.
                if (states.isLocationUsable()) {
                    checkForLocationPermissionsAndScan();
                } else {
                    Status status = locationSettingsResult.getStatus();
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            isOpenLocationRequestDialog = false;
                            checkForLocationPermissionsAndScan();
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                // The flag is set only after the dialog was started; if starting
                                // it throws, the flag stays false and nothing else follows.
                                status.startResolutionForResult(mActivity, Constants.REQUEST_LOCATION_SERVICES);
                                isOpenLocationRequestDialog = true;
                            } catch (IntentSender.SendIntentException e) {
                                isOpenLocationRequestDialog = false;
                                Log.e(TAG, "Exception occurred", e);
                            }
                            break;
                        // Location cannot be fixed from this dialog, so the rationale is shown
                        // with REQUEST_EMPTY instead of a location request type.
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            isOpenLocationRequestDialog = false;
                            showPermissionRationaleFragment(R.string.ble_scan_permission_cancel, Constants.REQUEST_EMPTY);
                            break;
                    }
                }
            }
        });
    }

    /**
     * Below Marshmallow this always returns true. On Marshmallow and above, a missing
     * LOCATION_MODE setting counts as off.
     */
    public boolean isLocationEnabled() {
        boolean isLocationEnabled = true;
        if (checkIfVersionIsMarshmallowOrAbove()) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = android.provider.Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (android.provider.Settings.SettingNotFoundException e) {
            }
            isLocationEnabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }
        return isLocationEnabled;
    }

    /**
     * Shows nothing if a rationale dialog is already attached under the tag. The chosen button
     * comes back through onRequestPermission or onCancelRequestPermission with the given type.
     */
    private void showPermissionRationaleFragment(int stringResourceId, int permissionType) {
        Fragment rationaleDialog =
                ((FragmentActivity) mActivity).getSupportFragmentManager().findFragmentByTag(PERMISSION_RATIONALE_DIALOG_TAG);
        if (rationaleDialog == null) {
            PermissionRationaleFragment permissionFrag = PermissionRationaleFragment.getInstance(stringResourceId, permissionType);
            permissionFrag.setListener(this);
            permissionFrag.show(((FragmentActivity) mActivity).getSupportFragmentManager(), PERMISSION_RATIONALE_DIALOG_TAG);
        }
    }

    /**
     * The order is: coarse-location permission, then Bluetooth enabled, then scan. A missing
     * permission leads either to the rationale dialog or straight to the system request.
     */
    private void checkForLocationPermissionsAndScan() {
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (!isBleEnabled()) {
                openBluetoothRequestDialog();
            } else {
                scanLeDevice(true);
            }
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            showPermissionRationaleFragment(R.string.ble_scan_permission, Constants.REQUEST_ACCESS_COARSE_LOCATION);
        } else {
            // Calling the listener method directly issues the system permission request without a
            // rationale.
            onRequestPermission(Constants.REQUEST_ACCESS_COARSE_LOCATION);
        }
    }


    /**
     * The enable request is started from the fragment, so its result comes back to
     * onActivityResult with REQUEST_ENABLE_BT, which clears the flag.
     */
    private void openBluetoothRequestDialog() {
        if (!isOpenBluetoothRequestDialog) {
            final Intent bluetooth_enable_intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(bluetooth_enable_intent, Constants.REQUEST_ENABLE_BT);
            isOpenBluetoothRequestDialog = true;
        }
    }

    private boolean isBleEnabled() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Uses the default adapter and returns false on hardware without Bluetooth.
        return (adapter != null && adapter.isEnabled());
    }

    /**
     * A device whose name is still null, for example one not yet resolved, is not treated as a
     * COM-DEX device.
     */
    private boolean isComdexDevice(BluetoothDevice device) {
        String deviceName = device.getName();
        return deviceName != null && deviceName.contains(COM_DEX);
    }

    /**
     * While mDeviceConnectionStateReceiver is registered, this broadcast reaches this fragment as
     * well as other listeners.
     */
    private void sendAppStatusBroadcast(ApplicationState applicationState) {

        final Intent app_state_intent = new Intent(ComDexManager.ACTION_APPLICATION_STATE_CHANGED);
        app_state_intent.putExtra(GattManagerCallbacks.EXTRA_APPLICATION_STATE, (Parcelable) applicationState);
        getActivity().sendBroadcast(app_state_intent);
    }

    /**
     * True only when an address was saved by changeModeToBlue and it equals this device's address.
     */
    private boolean isLatestSavedDevice(ComDexDevice eDevice) {
        boolean isLatest = false;

        SharedPreferences prefs = ComDexApplication.getAppContext().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs.contains(Constants.DEVICE_ADDRESS)) {

            String address = prefs.getString(Constants.DEVICE_ADDRESS, new String());
            if (address != null && address.equals(eDevice.getAddress())) {
                isLatest = true;
            }
        }
        return isLatest;
    }

    /**
     * Bonded COM-DEX devices with a classic connection are posted to the add handler, which skips
     * any already listed.
     */
    private void checkPairedDevices() {
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                if (isComdexDevice(device)) {
                    if (BluetoothProfileHelper.getInstance().isDeviceClassicConnected(device.getAddress())) {
                        ComDexDevice bluetoothComDexDevice = new ComDexDevice(device.getName(), device.getAddress());

                        mAddDeviceHandler.sendMessage(Message.obtain(null, 0, bluetoothComDexDevice));
                    }
                }
            }
        }
    }

    /**
     * Shows a 7-second snackbar with up to four lines of 13 sp text. The Settings action opens
     * location settings for REQUEST_LOCATION_SERVICES and the app details page for
     * REQUEST_ACCESS_COARSE_LOCATION; any other type shows nothing.
     */
    private void showError(int permissionType, boolean isClickable) {
        Snackbar snackbar;

        switch (permissionType) {
            case Constants.REQUEST_LOCATION_SERVICES:
                snackbar = Snackbar.make(getView(), getString(R.string.ble_scan_permission_cancel), 7000);

                if (isClickable)
                    snackbar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.new_york_color)).setAction(R.string.settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Intent settings_intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(settings_intent);
                        }
                    });

                TextView snack_text = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                snack_text.setMaxLines(4);
                snack_text.setTextSize(13);
                snackbar.show();
                break;
            case Constants.REQUEST_ACCESS_COARSE_LOCATION:
                snackbar = Snackbar.make(getView(), getString(R.string.ble_scan_permission_denied), 7000);
                if (isClickable)
                    snackbar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.new_york_color)).setAction(R.string.settings, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            final Intent settings_intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The package: URI selects this app's own details screen.
                            settings_intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                            startActivity(settings_intent);
                        }
                    });

                snack_text = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                snack_text.setMaxLines(4);
                snack_text.setTextSize(13);
                snackbar.show();
                break;
        }
    }

    /**
     * Method in specified interface {@link PermissionRationaleFragment.PermissionDialogListener}
     * will be executed, when user on the dialog click to button.
     */

    @Override
    public void onRequestPermission(int permissionType) {
        // A location-services confirmation reruns the settings check, and a coarse-location
        // confirmation starts the system request; other types do nothing.
        switch (permissionType) {
            case Constants.REQUEST_LOCATION_SERVICES:
                connectToGoogleApiClient();
                break;
            case Constants.REQUEST_ACCESS_COARSE_LOCATION:
                // Requesting through the fragment routes the answer to this fragment's
                // onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, Constants.REQUEST_ACCESS_COARSE_LOCATION);
                break;
        }
    }

    /**
     * Method in specified interface {@link PermissionRationaleFragment.PermissionDialogListener}
     * will be executed, when user on the dialog click to button.
     */

    @Override
    public void onCancelRequestPermission(int permissionType) {
        // A cancelled rationale leaves a snackbar whose action leads to the matching settings
        // screen.
        showError(permissionType, true);
    }

    /**
     * In specified interface {@link GoogleApiClient.ConnectionCallbacks} method will executed, when
     * google api client connect to play services.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Runs once the client connects after connectToGoogleApiClient, continuing the chain with
        // the settings check.
        createLocationRequestForResult();
    }

    /**
     * In specified interface {@link GoogleApiClient.ConnectionCallbacks} method will executed, when
     * google api client is disconnected from play services.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * In specified interface {@link GoogleApiClient.OnConnectionFailedListener} method will executed, when
     * google api client can't connect with play service
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Uses the fragment's own manager, or the activity's when that is null while the fragment is
     * still added.
     */
    public FragmentManager getHostFragmentManager() {
        FragmentManager fm = getFragmentManager();
        if (fm == null && mActivity != null && isAdded()) {
            fm = ((AppCompatActivity) mActivity).getSupportFragmentManager();
        }
        return fm;
    }

    /**
     * One-shot timer that re-arms itself every 5 seconds while mIsRunning is true. The null check
     * keeps a second call from starting a parallel chain. The field is cleared inside the task so
     * the recursive call can create the next executor; each executor is shut down once its one
     * task is scheduled, so its thread ends after that task. The list update itself is posted to
     * the main thread, where the scan results and the handlers change the same lists.
     */
    private void startUpdateIDexListTimer(int time) {
        if (updateIDexListTimer == null) {
            updateIDexListTimer = new ScheduledThreadPoolExecutor(1);
            updateIDexListTimer.schedule(new Runnable() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateIDexListState();
                        }
                    });
                    updateIDexListTimer = null;
                    if (mIsRunning) {
                        startUpdateIDexListTimer(5);
                    }
                }
            }, time, TimeUnit.SECONDS);
            // After shutdown, a ScheduledThreadPoolExecutor by default still runs delayed tasks
            // already scheduled, so the pending update still fires.
            updateIDexListTimer.shutdown();
        }
    }

    /**
     * Runs on the main thread, from the timer and on a list tap. It compares the scan results
     * gathered since the last run with the shown list. A scanned device is kept if its classic
     * profile is connected, or if it is the last saved device and is still bonded. A shown device
     * that was not seen again stays listed with BLE availability off while classic is connected,
     * and is removed otherwise.
     */
    private void updateIDexListState() {

        // The batch is copied and then cleared, so each pass judges only devices seen since the
        // previous one. For example, A shown but not seen again and not classic-connected is
        // removed, while a newly seen B that is classic-connected is added.
        List<ComDexDevice> temporaryDevices = new ArrayList<>();
        temporaryDevices.addAll(idexDeviceAdapter.getTemporaryDevices());

        idexDeviceAdapter.getTemporaryDevices().clear();

        List<ComDexDevice> availableComdexClassicAndBLEDevices = new ArrayList<>();

        for (ComDexDevice eDevice : temporaryDevices) {
            // A scanned device is kept if its classic profile is connected; otherwise it must be
            // the last saved device and still appear among the bonded devices.
            if (BluetoothProfileHelper.getInstance().isDeviceClassicConnected(eDevice.getAddress())) {
                availableComdexClassicAndBLEDevices.add(eDevice);
            } else if (isLatestSavedDevice(eDevice)) {
                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

                if (pairedDevices.size() > 0) {
                    for (BluetoothDevice device : pairedDevices) {
                        if (eDevice.getAddress().equals(device.getAddress())) {
                            availableComdexClassicAndBLEDevices.add(eDevice);
                            break;
                        }
                    }
                }
            }
        }

        // Removals are posted to the handler rather than made here, so the adapter's list does not
        // change while this loop walks it.
        List<ComDexDevice> oldAvailableComdexBLEDevices = idexDeviceAdapter.getLeDevices();

        Iterator<ComDexDevice> iter = oldAvailableComdexBLEDevices.iterator();
        while (iter.hasNext()) {
            ComDexDevice oldComDexDevice = iter.next();
            if (!availableComdexClassicAndBLEDevices.contains(oldComDexDevice)) {

                if (BluetoothProfileHelper.getInstance().isDeviceClassicConnected(oldComDexDevice.getAddress())) {
                    setAvailableBLE(oldComDexDevice, false);
                } else {
                    mRemoveDeviceHandler.sendMessage(Message.obtain(null, 0, oldComDexDevice));
                }
            }
        }

        iter = availableComdexClassicAndBLEDevices.iterator();
        while (iter.hasNext()) {
            ComDexDevice comDexDevice = iter.next();
            if (!idexDeviceAdapter.containsDevice(comDexDevice)) {
                // New devices go through the add handler, which also marks them available; devices
                // already shown get their flag set directly.
                mAddDeviceHandler.sendMessage(Message.obtain(null, 0, comDexDevice));
            } else {
                setAvailableBLE(comDexDevice, true);
            }

            // The tapped device has just been seen advertising over BLE. Connecting here stops the
            // timer from re-arming, and scanLeDevice(false) cancels a run already armed. It also
            // clears selectedDevice, so the 5-second fallback in onItemClick no longer calls
            // changeModeToBlue.
            if (selectedDevice != null && selectedDevice.equals(comDexDevice)) {
                mIsRunning = false;

                Log.i(TAG, "Catch BLE Advertisable");

                Log.i(TAG, "Start connect after Catch BLE Advertisable");

                BluetoothHelper.getInstance().connectMultipleTimes(selectedDevice);
                scanLeDevice(false);
            }
        }
    }

    private void cancelUpdateIDexListTimer() {
        if (updateIDexListTimer != null) {
            // shutdownNow drops the pending update. Nulling the field lets the next scan start a
            // new timer.
            updateIDexListTimer.shutdownNow();
            updateIDexListTimer = null;
        }
    }

    /**
     * If no GATT connection is reported within 120 seconds of the mode switch, CONNECTION_CLOSED
     * is broadcast, and this fragment's own receiver then restarts scanning. ACTION_GATT_CONNECT
     * cancels the timer before that. Firing clears the field, so a later fallback starts its own
     * timer, and the executor ends after its one task.
     */
    private void startDisconnectedTimer() {
        if (disconnectedTimer == null) {
            disconnectedTimer = new ScheduledThreadPoolExecutor(1);
            disconnectedTimer.schedule(new Runnable() {
                @Override
                public void run() {
                    // Cleared before the broadcast, so a later fallback can start a fresh timer.
                    disconnectedTimer = null;
                    sendAppStatusBroadcast(ApplicationState.CONNECTION_CLOSED);
                }
            }, 120, TimeUnit.SECONDS);
            disconnectedTimer.shutdown();
        }
    }

    private void cancelDisconnectedTimer() {
        if (disconnectedTimer != null) {
            // Called on ACTION_GATT_CONNECT. It drops the pending CONNECTION_CLOSED broadcast and
            // nulls the field for any later fallback.
            disconnectedTimer.shutdownNow();
            disconnectedTimer = null;
        }
    }
}
