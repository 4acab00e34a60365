/*
 * Lists nearby Bluetooth devices whose name contains COM_DEX, gathered from a BLE scan and from
 * bonded devices with a live classic connection, and starts a connection when one is tapped. On
 * Marshmallow and above, onStart runs a chain of checks: location settings through
 * GoogleApiClient, then the coarse location permission, then Bluetooth being on, and only then
 * scanLeDevice(true). The scan callback collects devices into the adapter's temporary list. A
 * self-rescheduling two-second timer drains that list and posts changes to main-thread Handlers
 * that edit the visible list. Broadcast receivers for Bluetooth state, application or GATT state
 * and A2DP connections stop and restart scanning, sharing the mScanning, mIsRunning and
 * dialog-open flags with the lifecycle methods. A ten-second hold on the Need Help area swaps the
 * stored connection mode and replaces this fragment, while a short tap opens the help dialog.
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
import android.bluetooth.le.ScanResult;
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
import android.util.Log;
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
 * Lifecycle pairing matters: the two Bluetooth and device receivers are registered in onResume and
 * unregistered in onPause, while the location-mode receiver and the Google API client belong to
 * onStart and onStop. The class receives rationale-dialog callbacks and Google API client
 * callbacks so that the permission chain can resume from them.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SearchIDexInGreenModeLollipopFragment extends BaseFragment implements PermissionRationaleFragment.PermissionDialogListener,
                                                                                   GoogleApiClient.ConnectionCallbacks,
                                                                                   GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "SearchGreenModeFragmenL";

    /**
     * showPermissionRationaleFragment looks this tag up, so at most one rationale dialog is
     * attached under it at a time.
     */
    private static final String PERMISSION_RATIONALE_DIALOG_TAG = "PERMISSION_RATIONALE_DIALOG";
    private static final String NEED_HELP_CONNECTION_DIALOG_TAG = "NEED_HELP_CONNECTION_DIALOG_TAG";
    /**
     * isComdexDevice accepts a device only if its name contains this substring.
     */
    private static final String COM_DEX = "COM-DEX";

    /**
     * Created with the fragment, so the press runnables it posts run on that thread; onPause
     * removes a pending mLongPressed from it.
     */
    private final Handler handler = new Handler();

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Re-fetched in onStart, on Bluetooth STATE_ON and after the enable request, and set to null
     * on STATE_OFF; scanLeDevice does nothing while it is null.
     */
    private BluetoothLeScanner mBluetoothLeScanner;
    /**
     * Assigned only in onAttach and used as the context for permission checks, dialogs and the
     * mode switch.
     */
    private Activity mActivity;
    private TextView need_help_txt;
    private ListView idexListView;
    /**
     * Non-null while a refresh pass is scheduled, which makes startUpdateIDexListTimer a no-op
     * until that pass clears it.
     */
    private ScheduledThreadPoolExecutor updateIDexListTimer = null;
    /**
     * Non-null while the ten-second fallback after a green-mode mode change is pending.
     */
    private ScheduledThreadPoolExecutor disconnectedTimer = null;
    /**
     * Built lazily by connectToGoogleApiClient and reused on later calls.
     */
    private GoogleApiClient mGoogleApiClient = null;
    private LinearLayout text_layout;

    private IDexDeviceAdapter idexDeviceAdapter;

    /**
     * Reset to true on each touch-down; mLongPressed clears it so the release that ends a long
     * hold does not also open the help dialog.
     */
    private boolean fireShortEvent = true;

    /**
     * Gates both the refresh loop's rescheduling and the short tap. It is set false in onPause and
     * when a device is tapped, and set true again in onResume and on CONNECTION_CLOSED.
     */
    private boolean mIsRunning = true;
    /**
     * True between a successful startScan and stopScan in scanLeDevice; the location paths check
     * it so a running scan is not started again.
     */
    private boolean mScanning = false;
    /**
     * Set while the system location-settings dialog is showing, so onStart and the location-mode
     * receiver do not start a second check; onActivityResult clears it.
     */
    private boolean isOpenLocationRequestDialog = false;
    /**
     * Keeps openBluetoothRequestDialog from launching a second enable request before
     * onActivityResult reports the first.
     */
    private boolean isOpenBluetoothRequestDialog = false;

    /**
     * Runs 100 ms after a quick release. It logs a select-content analytics event and shows the
     * help dialog through getHostFragmentManager.
     */
    private Runnable mShortPressed = new Runnable() {

        @Override
        public void run() {

            // Posted 100 ms ahead, so the fragment may have been detached by then.
            if (mActivity != null && isAdded()) {
                Bundle params = new Bundle();

                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.NEED_HELP);
                params.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.NEED_HELP);
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_NEED_HELP);

                FirebaseAnalytics.getInstance(getContext()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

                DialogFragment dialog = new NeedHelpConnectionDialogFragment();
                dialog.show(getHostFragmentManager(), NEED_HELP_CONNECTION_DIALOG_TAG);
            }


        }
    };

    /**
     * Runs after a ten-second hold and flips the stored mode between BLUE and GREEN, replacing the
     * search frame with the fragment for the new mode. For example, if the stored id maps to BLUE,
     * the text turns green, a green-mode fragment replaces the current one, and GREEN's id is
     * saved.
     */
    private Runnable mLongPressed = new Runnable() {

        @Override
        public void run() {

            // Set first so that the ACTION_UP ending this hold skips the short-press path.
            fireShortEvent = false;

            // Vibrate for 100 milliseconds
            if (mActivity != null) {
                Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(100);
            }

            SharedPreferences settings = ComDexApplication.getAppContext().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
            // Falls back to id 0 when no mode has been stored yet.
            int connection_mode_id = settings.getInt(Constants.CONNECTION_MODE_ID, 0);
            ConnectionMode connectionMode = ConnectionMode.getConnectionModeById(connection_mode_id);

            FragmentTransaction fragmentTransaction;

            if (ConnectionMode.BLUE == connectionMode) {
                connectionMode = ConnectionMode.GREEN;
                need_help_txt.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.text_colors_need_help_green));
                fragmentTransaction = ((FragmentActivity)mActivity).getSupportFragmentManager().beginTransaction();

                //Instantiate Fragment
                android.support.v4.app.Fragment searchIDexFragment;

                // The SDK check still picks the pre-Lollipop fragment on older devices, even
                // though this class targets Lollipop.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    searchIDexFragment = new SearchIDexInGreenModeLollipopFragment();
                } else {
                    searchIDexFragment = new SearchIDexInGreenModeFragment();
                }

                //Replace content fragment
                fragmentTransaction.replace(R.id.search_content_frame, searchIDexFragment);
                fragmentTransaction.commit();
                // Records the new mode as an analytics user property so later events are grouped
                // by mode.
                FirebaseAnalytics.getInstance(getContext()).setUserProperty(Constants.CONNECTION_APP_MODE, Constants.GREEN_MODE);
            }

            else if (ConnectionMode.GREEN == connectionMode) {
                connectionMode = ConnectionMode.BLUE;
                need_help_txt.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.text_colors_need_help_blue));
                fragmentTransaction = ((FragmentActivity)mActivity).getSupportFragmentManager().beginTransaction();

                //Instantiate Fragment
                android.support.v4.app.Fragment searchIDexFragment;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    searchIDexFragment = new SearchIDexInBlueModeLollipopFragment();
                } else {
                    searchIDexFragment = new SearchIDexInBlueModeFragment();
                }

                //Replace content fragment
                fragmentTransaction.replace(R.id.search_content_frame, searchIDexFragment);
                fragmentTransaction.commit();
                FirebaseAnalytics.getInstance(getContext()).setUserProperty(Constants.CONNECTION_APP_MODE, Constants.BLUE_MODE);
            }

            // The saved mode is what the replacing fragment's onCreateView reads to colour its
            // Need Help text; apply updates the in-memory preferences at once and writes to disk
            // in the background.
            SharedPreferences.Editor edit = settings.edit();
            edit.putInt(Constants.CONNECTION_MODE_ID, connectionMode.getId());
            edit.apply();
        }
    };

    /**
     * Registered only on Marshmallow and above, for location mode changes. When location comes on
     * and no scan or settings dialog is active, it re-runs the permission chain. When location
     * goes off, it stops scanning and restarts the settings check so the user is asked again.
     */
    final BroadcastReceiver mLocationProviderChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (isLocationEnabled()) {
                if (!mScanning && !isOpenLocationRequestDialog) {
                    checkForLocationPermissionsAndScan();
                }
            } else {
                getActivity().getSupportFragmentManager().getFragments();
                scanLeDevice(false);
                connectToGoogleApiClient();
            }
        }
    };

    /**
     * Prefers the fragment's own manager and falls back to the activity's support manager only
     * while attached, so it can still return null.
     */
    public FragmentManager getHostFragmentManager() {
        FragmentManager fm = getFragmentManager();
        if (fm == null && mActivity != null) {
            if (isAdded()) { //Fragment is attached to its activity
                fm = ((AppCompatActivity) mActivity).getSupportFragmentManager();
            }
        }
        return fm;
    }

    /**
     * Runs on the main thread for each listed device heard over BLE in a refresh pass. It finds
     * the position of the equal listed item and sets availableBLE on the adapter's own item there,
     * not on the posted copy.
     */
    private Handler mDisableDeviceHandler = new Handler() {

        public void handleMessage(Message msg) {

            ComDexDevice bluetoothComDexDevice = (ComDexDevice) msg.obj;
            int position = idexDeviceAdapter.getPosition(bluetoothComDexDevice);
            idexDeviceAdapter.getItem(position).setAvailableBLE(true);
        }
    };

    /**
     * Removes a device after its A2DP connection drops; the posted object is a fresh copy built
     * from the name and address.
     */
    private Handler mRemoveDeviceHandler = new Handler() {

        public void handleMessage(Message msg) {

            ComDexDevice bluetoothComDexDevice = (ComDexDevice) msg.obj;
            idexDeviceAdapter.removeDevice(bluetoothComDexDevice);
        }
    };

    /**
     * Skips devices the adapter already contains, so repeated posts from checkPairedDevices, A2DP
     * connects and each refresh pass do not create duplicate rows.
     */
    private Handler mAddDeviceHandler = new Handler() {

        public void handleMessage(Message msg) {

            ComDexDevice bluetoothComDexDevice = (ComDexDevice) msg.obj;

            if (!idexDeviceAdapter.containsDevice(bluetoothComDexDevice)) {
                idexDeviceAdapter.addDevice(bluetoothComDexDevice);
            }
        }
    };

    /**
     * ScanCallback for {@code BluetoothLeScanner}. We will only receive callbacks if we enabled scanner.
     */
    private ScanCallback mScanCallback = new ScanCallback() {

        // Wraps each matching result in a new ComDexDevice made from its name and address and
        // records it once in the temporary list. The refresh pass empties that list every two
        // seconds, so duplicates are checked only since the last pass.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Log.d(TAG, "onScanResult: " + result.getDevice().getName());
            final BluetoothDevice device = result.getDevice();

            if (isComdexDevice(device)) {

                List<ComDexDevice> temporaryDevices = idexDeviceAdapter.getTemporaryDevices();
                ComDexDevice bluetoothComDexDevice = new ComDexDevice(device.getName(), device.getAddress());

                // The refresh pass copies and clears this same list object on its executor thread,
                // so both sides lock it.
                synchronized (temporaryDevices) {
                    if (!temporaryDevices.contains(bluetoothComDexDevice)) {
                        temporaryDevices.add(bluetoothComDexDevice);
                    }
                }
            }
        }

        // Batch results are only logged; devices are collected solely through onScanResult.
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Log.d(TAG, "onBatchScanResults: " + results.size() + " results");
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Only logged: mScanning and the refresh timer keep their current state.
            Log.w(TAG, "LE Scan Failed: " + errorCode);
        }
    };

    /**
     * Covers GATT connects, application-state changes (including this fragment's own broadcasts)
     * and A2DP connection changes.
     */
    private static IntentFilter makeDeviceConnectionStateFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ComDexManager.ACTION_GATT_CONNECT);
        intentFilter.addAction(ComDexManager.ACTION_APPLICATION_STATE_CHANGED);
        intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        return intentFilter;
    }

    private final BroadcastReceiver mDeviceConnectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // A GATT connect ends the ten-second fallback, so CONNECTION_CLOSED is not broadcast
            // for this attempt, and stops scanning.
            if (ComDexManager.ACTION_GATT_CONNECT.equals(action)) {
                cancelDisconnectedTimer();
                scanLeDevice(false);

            } else if (ComDexManager.ACTION_APPLICATION_STATE_CHANGED.equals(action)) {

                final ApplicationState state = intent.getParcelableExtra(GattManagerCallbacks.EXTRA_APPLICATION_STATE);

                switch (state) {

                    case START_CONNECTING:
                        Log.i(TAG, "DEVICE:START_CONNECTING");

                        // Reads the state stored in ComDexManager rather than the broadcast value,
                        // and stops scanning only while that stored state is still
                        // CONNECTION_CLOSED and Bluetooth is on.
                        ApplicationState applicationState = ComDexManager.getApplicationState();

                        if (applicationState == ApplicationState.CONNECTION_CLOSED) {
                            if (isBleEnabled()) {
                                scanLeDevice(false);
                            }
                        }
                        break;

                    case REEDY_TO_USE:
                        Log.i(TAG, "DEVICE:REEDY_TO_USE");
                        break;

                    case CONNECTION_CLOSED:
                        Log.i(TAG, "DEVICE:CONNECTION_CLOSED");
                        // Also reached through the 10 s fallback broadcast, so a mode change that
                        // never connects resumes scanning. As in onResume, the refresh loop and
                        // Need Help taps run again.
                        mIsRunning = true;
                        scanLeDevice(true);
                        break;
                }
            } else if(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)){
                
                // A missing extra gives -1, which matches neither case, so nothing happens.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                switch (state) {

                    case BluetoothProfile.STATE_CONNECTED:
                        Log.i(TAG, "HEADSET PROFILE:STATE CONNECTED");
                        // An A2DP-connected device with a matching name is added at once, without
                        // waiting for a refresh pass.
                        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        Log.d(TAG, device.getName() + "--" + device.getAddress() + "--" + device.getType() + "--" + device.getBondState());
                        if (isComdexDevice(device)) {
                            ComDexDevice bluetoothComDexDevice = new ComDexDevice(device.getName(), device.getAddress());
                            mAddDeviceHandler.sendMessage(Message.obtain(null, 0, bluetoothComDexDevice));
                        }
                        break;

                    case BluetoothProfile.STATE_DISCONNECTED:
                        Log.i(TAG, "HEADSET PROFILE:STATE DISCONNECTING");
                        // If reading the device extra throws, the catch clears the whole list
                        // rather than removing one row.
                        try {
                            final BluetoothDevice disconnectedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            final String name = disconnectedDevice.getName();
                            final String address = disconnectedDevice.getAddress();
                            if (isComdexDevice(disconnectedDevice)) {
                                ComDexDevice bluetoothComDexDevice = new ComDexDevice(name, address);
                                mRemoveDeviceHandler.sendMessage(Message.obtain(null, 0, bluetoothComDexDevice));
                            }
                        } catch (Exception e) {
                            Log.i(TAG, "Device information are not acceptable");
                            idexDeviceAdapter.clear();
                        }
                        break;
                }
            }
        }
    };

    /**
     * Only adapter on/off transitions are handled; the intermediate turning states fall through
     * the switch.
     */
    private static IntentFilter makeBluetoothConnectionStateFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    private final BroadcastReceiver mBluetoothConnectionStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                switch (bluetoothState) {

                    case BluetoothAdapter.STATE_ON:
                        Log.i(TAG, "BLUETOOTH:STATE ON");
                        // A scanner fetched while Bluetooth was off may be null, so a new one is
                        // taken as soon as the adapter is on.
                        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                        ApplicationState applicationState = ComDexManager.getApplicationState();

                        if (applicationState == ApplicationState.CONNECTION_CLOSED) {
                            if (isBleEnabled()) {
                                // Below Marshmallow there is no runtime permission to check, so
                                // only the application state and the adapter decide whether to
                                // scan.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                                        ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                    scanLeDevice(true);
                                }
                            }
                        }

                        break;

                    case BluetoothAdapter.STATE_OFF:
                        Log.i(TAG, "BLUETOOTH:STATE OFF");
                        // Called while mBluetoothLeScanner is still set, because scanLeDevice does
                        // nothing once it is null.
                        scanLeDevice(false);
                        mBluetoothLeScanner = null;
                        idexDeviceAdapter.clear();
                        // Clearing the list and then asking to re-enable leaves no stale rows
                        // while Bluetooth is off; the dialog opens only if no enable request is
                        // pending.
                        openBluetoothRequestDialog();
                        break;
                }
            }
        }
    };

    /**
     * Builds the list screen, wiring the Need Help gestures, list taps and demo mode. It also
     * fetches the adapter and scanner used by every later scan call, and finally broadcasts a
     * full-width action bar request.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

        View rootView = inflater.inflate(R.layout.search_idex_layout, container, false);
        idexListView = (ListView) rootView.findViewById(R.id.idex_list);

        // Expects the host to be an AppCompatActivity whose action bar has a custom view
        // containing the title and status layouts.
        View v = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();
        TextView title = (TextView) v.findViewById(R.id.title);
        title.setText(R.string.empty);

        RelativeLayout wave_and_statusinfo_layout = (RelativeLayout) v.findViewById(R.id.wave_and_statusinfo_layout);
        wave_and_statusinfo_layout.setVisibility(View.VISIBLE);

        need_help_txt = (TextView) rootView.findViewById(R.id.need_help_txt);
        need_help_txt.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        SharedPreferences settings = ComDexApplication.getAppContext().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        int connection_mode_id = settings.getInt(Constants.CONNECTION_MODE_ID, 0);

        ConnectionMode connectionMode = ConnectionMode.getConnectionModeById(connection_mode_id);

        // The Need Help colour follows the stored mode; any other mode keeps the layout's default
        // colour.
        if (ConnectionMode.BLUE == connectionMode) {
            need_help_txt.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.text_colors_need_help_blue));
        } else if (ConnectionMode.GREEN == connectionMode) {
            need_help_txt.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.text_colors_need_help_green));
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            need_help_txt.setTextSize(30);
        } else {
            need_help_txt.setTextSize(20);
        }

        text_layout = (LinearLayout) rootView.findViewById(R.id.text_layout);
        // Touch-down selects the text and schedules mLongPressed for ten seconds later. On release
        // before then, the long press is removed and mShortPressed is posted for 100 ms later if
        // mIsRunning is set. For example, a 3 s hold opens help, while an 11 s hold toggles the
        // mode at 10 s and its release does nothing more.
        text_layout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                switch(event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        need_help_txt.setSelected(true);
                        fireShortEvent = true;
                        handler.postDelayed(mLongPressed, 10000);
                        break;

                    case MotionEvent.ACTION_UP:
                        need_help_txt.setSelected(false);

                        if(fireShortEvent) {

                            // The pending long press is cancelled on every early release, so a
                            // quick tap never toggles the mode.
                            handler.removeCallbacks(mLongPressed);

                            if (mIsRunning) {
                                handler.postDelayed(mShortPressed, 100);
                            }
                        }
                        break;

                }

                // Returning true consumes the gesture, so the layout keeps receiving events and
                // sees ACTION_UP.
                return true;
            }
        });

        // Created here, before onResume first clears it and before any receiver or handler uses
        // it.
        idexDeviceAdapter = new IDexDeviceAdapter(getActivity());
        idexListView.setAdapter(idexDeviceAdapter);
        // Stops scanning, then acts only while the application state is CONNECTION_CLOSED. It sets
        // mIsRunning false so the refresh loop ends after its current pass. A green-mode device
        // seen over BLE is asked to change mode under a progress dialog and the ten-second
        // fallback; every other case goes straight to BluetoothHelper's repeated connect.
        idexListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                scanLeDevice(false);
                ComDexDevice selectedDevice = (ComDexDevice) parent.getItemAtPosition(position);
                ApplicationState applicationState = ComDexManager.getApplicationState();

                if (ApplicationState.CONNECTION_CLOSED == applicationState) {

                    mIsRunning = false;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        if (DeviceConnectionModeHandler.isGreenMode()) {
                            if (selectedDevice.isAvailableBLE()) {
                                ((MainActivity)getActivity()).getProgressDialog().show();
                                // If no GATT connect cancels it first, this broadcasts
                                // CONNECTION_CLOSED after ten seconds; the receiver then sets
                                // mIsRunning and restarts scanning.
                                startDisconnectedTimer();
                                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(selectedDevice.getAddress());
                                // Uses the tapped row's address to get the remote device and sends
                                // it the BR_EDR_Reb mode request.
                                DeviceConnectionModeHandler.changeDeviceMode(ComDexApplication.getAppContext(), device, DeviceModeRequest.BR_EDR_Reb);

                            } else {
                                BluetoothHelper.getInstance().connectMultipleTimes(selectedDevice);
                            }
                        } else {
                            BluetoothHelper.getInstance().connectMultipleTimes(selectedDevice);

                        }
                    }

                    else {
                        BluetoothHelper.getInstance().connectMultipleTimes(selectedDevice);
                    }
                }
            }
        });



        LinearLayout bluetooth_disabled_layout = (LinearLayout) rootView.findViewById(R.id.bluetooth_disabled_layout);
        LinearLayout need_help_layout = (LinearLayout) rootView.findViewById(R.id.need_help_layout);

        // Without BLE support the Bluetooth-disabled layout replaces Need Help, so the long-press
        // mode switch is not reachable.
        if(!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            bluetooth_disabled_layout.setVisibility(View.VISIBLE);
            need_help_layout.setVisibility(View.GONE);
        } else {
            bluetooth_disabled_layout.setVisibility(View.GONE);
            need_help_layout.setVisibility(View.VISIBLE);
        }

        LinearLayout demo_mode_layout = (LinearLayout) rootView.findViewById(R.id.demo_mode_layout);
        // Stops scanning before entering demo mode. The broadcast START_DEMO reaches this
        // fragment's own receiver too, but matches none of its cases.
        demo_mode_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                scanLeDevice(false);
                ComDexManager.setApplicationState(ApplicationState.START_DEMO);
                sendAppStatusBroadcast(ApplicationState.START_DEMO);
            }
        });

        // Tells the host to widen the action bar for this screen.
        Intent intent = new Intent(ActionBarStatus.ACTION_BAR_WIDTH_CHANGE);
        intent.putExtra(ActionBarStatus.ACTION_BAR_WIDTH_EXTRA, (Parcelable) ActionBarStatus.WIDTH_FULL);
        getActivity().sendBroadcast(intent);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            this.mActivity = (Activity) context;
        }
    }

    /**
     * Removing the pending long press keeps a mode switch from firing after pause. Clearing
     * mIsRunning lets the current refresh pass finish without rescheduling. The two unregisters
     * must match the registrations in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(mLongPressed);
        mIsRunning = false;
        scanLeDevice(false);
        ComDexApplication.getAppContext().unregisterReceiver(mDeviceConnectionStateReceiver);
        ComDexApplication.getAppContext().unregisterReceiver(mBluetoothConnectionStateReceiver);
    }

    /**
     * Clears rows left from before the pause, then registers the receivers. checkPairedDevices
     * shows devices already connected over classic Bluetooth without waiting for the first refresh
     * pass.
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
     * On Marshmallow and above, it watches location mode and starts the settings check, unless the
     * location dialog is already open, in which case onActivityResult continues the chain. Older
     * versions go straight to the Bluetooth check and the scan.
     */
    @Override
    public void onStart() {
        super.onStart();
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

        if (checkIfVersionIsMarshmallowOrAbove()) {
            getActivity().registerReceiver(mLocationProviderChangedReceiver, new IntentFilter(LocationManager.MODE_CHANGED_ACTION));

            if (!isOpenLocationRequestDialog) {
                connectToGoogleApiClient();
            }

        } else {
            if (!isBleEnabled()) {
                openBluetoothRequestDialog();
            }
            else {
                scanLeDevice(true);
            }
        }
    }

    /**
     * For the enable request, scanning starts if the user accepted or if Bluetooth is on anyway.
     * For the location dialog, the permission chain resumes when location ends up on and no scan
     * is running. If location is still off, a rationale is shown whose confirm restarts the
     * settings check through onRequestPermission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case Constants.REQUEST_ENABLE_BT:

                isOpenBluetoothRequestDialog = false;

                if (resultCode == Activity.RESULT_OK) {
                    mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                    scanLeDevice(true);
                }

                else {
                    if (mBluetoothAdapter.isEnabled()) {
                        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                        scanLeDevice(true);
                    }
                }

                break;

            case Constants.REQUEST_LOCATION_SERVICES:

                isOpenLocationRequestDialog = false;

                if (resultCode == Activity.RESULT_OK) {

                    if (!mScanning) {
                        checkForLocationPermissionsAndScan();
                    }

                } else {

                    if (!isLocationEnabled()) {
                        showPermissionRationaleFragment(R.string.ble_scan_permission, Constants.REQUEST_LOCATION_SERVICES);
                    } else {

                        if (!mScanning) {
                            checkForLocationPermissionsAndScan();
                        }
                    }

                }
                break;
        }
    }

    /**
     * A grant re-runs the whole chain, which then checks Bluetooth and scans. A denial, or an
     * empty result from a cancelled request, shows a snackbar with a settings action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            case Constants.REQUEST_ACCESS_COARSE_LOCATION:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkForLocationPermissionsAndScan();
                } else {
                    showError(Constants.REQUEST_ACCESS_COARSE_LOCATION, true);
                }

                break;
        }
    }

    // Clears the target fragment before the state is saved
    @Override
    public void onSaveInstanceState(Bundle outState) {
        setTargetFragment(null, -1);
    }

    /**
     * Mirrors onStart: it stops any running scan, and on Marshmallow and above it drops the
     * location receiver and disconnects the API client.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (mScanning) {
            scanLeDevice(false);
        }

        if (checkIfVersionIsMarshmallowOrAbove()) {
            getActivity().unregisterReceiver(mLocationProviderChangedReceiver);
            disconnectFromGoogleApiClient();
        }
    }

    private void disconnectFromGoogleApiClient() {

        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Does nothing without a scanner or, on Marshmallow and above, without coarse location
     * permission, and needs the adapter enabled both to start and to stop. Starting runs a
     * low-latency scan into mScanCallback and kicks off the refresh loop. Stopping uses the same
     * callback and cancels the pending refresh pass.
     */
    private void scanLeDevice(final boolean enable) {

        if (mBluetoothLeScanner != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                    ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                if (enable) {

                    Log.d(TAG, "START SCAN");

                    List<ScanFilter> scanFilterList = new ArrayList<>();
                    String serviceUuidMaskString = "00001111-0000-0000-0000-00000000000";

                    ParcelUuid parcelUuid = ParcelUuid.fromString(ComDexServiceAttributes.DORNEVIA_COMDEX);
                    ParcelUuid parcelUuidMask = ParcelUuid.fromString(serviceUuidMaskString);

                    scanFilterList.add(new ScanFilter.Builder().setServiceUuid(parcelUuid, parcelUuidMask).build());

                    if (mBluetoothAdapter != null && mBluetoothLeScanner != null && mBluetoothAdapter.isEnabled()) {

                        // With null filters every advertiser reaches onScanResult, where
                        // isComdexDevice does the filtering by name.
                        mBluetoothLeScanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), mScanCallback);
                        mScanning = true;
                        startUpdateIDexListTimer();
                    }

                } else {

                    if (mBluetoothAdapter != null && mBluetoothLeScanner != null && mBluetoothAdapter.isEnabled()) {

                        Log.d(TAG, "STOP SCAN");

                        mBluetoothLeScanner.stopScan(mScanCallback);
                        mScanning = false;
                        // Cancels only a pass that has not yet started; one already running
                        // completes.
                        cancelUpdateIDexListTimer();
                    }
                }
            }
        }
    }

    private boolean checkIfVersionIsMarshmallowOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Both paths end in createLocationRequestForResult. A client that is not yet connected gets
     * there through onConnected, and a connected one calls it directly.
     */
    private void connectToGoogleApiClient() {

        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }

        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        } else {
            createLocationRequestForResult();
        }
    }

    /**
     * Checks location settings with a default LocationRequest. setAlwaysShow(true) asks for the
     * resolution dialog without a never option. Usable location continues the permission chain.
     * RESOLUTION_REQUIRED opens the system dialog, whose result returns in onActivityResult.
     * SETTINGS_CHANGE_UNAVAILABLE shows a rationale with REQUEST_EMPTY.
     */
    private void createLocationRequestForResult() {

        LocationRequest locationRequestBalancedPowerAccuracy = new LocationRequest();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequestBalancedPowerAccuracy).setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {

                final LocationSettingsStates states = locationSettingsResult.getLocationSettingsStates();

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
                                // Show the dialog by calling startResolutionForResult(), and check the result in onActivityResult().
                                status.startResolutionForResult(mActivity, Constants.REQUEST_LOCATION_SERVICES);
                                // Set only after the dialog started without throwing, so a failed
                                // start leaves later checks free to run.
                                isOpenLocationRequestDialog = true;
                            } catch (IntentSender.SendIntentException e) {
                                isOpenLocationRequestDialog = false;
                                Log.e(TAG, "Exception occurred", e);
                            }

                            break;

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
     * Always true below Marshmallow. Above it, LOCATION_MODE is read and a missing setting keeps
     * the default 0, which equals LOCATION_MODE_OFF and so counts as off.
     */
    public boolean isLocationEnabled() {

        boolean isLocationEnabled = true;

        if (checkIfVersionIsMarshmallowOrAbove()) {

            int locationMode = 0;

            try {
                locationMode = Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
            }

            isLocationEnabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }

        return isLocationEnabled;
    }

    /**
     * Shows nothing if a dialog under the same tag is already attached; otherwise this fragment
     * becomes its listener for confirm and cancel.
     */
    private void showPermissionRationaleFragment(int resId, int permissionType) {

        Fragment rationaleDialog = ((FragmentActivity)mActivity).getSupportFragmentManager().findFragmentByTag(PERMISSION_RATIONALE_DIALOG_TAG);

        if (rationaleDialog == null) {
            PermissionRationaleFragment permissionFrag = PermissionRationaleFragment.getInstance(resId, permissionType);
            permissionFrag.setListener(this);
            permissionFrag.show(((FragmentActivity)mActivity).getSupportFragmentManager(), PERMISSION_RATIONALE_DIALOG_TAG);
        }
    }

    /**
     * With the permission granted, it either requests Bluetooth or starts scanning. When the
     * platform says a rationale is due, it shows one first. Otherwise it requests the permission
     * directly, and the result comes back through onRequestPermissionsResult.
     */
    private void checkForLocationPermissionsAndScan() {

        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (!isBleEnabled()) {
                openBluetoothRequestDialog();
            } else {
                scanLeDevice(true);
            }
        }

        else if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            showPermissionRationaleFragment(R.string.ble_scan_permission, Constants.REQUEST_ACCESS_COARSE_LOCATION);
        }

        else {
            onRequestPermission(Constants.REQUEST_ACCESS_COARSE_LOCATION);
        }
    }

    /**
     * Sets the flag after launching the request; onActivityResult clears it for REQUEST_ENABLE_BT.
     */
    private void openBluetoothRequestDialog() {

        if (!isOpenBluetoothRequestDialog) {
            Intent bluetoothEnable = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(bluetoothEnable, Constants.REQUEST_ENABLE_BT);
            isOpenBluetoothRequestDialog = true;
        }
    }

    /**
     * Checks the default adapter rather than mBluetoothAdapter and returns false when the device
     * has none.
     */
    private boolean isBleEnabled() {

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Devices whose name is not yet known return null and are ignored.
     */
    private boolean isComdexDevice(BluetoothDevice device) {

        final String name = device.getName();

        return name != null && name.contains(COM_DEX);
    }

    /**
     * The action is also in makeDeviceConnectionStateFilter, so while the receiver is registered
     * this fragment hears its own broadcasts, which is how the ten-second fallback reaches
     * CONNECTION_CLOSED.
     */
    private void sendAppStatusBroadcast(ApplicationState state) {

        Intent intent = new Intent(ComDexManager.ACTION_APPLICATION_STATE_CHANGED);
        intent.putExtra(GattManagerCallbacks.EXTRA_APPLICATION_STATE, (Parcelable) state);
        getActivity().sendBroadcast(intent);
    }

    /**
     * True only when an address is stored and it equals this device's address; with nothing stored
     * it is false.
     */
    private boolean isLatestSavedDevice(ComDexDevice eDevice) {
        boolean isSameDevice = false;
        SharedPreferences settings = ComDexApplication.getAppContext().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);

        if (settings.contains(Constants.DEVICE_ADDRESS)) {
            final String address = settings.getString(Constants.DEVICE_ADDRESS, new String());
            if (address != null && address.equals(eDevice.getAddress())) {
                isSameDevice = true;
            }
        }

        return isSameDevice;
    }

    /**
     * Adds the paired COM-DEX devices that are already connected over Bluetooth classic.
     * */
    private void checkPairedDevices() {

        // Only bonded devices are checked, so a device that is connected but not bonded is not
        // added here.
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        if (pairedDevices.size() > 0) {

            for (BluetoothDevice device : pairedDevices) {

                if (isComdexDevice(device) && BluetoothProfileHelper.getInstance().isDeviceClassicConnected(device.getAddress())) {

                    final ComDexDevice bluetoothComDexDevice = new ComDexDevice(device.getName(), device.getAddress());
                    // Posted through the add handler so a device that is already listed is not
                    // added twice.
                    mAddDeviceHandler.sendMessage(Message.obtain(null, 0, bluetoothComDexDevice));
                }
            }
        }
    }

    /**
     * Shows a seven-second snackbar for the two handled types; any other type shows nothing. The
     * action opens either the location settings or this app's details page, where the permission
     * can be granted.
     */
    private void showError(int permissionType, boolean showAction) {

        switch (permissionType) {

            case Constants.REQUEST_LOCATION_SERVICES:

                Snackbar snackbar = Snackbar.make(getView(), getString(R.string.ble_scan_permission_cancel), 7000);
                if (showAction) {
                    snackbar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.new_york_color))
                            .setAction(R.string.settings, new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(intent);
                                }
                            });
                }

                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                // Allows up to four lines so the longer permission messages are not cut off.
                textView.setMaxLines(4);
                textView.setTextSize(13);
                snackbar.show();

                break;

            case Constants.REQUEST_ACCESS_COARSE_LOCATION:
                snackbar = Snackbar.make(getView(), getString(R.string.ble_scan_permission_denied), 7000);

                if (showAction) {
                    snackbar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.new_york_color))
                            .setAction(R.string.settings, new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                                    startActivity(intent);
                                }
                            });
                }

                textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setMaxLines(4);
                textView.setTextSize(13);
                snackbar.show();
                break;
        }
    }

    /**
     * Reached from the rationale dialog's confirm and directly from the permission chain.
     * Requesting through the fragment means the result arrives in this fragment's
     * onRequestPermissionsResult.
     */
    @Override
    public void onRequestPermission(int permissionType) {

        switch (permissionType) {

            case Constants.REQUEST_LOCATION_SERVICES:
                connectToGoogleApiClient();
                break;

            case Constants.REQUEST_ACCESS_COARSE_LOCATION:
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, Constants.REQUEST_ACCESS_COARSE_LOCATION);
                break;
        }
    }

    /**
     * Cancelling any rationale ends the chain with a snackbar that offers the matching settings
     * screen.
     */
    @Override
    public void onCancelRequestPermission(int permissionType) {
        showError(permissionType, true);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Completes the connect path started in connectToGoogleApiClient.
        createLocationRequestForResult();
    }

    /**
     * Nothing is done on suspension or on connection failure.
     */
    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    /**
     * Schedules one refresh pass two seconds ahead on its own single-thread executor, off the main
     * thread. For example, if A and B were heard over BLE and B and C are bonded and
     * classic-connected, C remains classic-only. Listed A and B rows are flagged available and C
     * is posted for adding. Devices heard only over BLE are used only to flag rows already listed.
     */
    private void startUpdateIDexListTimer() {

        if (updateIDexListTimer == null) {

            Log.d(TAG, "START Update IDex List TIMER");
            updateIDexListTimer = new ScheduledThreadPoolExecutor(1);

            updateIDexListTimer.schedule(new Runnable() {
                @Override
                public void run() {

                    Log.d(TAG, "Update IDex List");

                    // Bonded COM-DEX devices count here only while BluetoothProfileHelper reports a
                    // live classic connection, as in checkPairedDevices.
                    final Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                    final List<ComDexDevice> availableComdexBClassicDevices = new ArrayList<>();

                    if (pairedDevices.size() > 0) {

                        for (BluetoothDevice device : pairedDevices) {

                            // Uses the same bonded and classic-connected test as
                            // checkPairedDevices, so both paths agree on which classic devices
                            // belong in the list.
                            if (isComdexDevice(device) && BluetoothProfileHelper.getInstance().isDeviceClassicConnected(device.getAddress())) {
                                ComDexDevice comDexDevice = new ComDexDevice(device.getName(), device.getAddress());
                                availableComdexBClassicDevices.add(comDexDevice);
                            }
                        }
                    }

                    final List<ComDexDevice> availableComdexBLEDevices = new ArrayList<>();
                    // Copying and then clearing the scan results means each pass sees only devices
                    // heard since the previous pass. A device that stops advertising is no longer
                    // counted as found over BLE.
                    // The scan callback adds on the main thread, so both hold the list's lock.
                    synchronized (idexDeviceAdapter.getTemporaryDevices()) {
                        availableComdexBLEDevices.addAll(idexDeviceAdapter.getTemporaryDevices());

                        idexDeviceAdapter.getTemporaryDevices().clear();
                    }

                    //Drop the classic devices that were also found over BLE
                    Iterator<ComDexDevice> iter = availableComdexBClassicDevices.iterator();
                    while (iter.hasNext()) {
                        ComDexDevice comDexDevice = iter.next();

                        // Matching relies on ComDexDevice equality between separately built copies
                        // from the same name and address.
                        if (availableComdexBLEDevices.contains(comDexDevice)) {
                            iter.remove();
                        }
                    }

                    //Mark listed devices seen over BLE in this pass as available over BLE
                    // A copy, because the handlers change the adapter's list on the main thread.
                    final List<ComDexDevice> availableComdexDevices = new ArrayList<>(idexDeviceAdapter.getLeDevices());

                    iter = availableComdexDevices.iterator();
                    while (iter.hasNext()) {
                        ComDexDevice comDexDevice = iter.next();

                        // Every listed device heard over BLE since the previous pass is posted to
                        // mDisableDeviceHandler, which sets its availableBLE flag to true.
                        if (availableComdexBLEDevices.contains(comDexDevice)) {
                            mDisableDeviceHandler.sendMessage(Message.obtain(null, 0, comDexDevice));

                        }
                    }

                    //Add devices that have only Bluetooth Classic
                    iter = availableComdexBClassicDevices.iterator();
                    while (iter.hasNext()) {
                        ComDexDevice comDexDevice = iter.next();
                        // The add handler drops any device that is already listed, so reposting
                        // every classic device each pass is harmless.
                        mAddDeviceHandler.sendMessage(Message.obtain(null, 0, comDexDevice));
                    }

                    // Cleared before rescheduling, so the null guard in startUpdateIDexListTimer
                    // lets the next pass be created.
                    updateIDexListTimer = null;

                    // Once mIsRunning is false (after pause or a device tap), this is the last
                    // pass until scanning starts again.
                    if (mIsRunning) {
                        startUpdateIDexListTimer();
                    }
                }
            }, 2, TimeUnit.SECONDS);
            // Each pass has its own executor: its thread ends once the one task has run.
            updateIDexListTimer.shutdown();
        }
    }

    private void cancelUpdateIDexListTimer() {

        if (updateIDexListTimer != null) {
            Log.d(TAG, "CANCEL Update IDex List TIMER");
            updateIDexListTimer.shutdownNow();
            updateIDexListTimer = null;
        }
    }

    /**
     * While disconnectedTimer is set, further calls do nothing. Its only task clears it and
     * broadcasts CONNECTION_CLOSED once, 10 s after scheduling.
     */
    private void startDisconnectedTimer() {

        if (disconnectedTimer == null) {

            disconnectedTimer = new ScheduledThreadPoolExecutor(1);

            disconnectedTimer.schedule(new Runnable() {
                @Override
                public void run() {
                    // Cleared before broadcasting, so a later device tap can start a new fallback.
                    disconnectedTimer = null;
                    sendAppStatusBroadcast(ApplicationState.CONNECTION_CLOSED);
                }
            }, 10, TimeUnit.SECONDS);
            // The executor's thread ends once the one task has run or been cancelled.
            disconnectedTimer.shutdown();
        }
    }

    /**
     * Stops a fallback that has not fired yet; called when a GATT connect arrives.
     */
    private void cancelDisconnectedTimer() {

        if (disconnectedTimer != null) {
            disconnectedTimer.shutdownNow();
            disconnectedTimer = null;
        }
    }
}
