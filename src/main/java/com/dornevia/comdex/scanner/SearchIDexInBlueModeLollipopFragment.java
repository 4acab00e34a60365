/*
 * Lists nearby COM-DEX units, found both by a Bluetooth LE scan and among paired devices connected
 * over classic Bluetooth, and starts a connection to the one the user taps. From Marshmallow on,
 * scanning begins in onStart only after three checks pass in turn: the Google Play services
 * location settings check, the coarse-location permission and an enabled adapter. Dialogs and the
 * onActivityResult and onRequestPermissionsResult callbacks carry that chain forward. Scan results
 * collect in the adapter's temporary list, and a one-shot task that re-arms itself every 2 seconds
 * moves them into the visible list through main-thread Handlers. Receivers for adapter, location,
 * GATT, application-state and A2DP changes stop or restart scanning, while holding the help text
 * for 10 seconds switches between the blue and green search fragments.
 */
package com.dornevia.comdex.scanner;

import android.Manifest;
import android.annotation.SuppressLint;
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
import com.dornevia.comdex.NeedHelpConnectionDialogFragment;
import com.dornevia.comdex.NeedHelpDialogFragment;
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The class is its own listener for the rationale dialog, whose buttons land in
 * onRequestPermission or onCancelRequestPermission. It also listens to the Google API client,
 * whose onConnected runs the location settings check. Lollipop is targeted because
 * BluetoothLeScanner, ScanCallback and ScanSettings require that level.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SearchIDexInBlueModeLollipopFragment extends BaseFragment implements PermissionRationaleFragment.PermissionDialogListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "SearchBlueModeFragmentL";
    private static final String PERMISSION_RATIONALE_DIALOG_TAG = "PERMISSION_RATIONALE_DIALOG";
    /**
     * Substring that isComdexDevice looks for in a Bluetooth device name; a name holding it
     * anywhere counts, and a device with no name never does.
     */
    private static final String COM_DEX = "COM-DEX";
    private static final String NEED_HELP_CONNECTION_DIALOG_TAG = "NEED_HELP_CONNECTION_DIALOG_TAG";
    private static final String NEED_HELP_DIALOG_TAG = "NEED_HELP_DIALOG";
    /**
     * Set in onAttach only when the context is an Activity, so it stays null until then; the press
     * runnables check it before using it.
     */
    private Activity mActivity;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Fetched again in onStart, on STATE_ON and after the enable dialog, and set to null on
     * STATE_OFF, because the adapter hands out no scanner while it is off; scanLeDevice does
     * nothing while this is null.
     */
    private BluetoothLeScanner mBluetoothLeScanner;
    private ListView idexListView;
    private IDexDeviceAdapter idexDeviceAdapter;
    private TextView need_help_txt;
    private LinearLayout text_layout;
    /**
     * No-argument Handler bound to the looper of the thread that creates the fragment; it carries
     * the 10-second long-press and 100 ms short-press runnables so both can be withdrawn with
     * removeCallbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Non-null only while a 20-second need-help wait is pending; startNeedHelpTimer creates one
     * only when it is null, and cancelNeedHelpTimer shuts it down and clears it.
     */
    private ScheduledThreadPoolExecutor needHelpTimer = null;
    /**
     * Holds the single pending list refresh and is null between runs; startUpdateIDexListTimer
     * relies on that null so that two refresh chains are never scheduled at once.
     */
    private ScheduledThreadPoolExecutor updateIDexListTimer = null;

    private GoogleApiClient mGoogleApiClient = null;
    /**
     * Reset to true on each touch down and set to false when the long press fires, so the release
     * that follows a mode switch does not also open the help dialog.
     */
    private boolean fireShortEvent = true;
    /**
     * Set true in onResume and on CONNECTION_CLOSED. Set false in onPause and when a device is
     * picked.
     */
    private boolean mIsRunning = true;
    /**
     * True from a started scan until stopScan. The refresh chain continues only while both this
     * flag and mIsRunning are true, and onStop, onActivityResult and the location receiver read it
     * to avoid a second start or a needless stop.
     */
    private boolean mScanning = false;
    /**
     * Set while the system location-settings dialog is showing, so that onStart and the location
     * receiver do not start another settings check on top of it; cleared in onActivityResult and
     * on the outcomes that show no dialog.
     */
    private boolean isOpenLocationRequestDialog = false;
    /**
     * Keeps openBluetoothRequestDialog from stacking enable-Bluetooth requests; cleared when the
     * REQUEST_ENABLE_BT result comes back.
     */
    private boolean isOpenBluetoothRequestDialog = false;
    /**
     * Set true when a need-help wait starts and false in cancelNeedHelpTimer. Both the timer task
     * and its UI-thread runnable read it, so a cancel that races the task still keeps the dialog
     * closed.
     */
    private boolean isAvailableNeedHelpDialog = true;

    /**
     * Posted 100 ms after a short release. It logs a select-content analytics event and shows the
     * connection help dialog, doing neither while the fragment is not attached.
     */
    private Runnable mShortPressed = new Runnable() {
        @Override
        public void run() {

            if(mActivity != null){
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.NEED_HELP);
                params.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.NEED_HELP);
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_NEED_HELP);
                FirebaseAnalytics.getInstance(getContext()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

                DialogFragment dialogNeedHelpConnection = new NeedHelpConnectionDialogFragment();
                dialogNeedHelpConnection.show(getHostFragmentManager(), NEED_HELP_CONNECTION_DIALOG_TAG);
            }
        }
    };

    /**
     * Runs once the help text has been held for 10 seconds. It vibrates for 100 ms, flips the
     * saved mode from blue to green or back, swaps the matching search fragment into
     * search_content_frame and records the new mode as an analytics user property.
     */
    private Runnable mLongPressed = new Runnable() {
        @Override
        public void run() {
            fireShortEvent = false;

            if(mActivity!= null){
                Vibrator vibs = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
                vibs.vibrate(100);
            }

            SharedPreferences settings = ComDexApplication.getAppContext().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
            // The mode is read fresh on every press, so each long press toggles from whatever the
            // previous one saved.
            int connection_mode_id = settings.getInt(Constants.CONNECTION_MODE_ID, 0);

            ConnectionMode connectionMode = ConnectionMode.getConnectionModeById(connection_mode_id);
            if(ConnectionMode.BLUE == connectionMode){
                connectionMode = ConnectionMode.GREEN;

                need_help_txt.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.text_colors_need_help_green));

                Fragment searchIDexFragment = null;
                FragmentTransaction transaction;
                // Picks the Lollipop or the older green-mode fragment by SDK level; either way
                // this fragment is replaced in search_content_frame, which takes it through
                // onPause and onStop.
                if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                    transaction = ((FragmentActivity)mActivity).getSupportFragmentManager().beginTransaction();
                    searchIDexFragment = new SearchIDexInGreenModeLollipopFragment1();
                    transaction.replace(R.id.search_content_frame,searchIDexFragment);
                    transaction.commit();
                }else{
                    transaction = ((FragmentActivity)mActivity).getSupportFragmentManager().beginTransaction();
                    searchIDexFragment = new SearchIDexInGreenModeFragment();
                    transaction.replace(R.id.search_content_frame,searchIDexFragment);
                    transaction.commit();
                }

                FirebaseAnalytics.getInstance(getContext()).setUserProperty(Constants.CONNECTION_APP_MODE, Constants.GREEN_MODE);

            }else if(ConnectionMode.GREEN == connectionMode){
                connectionMode = ConnectionMode.BLUE;

                need_help_txt.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.text_colors_need_help_blue));

                FragmentTransaction transaction;
                Fragment searchIDexFragment = null;
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    transaction = ((FragmentActivity)mActivity).getSupportFragmentManager().beginTransaction();
                    searchIDexFragment = new SearchIDexInBlueModeLollipopFragment();
                    transaction.replace(R.id.search_content_frame,searchIDexFragment);
                    transaction.commit();
                }else{
                    transaction = ((FragmentActivity)mActivity).getSupportFragmentManager().beginTransaction();
                    searchIDexFragment = new SearchIDexInBlueModeFragment();
                    transaction.replace(R.id.search_content_frame,searchIDexFragment);
                    transaction.commit();
                }

                FirebaseAnalytics.getInstance(getContext()).setUserProperty(Constants.CONNECTION_APP_MODE, Constants.BLUE_MODE);
            }

            // Written with apply, which updates the in-memory preferences at once and the file
            // later; the next long press reads this value to toggle back.
            SharedPreferences.Editor edit = settings.edit();
            edit.putInt(Constants.CONNECTION_MODE_ID, connectionMode.getId());
            edit.apply();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapter and scanner come from the system BluetoothManager; the scanner can be null
        // here while Bluetooth is off, which is why onStart fetches it again.
        final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        View rootView = inflater.inflate(R.layout.search_idex_layout, container, false);
        idexListView = (ListView) rootView.findViewById(R.id.idex_list);

        // Reuses the action bar's custom view: its title is emptied and its status layout is shown
        // while this list is on screen.
        View v = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();
        TextView textTitle = (TextView) v.findViewById(R.id.title);
        textTitle.setText(R.string.empty);
        RelativeLayout top_text_layout = (RelativeLayout) v.findViewById(R.id.wave_and_statusinfo_layout);
        top_text_layout.setVisibility(View.VISIBLE);

        need_help_txt = (TextView) rootView.findViewById(R.id.need_help_txt);
        need_help_txt.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        SharedPreferences settings = ComDexApplication.getAppContext().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        int connection_mode_id = settings.getInt(Constants.CONNECTION_MODE_ID, 0);
        ConnectionMode connectionMode = ConnectionMode.getConnectionModeById(connection_mode_id);
        // The text colour follows the saved mode, using the same colour lists the long-press
        // toggle switches between.
        if(ConnectionMode.BLUE == connectionMode){
            need_help_txt.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.text_colors_need_help_blue));
        }else if(ConnectionMode.GREEN == connectionMode){
            need_help_txt.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.text_colors_need_help_green));
        }

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            need_help_txt.setTextSize(30);
        }else{
            need_help_txt.setTextSize(20);
        }

        text_layout = (LinearLayout) rootView.findViewById(R.id.text_layout);
        // The press logic: touching down arms the 10-second long press, and releasing earlier
        // cancels it and may post the short press instead.
        text_layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {

                        // Any touch on the help area cancels a pending need-help wait and
                        // dismisses a help dialog already showing.
                        cancelNeedHelpTimer();

                        need_help_txt.setSelected(true);
                        fireShortEvent = true;
                        handler.postDelayed(mLongPressed, 10000);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {

                        need_help_txt.setSelected(false);
                        handler.removeCallbacks(mLongPressed);
                        // The short press opens help only if the long press did not fire and the
                        // fragment is running, so a release after a mode switch, or after a device
                        // was picked, does nothing.
                        if (fireShortEvent && mIsRunning) {
                            handler.postDelayed(mShortPressed, 100);
                        }
                        break;
                    }
                }
                // Returning true consumes ACTION_DOWN, which is what makes this view receive the
                // later ACTION_UP.
                return true;
            }
        });

        idexDeviceAdapter = new IDexDeviceAdapter(getActivity());
        idexListView.setAdapter(idexDeviceAdapter);
        // Scanning stops before any connection attempt. A connection starts only when the manager
        // reports CONNECTION_CLOSED; mIsRunning then goes false, which ends the refresh chain and
        // keeps help dialogs from opening while connecting.
        idexListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                scanLeDevice(false);
                final ComDexDevice selectedDevice = ((ComDexDevice) parent.getItemAtPosition(position));
                final ApplicationState applicationState = ComDexManager.getApplicationState();
                if (ApplicationState.CONNECTION_CLOSED == applicationState) {
                    mIsRunning = false;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                        if(DeviceConnectionModeHandler.isGreenMode()){
                            BluetoothHelper.getInstance().connectMultipleTimes(selectedDevice);
                        }else{
                            BluetoothHelper.getInstance().connectMultipleTimes(selectedDevice);
                        }
                    }else{
                        BluetoothHelper.getInstance().connectMultipleTimes(selectedDevice);
                    }
                }
            }
        });
        final LinearLayout bluetooth_disabled_layout = (LinearLayout) rootView.findViewById(R.id.bluetooth_disabled_layout);
        final LinearLayout need_help_layout = (LinearLayout) rootView.findViewById(R.id.need_help_layout);
        // Without Bluetooth LE support, the disabled notice takes the place of the help area.
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            bluetooth_disabled_layout.setVisibility(View.VISIBLE);
            need_help_layout.setVisibility(View.GONE);
        }else{
            bluetooth_disabled_layout.setVisibility(View.GONE);
            need_help_layout.setVisibility(View.VISIBLE);

        }

        LinearLayout demo_mode_layout = (LinearLayout) rootView.findViewById(R.id.demo_mode_layout);
        // Demo mode stops the scan, then sets and broadcasts START_DEMO; this fragment's own
        // device receiver has no START_DEMO case, so the broadcast changes nothing here.
        demo_mode_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scanLeDevice(false);
                ComDexManager.setApplicationState(ApplicationState.START_DEMO);
                sendAppStatusBroadcast(ApplicationState.START_DEMO);
            }
        });
        Intent markerIntent = new Intent(ActionBarStatus.ACTION_BAR_WIDTH_CHANGE);
        markerIntent.putExtra(ActionBarStatus.ACTION_BAR_WIDTH_EXTRA, (Parcelable) ActionBarStatus.WIDTH_FULL);
        getActivity().sendBroadcast(markerIntent);
        return rootView;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            this.mActivity = (Activity) context;
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(mLongPressed);
        mIsRunning = false;
        scanLeDevice(false);
        ComDexApplication.getAppContext().unregisterReceiver(mDeviceConnectionStateReceiver);
        ComDexApplication.getAppContext().unregisterReceiver(mBluetoothConnectionStateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsRunning = true;
        idexDeviceAdapter.clear();
        ComDexApplication.getAppContext().registerReceiver(mBluetoothConnectionStateReceiver, makeBluetoothConnectionStateFilter());
        ComDexApplication.getAppContext().registerReceiver(mDeviceConnectionStateReceiver, makeDeviceConnectionStateFilter());
        checkPairedDevices();
    }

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
            } else {
                scanLeDevice(true);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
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
            case Constants.REQUEST_LOCATION_SERVICES:
                isOpenLocationRequestDialog = false;
                if (resultCode == Activity.RESULT_OK) {
                    if (!mScanning) {
                        checkForLocationPermissionsAndScan();
                    }
                } else {
                    //In case the user decides not to turn on the location settings, we will request activation again.
                    if (!isLocationEnabled()) {
                        // Showing the rationale with REQUEST_LOCATION_SERVICES loops back: if the
                        // user agrees, onRequestPermission reconnects the Google API client and
                        // the settings check runs again.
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        setTargetFragment(null, -1);
    }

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
        // Disconnects only a connected client; a client still in the middle of connecting is left
        // as it is.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Runs on each location mode change. If location is on and neither a scan nor the settings
     * dialog is running, the permission and Bluetooth checks run again. If location went off, the
     * scan stops and the settings check restarts, which can show the system dialog asking to turn
     * location back on.
     */
    final BroadcastReceiver mLocationProviderChangedReceiver = new BroadcastReceiver() {
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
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
     * Starts or stops the LE scan together with the 2-second refresh chain. Nothing happens
     * without a scanner or, from Marshmallow on, without coarse location. Starting and stopping
     * also need the adapter enabled, so mScanning changes only when the scanner is actually
     * called. Any pending need-help wait is cancelled on both paths.
     */
    private void scanLeDevice(boolean enable) {
        if (mBluetoothLeScanner != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (enable) {
                    Log.d(TAG, "START SCAN") ;
                    List<ScanFilter> scanFilterList = new ArrayList<ScanFilter>();
                    ScanFilter.Builder builder = new ScanFilter.Builder();

                    String serviceUuidMaskString = "00001111-0000-0000-0000-00000000000";
                    ParcelUuid parcelUuid = ParcelUuid.fromString(ComDexServiceAttributes.DORNEVIA_COMDEX);
                    ParcelUuid parcelUuidMask = ParcelUuid.fromString(serviceUuidMaskString);
                    builder.setServiceUuid(parcelUuid, parcelUuidMask);

                    ScanFilter scanFilter = builder.build();
                    scanFilterList.add(scanFilter);

                    if (mBluetoothAdapter != null && mBluetoothLeScanner != null && mBluetoothAdapter.isEnabled()) {
                        // Scans in low-latency mode. Every result goes to mScanCallback, which
                        // keeps only devices whose name contains COM-DEX.
                        mBluetoothLeScanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), mScanCallback);
                        mScanning = true;
                        // The refresh chain starts together with the scan so that collected
                        // results reach the visible list.
                        startUpdateIDexListTimer();
                    }
                } else {
                    if (mBluetoothAdapter != null && mBluetoothLeScanner != null && mBluetoothAdapter.isEnabled()) {
                        Log.d(TAG, "STOP SCAN");
                        mBluetoothLeScanner.stopScan(mScanCallback);
                        mScanning = false;
                        // Stopping the refresh with the scan ends further list updates, though a
                        // refresh already running may still post its messages.
                        cancelUpdateIDexListTimer();
                    }
                }

                // Reached on both start and stop, so any change to the scan cancels the need-help
                // wait and dismisses an open help dialog.
                cancelNeedHelpTimer();
            }
        }
    }

    private boolean checkIfVersionIsMarshmallowOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Builds the client once and then reuses it. If it is not yet connected, connect() returns at
     * once and onConnected later runs the settings check; if it is already connected, the check
     * runs right away, so each call leads to one check once the client is connected.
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

    @Override
    public void onConnected(Bundle bundle) {
        createLocationRequestForResult();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    /**
     * Asks Play services whether the current location settings satisfy a default LocationRequest.
     * Usable location goes straight to the permission and Bluetooth checks. Otherwise the status
     * code chooses between going on to scan, showing the system resolution dialog, or showing a
     * rationale when the settings cannot be changed from here.
     */
    private void createLocationRequestForResult() {
        LocationRequest locationRequest = new LocationRequest();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest).setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @SuppressLint("SwitchIntDef")
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult){
                final LocationSettingsStates states = locationSettingsResult.getLocationSettingsStates();
                if (states.isLocationUsable()) {
                    checkForLocationPermissionsAndScan();
                } else {
                    final Status status = locationSettingsResult.getStatus();
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            isOpenLocationRequestDialog = false;
                            checkForLocationPermissionsAndScan();
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                // The dialog's answer carries REQUEST_LOCATION_SERVICES, the code
                                // that onActivityResult handles; the open flag is set only after
                                // the dialog has started and is cleared again if sending the
                                // intent fails.
                                status.startResolutionForResult(mActivity, Constants.REQUEST_LOCATION_SERVICES);
                                isOpenLocationRequestDialog = true;
                            } catch (IntentSender.SendIntentException e) {
                                isOpenLocationRequestDialog = false;
                                Log.e(TAG, "Exception occurred", e);
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            isOpenLocationRequestDialog = false;
                            // For REQUEST_EMPTY as the type, neither onRequestPermission nor
                            // showError has a case, so the rationale's buttons lead to no further
                            // step here.
                            showPermissionRationaleFragment(R.string.ble_scan_permission_cancel, Constants.REQUEST_EMPTY);
                            break;
                    }
                }
            }
        });
    }

    /**
     * From Marshmallow on, this reads the secure LOCATION_MODE setting; a missing setting leaves
     * LOCATION_MODE_OFF, which gives false. Earlier versions always get true.
     */
    public boolean isLocationEnabled() {
        if (checkIfVersionIsMarshmallowOrAbove()) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) { }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }
        return true;
    }

    /**
     * Shows at most one rationale dialog at a time, found by its tag, so a second call while one
     * is showing is dropped even if its message differs. The fragment registers itself as the
     * listener so that the dialog's answer comes back to this class.
     */
    private void showPermissionRationaleFragment(int rationaleId, int permissionType) {
        Fragment dialogFragment = ((FragmentActivity)mActivity).getSupportFragmentManager().findFragmentByTag(PERMISSION_RATIONALE_DIALOG_TAG);
        if (dialogFragment == null) {
            PermissionRationaleFragment permissionFrag = PermissionRationaleFragment.getInstance(rationaleId, permissionType);
            permissionFrag.setListener(this);
            permissionFrag.show(((FragmentActivity)mActivity).getSupportFragmentManager(), PERMISSION_RATIONALE_DIALOG_TAG);
        }
    }

    //Check that the app has the necessary permission is needed for getting proper scan results.
    private void checkForLocationPermissionsAndScan() {
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (!isBleEnabled()) {
                openBluetoothRequestDialog();
            } else {
                scanLeDevice(true);
            }
        } else {
            // This is true after an earlier refusal that did not tick "don't ask again", so an
            // explanation comes first; otherwise the system request is made directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                showPermissionRationaleFragment(R.string.ble_scan_permission, Constants.REQUEST_ACCESS_COARSE_LOCATION);
            } else {//Request the permission (flow continues at the onRequestPermissionsResult(..) method after the user chooses if to approve or reject).
                onRequestPermission(Constants.REQUEST_ACCESS_COARSE_LOCATION);
            }
        }
    }

    //If the bluetooth isn't enabled, a bluetooth request will be shown.
    private void openBluetoothRequestDialog() {
        // The request is started from this fragment, so its result returns to onActivityResult as
        // REQUEST_ENABLE_BT, which clears the flag.
        if (!isOpenBluetoothRequestDialog) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, Constants.REQUEST_ENABLE_BT);
            isOpenBluetoothRequestDialog = true;
        }
    }

    //check if bluetooth is enabled
    private boolean isBleEnabled() {
        // Uses the default adapter; a device without Bluetooth has none, and that counts as not
        // enabled.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }


    /*
     Listens for Bluetooth adapter state changes: scanning stops when Bluetooth turns off
     and restarts when it turns on again.
      */
    private final BroadcastReceiver mBluetoothConnectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra gives -1, which falls to the default case and does nothing.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.i(TAG, "BLUETOOTH:STATE ON");
                        // A new scanner is fetched because the old reference was dropped at
                        // STATE_OFF. Scanning restarts only in the CONNECTION_CLOSED state and,
                        // from Marshmallow on, only if coarse location is already granted; no
                        // permission prompt is shown from here.
                        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                        final ApplicationState applicationState = ComDexManager.getApplicationState();
                        if (applicationState == ApplicationState.CONNECTION_CLOSED) {
                            if (isBleEnabled()) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //Check if need location permission.
                                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                        scanLeDevice(true);
                                    }
                                } else {
                                    scanLeDevice(true);
                                }
                            }
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        Log.i(TAG, "BLUETOOTH:STATE OFF");
                        // The scanner reference is then dropped so scanLeDevice ignores calls
                        // until STATE_ON; the list is emptied and the user is asked to turn
                        // Bluetooth back on.
                        scanLeDevice(false);
                        mBluetoothLeScanner = null;
                        idexDeviceAdapter.clear();
                        openBluetoothRequestDialog();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Matches only adapter state changes, the one action the Bluetooth receiver reads.
     */
    private static IntentFilter makeBluetoothConnectionStateFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    /*
    Listens for GATT connection, application state and A2DP connection state changes,
    and adds or removes iDex items through Handlers.
    */
    private final BroadcastReceiver mDeviceConnectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ComDexManager.ACTION_GATT_CONNECT.equals(action)) {
                scanLeDevice(false);
            } else if (ComDexManager.ACTION_APPLICATION_STATE_CHANGED.equals(action)) {
                final ApplicationState appState = intent.getParcelableExtra(GattManagerCallbacks.EXTRA_APPLICATION_STATE);
                switch (appState) {
                    case START_CONNECTING:
                        Log.i(TAG, "DEVICE:START_CONNECTING");
                        // Scanning stops only if the manager still reports CONNECTION_CLOSED and
                        // Bluetooth is on; the need-help wait is cancelled once a connected device
                        // is known.
                        final ComDexDevice device = ComDexManager.getConnectedComDexDevice();
                        final ApplicationState applicationState = ComDexManager.getApplicationState();
                        if (applicationState == ApplicationState.CONNECTION_CLOSED) {
                            if (isBleEnabled()) {
                                scanLeDevice(false);
                            }
                        }
                        if (device != null) {
                           cancelNeedHelpTimer();
                        }
                        break;
                    case REEDY_TO_USE:
                        Log.i(TAG, "DEVICE:REEDY_TO_USE");
                        final ComDexDevice device1 = ComDexManager.getConnectedComDexDevice();
                        if (device1 != null) {
                            cancelNeedHelpTimer();
                        }
                        break;
                    case CONNECTION_CLOSED: {
                        Log.i(TAG, "DEVICE:CONNECTION_CLOSED");
                        // When a connection closes, scanning restarts so the list refills, and as
                        // in onResume the refresh re-arms.
                        mIsRunning = true;
                        scanLeDevice(true);
                        break;
                    }
                }
            } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // An A2DP connect or disconnect of a device whose name contains COM-DEX adds it to
                // or removes it from the list through the main-thread handlers; other devices are
                // ignored.
                final int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothProfile.STATE_CONNECTED:
                        Log.i(TAG, "HEADSET PROFILE:STATE CONNECTED");
                        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        Log.d(TAG, device.getName()+ "--" + device.getAddress() + "--" + device.getType() + "--" + device.getBondState());
                        if (isComdexDevice(device)){
                            ComDexDevice comDexDevice = new ComDexDevice(device.getName(), device.getAddress());
                            mAddDeviceHandler.sendMessage(Message.obtain(null, 0, comDexDevice));
                        }

                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        Log.i(TAG, "HEADSET PROFILE:STATE DISCONNECTING");
                        // Any failure while reading the disconnected device, such as a missing
                        // extra, empties the whole list instead of removing one entry.
                        try{
                            final BluetoothDevice device_to_disconnect = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            final String device_to_disconnect_name = device_to_disconnect.getName();
                            final String device_to_disconnect_address = device_to_disconnect.getAddress();
                            if (isComdexDevice(device_to_disconnect)){
                                ComDexDevice comDexDevice = new ComDexDevice(device_to_disconnect_name, device_to_disconnect_address);
                                mRemoveDeviceHandler.sendMessage(Message.obtain(null, 0, comDexDevice));
                            }
                        }catch (Exception e){
                            Log.i(TAG, "Device information are not acceptable");
                            idexDeviceAdapter.clear();
                        }
                        break;
                }
            }
        }
    };

    /**
     * Greys out a row instead of removing it. getChildAt takes an index among visible rows, so the
     * adapter position is offset by the first visible position: position 7 with row 5 at the top
     * gives child 2. Rows scrolled out of view give null and are left unchanged.
     */
    private Handler mDisableDeviceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ComDexDevice bluetoothComDexDevice = (ComDexDevice) msg.obj;
            int position = idexDeviceAdapter.getPosition(bluetoothComDexDevice);
            View item_view = idexListView.getChildAt(position - idexListView.getFirstVisiblePosition());
            if(item_view != null){
                item_view.setEnabled(false);
            }
        }
    };

    /**
     * Removes the given device from the adapter on the handler's thread rather than on the refresh
     * or receiver thread that posted it.
     */
    private Handler mRemoveDeviceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ComDexDevice bluetoothComDexDevice = (ComDexDevice) msg.obj;
            idexDeviceAdapter.removeDevice(bluetoothComDexDevice);
        }
    };

    /**
     * Adds a device that is not yet listed. For one already listed, it re-enables the row (undoing
     * mDisableDeviceHandler) and cancels the need-help wait, but only when that row is on screen.
     */
    private Handler mAddDeviceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ComDexDevice bluetoothComDexDevice = (ComDexDevice) msg.obj;
            if (!idexDeviceAdapter.containsDevice(bluetoothComDexDevice)) {
                idexDeviceAdapter.addDevice(bluetoothComDexDevice);
            } else {
                int position = idexDeviceAdapter.getPosition(bluetoothComDexDevice);
                View item_view = idexListView.getChildAt(position - idexListView.getFirstVisiblePosition());
                if (item_view != null) {
                    item_view.setEnabled(true);
                    cancelNeedHelpTimer();
                }
            }
        }
    };

    /**
     * Starts the need-help wait only when the list is empty; startNeedHelpTimer itself ignores the
     * call while a wait is already pending.
     */
    private Handler mNeedHelpTimerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (idexDeviceAdapter.getCount() == 0) {
                startNeedHelpTimer();
            }
        }
    };

    /**
     * Three actions: GATT connect and application-state changes from ComDexManager, and A2DP
     * connection state, through which classic audio connects and disconnects of COM-DEX units
     * reach the list.
     */
    private static IntentFilter makeDeviceConnectionStateFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ComDexManager.ACTION_GATT_CONNECT);
        intentFilter.addAction(ComDexManager.ACTION_APPLICATION_STATE_CHANGED);
        intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        return intentFilter;
    }

    /**
     * Matches by name, case-sensitively and anywhere in it: "X COM-DEX 2" matches and "com-dex"
     * does not, while an unnamed device never matches.
     */
    private boolean isComdexDevice(BluetoothDevice device) {
        final String device_name = device.getName();

        return (device_name != null) && device_name.contains(COM_DEX);
    }

    //Broadcasts the given application state.
    private void sendAppStatusBroadcast(ApplicationState appState) {
        // The state is put into the intent as a Parcelable under EXTRA_APPLICATION_STATE, the same
        // key the device receiver reads back.
        final Intent intent = new Intent(ComDexManager.ACTION_APPLICATION_STATE_CHANGED);
        intent.putExtra(GattManagerCallbacks.EXTRA_APPLICATION_STATE, (Parcelable) appState);
        getActivity().sendBroadcast(intent);
    }

    //Checks whether the device address matches the last saved device address.
    private boolean isLatestSavedDevice(ComDexDevice comDexDevice) {
        // Compares against the address saved under DEVICE_ADDRESS; with nothing saved, the result
        // is false. The refresh uses this to keep an LE-only result that is the saved device.
        SharedPreferences settings = ComDexApplication.getAppContext().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        if (settings.contains(Constants.DEVICE_ADDRESS)) {
            String address = settings.getString(Constants.DEVICE_ADDRESS, "");
            return address != null && address.equals(comDexDevice.getAddress());
        }
        return false;
    }

    //Adds paired ComDex devices that are connected over classic Bluetooth.
    private void checkPairedDevices() {
        // Additions go through mAddDeviceHandler, whose containsDevice check stops a unit already
        // in the list from being added twice.
        final Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                if (isComdexDevice(device) && BluetoothProfileHelper.getInstance().isDeviceClassicConnected(device.getAddress())) {
                    ComDexDevice comDexDevice = new ComDexDevice(device.getName(), device.getAddress());
                    mAddDeviceHandler.sendMessage(Message.obtain(null, 0, comDexDevice));
                }
            }
        }
    }

    /**
     * Only collects results: matching devices go into the adapter's temporary list, and the
     * refresh task moves them into the visible list every 2 seconds.
     */
    private ScanCallback mScanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Log.d(TAG, "onScanResult: " + result.getDevice().getName());
            BluetoothDevice device = result.getDevice();

            if(isComdexDevice(device)){
                List<ComDexDevice> tempComdexDevices = idexDeviceAdapter.getTemporaryDevices();
                ComDexDevice bluetoothComDexDevice = new ComDexDevice(device.getName(), device.getAddress());
                // Duplicates under ComDexDevice.equals are skipped, so repeated advertisements
                // from one device add a single entry per window. The refresh thread copies and
                // clears this list under the same lock.
                synchronized (tempComdexDevices) {
                    if(!tempComdexDevices.contains(bluetoothComDexDevice)){
                        tempComdexDevices.add(bluetoothComDexDevice);
                    }
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Log.d(TAG, "onBatchScanResults: " + results.size() + " results");
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.w(TAG, "LE Scan Failed: " + errorCode);
        }
    };

    /**
     * 7000 is the display time in milliseconds. Coarse location opens the app's details settings
     * through a package: URI for this app, location services open the system location settings,
     * and other types show nothing. The text gets four lines at 13 sp so that longer messages fit.
     */
    private void showError(int permissionType, boolean shouldShowAction) {
        Snackbar snackbar;
        switch (permissionType) {
            case Constants.REQUEST_ACCESS_COARSE_LOCATION:
                snackbar = Snackbar.make(getView(), getString(R.string.ble_scan_permission_denied), 7000);
                if (shouldShowAction) {
                    snackbar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.new_york_color))
                            .setAction(R.string.settings, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                                    startActivity(intent);
                                }
                            });
                }
                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setMaxLines(4);
                textView.setTextSize(13);
                snackbar.show();
                break;
            case Constants.REQUEST_LOCATION_SERVICES:
                snackbar = Snackbar.make(getView(), getString(R.string.ble_scan_permission_cancel), 7000);
                if (shouldShowAction) {
                    snackbar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.new_york_color))
                            .setAction(R.string.settings, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(intent);
                                }
                            });
                }
                TextView textView2 = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                textView2.setMaxLines(4);
                textView2.setTextSize(13);
                snackbar.show();
                break;
        }
    }

    @Override
    public void onRequestPermission(int permissionType) {
        switch (permissionType) {
            case Constants.REQUEST_ACCESS_COARSE_LOCATION:
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, Constants.REQUEST_ACCESS_COARSE_LOCATION);
                break;
            case Constants.REQUEST_LOCATION_SERVICES:
                connectToGoogleApiClient();
                break;
        }
    }

    @Override
    public void onCancelRequestPermission(int permissionType) {
        showError(permissionType, true);
    }

    /**
     * Waits 20 seconds once, then opens the help dialog with EXTRA_CHANGE_MODE true, but only if
     * some bonded device is connected over classic Bluetooth and no cancel came in between.
     * Calling shutdown() right after schedule keeps the delayed task, because
     * ScheduledThreadPoolExecutor by default still runs delayed tasks after shutdown, and it lets
     * the thread end afterwards.
     */
    private void startNeedHelpTimer(){
        if(needHelpTimer == null){
            Log.d(TAG, "START NEED HELP TIMER");
            isAvailableNeedHelpDialog = true;
            needHelpTimer = new ScheduledThreadPoolExecutor(1);
            needHelpTimer.schedule(new Runnable() {
                @Override
                public void run() {
                    if (isAvailableNeedHelpDialog) {

                        boolean shouldOpenNeedHelpDialog = false;
                        final Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                        if (pairedDevices.size() > 0) {
                            for (BluetoothDevice device : pairedDevices) {
                                // Any bonded device counts here, not only the ones whose name
                                // contains COM-DEX.
                                if(BluetoothProfileHelper.getInstance().isDeviceClassicConnected(device.getAddress())){
                                    shouldOpenNeedHelpDialog = true;
                                }
                            }
                        }

                        if(shouldOpenNeedHelpDialog){
                            // The dialog is shown on the UI thread, and the flag is checked again
                            // there because a cancel can arrive between the check on the timer
                            // thread and this run.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isAvailableNeedHelpDialog) {
                                        openNeedHelpDialog(true);
                                    }
                                }
                            });
                        }
                        needHelpTimer = null;
                    }

                }
            }, 20, TimeUnit.SECONDS);
            needHelpTimer.shutdown();
        }
    }

    /**
     * Clears the flag first, so a task already running or a queued UI runnable skips the dialog;
     * shutdownNow then drops the pending 20-second task. Any help dialog already showing is
     * dismissed as well.
     */
    private void cancelNeedHelpTimer(){
        isAvailableNeedHelpDialog = false;
        if(needHelpTimer!=null) {
            Log.d(TAG, "CANCEL NEED HELP TIMER");
            needHelpTimer.shutdownNow();
            needHelpTimer = null;
        }

        if(getHostFragmentManager() != null){
            Fragment needHelpDialog = getHostFragmentManager().findFragmentByTag(NEED_HELP_DIALOG_TAG);
            if(needHelpDialog != null){
                DialogFragment df = (DialogFragment) needHelpDialog;
                df.dismiss();
            }
        }
    }

    /**
     * Can return null when the fragment is detached and no activity is known; cancelNeedHelpTimer
     * checks for that.
     */
    public FragmentManager getHostFragmentManager() {
        // first try to use the internal fragment manager
        FragmentManager out = getFragmentManager();
        // if it is not accessible, fall back to the activity's fragment manager
        if (out == null && mActivity != null && isAdded()) {
            out = ((AppCompatActivity) mActivity).getSupportFragmentManager();
            }
        return out;
        }

    /**
     * Shows one help dialog at a time, found by its tag, and none once mIsRunning is false; the
     * argument is passed to the dialog as EXTRA_CHANGE_MODE.
     */
    private void openNeedHelpDialog(boolean unableConnection) {
        Fragment needHelpDialog = getHostFragmentManager().findFragmentByTag(NEED_HELP_DIALOG_TAG);
        if (needHelpDialog == null) {
            if(mIsRunning) {
                DialogFragment dialog = new NeedHelpDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean(Constants.EXTRA_CHANGE_MODE, unableConnection);
                dialog.setArguments(bundle);
                dialog.show(getHostFragmentManager(), NEED_HELP_DIALOG_TAG);
            }
        }
    }

    /**
     * Runs one refresh 2 seconds after scheduling, and that refresh schedules the next, forming a
     * chain rather than a fixed-rate timer. Each run drains the scan results collected since the
     * previous run and reconciles the visible list through the handlers.
     */
    private void startUpdateIDexListTimer(){
        if(updateIDexListTimer == null){
            Log.d(TAG, "START Update IDex List TIMER");
            updateIDexListTimer = new ScheduledThreadPoolExecutor(1);
            updateIDexListTimer.schedule(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Update IDex List");

                    final List<ComDexDevice> comDexDevices_new = new ArrayList<>();
                    final List<ComDexDevice> temporaryDevicesNew = new ArrayList<>();
                    // The copy and the clear happen under the list's lock, the same one
                    // onScanResult takes, so a result arriving during the drain goes into the next
                    // window.
                    synchronized (idexDeviceAdapter.getTemporaryDevices()) {
                        temporaryDevicesNew.addAll(idexDeviceAdapter.getTemporaryDevices());

                        idexDeviceAdapter.getTemporaryDevices().clear();
                    }

                    // A scanned unit is kept if it is connected over classic Bluetooth, or if it
                    // is the saved device and is still bonded; all others are dropped this round.
                    // Example: A classic-connected, B the saved and bonded address and C neither
                    // gives [A, B].
                    for(ComDexDevice temporaryDevice: temporaryDevicesNew){
                        if(BluetoothProfileHelper.getInstance().isDeviceClassicConnected(temporaryDevice.getAddress())){
                            comDexDevices_new.add(temporaryDevice);
                        }else{
                            if(isLatestSavedDevice(temporaryDevice)){
                                final Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                                if (pairedDevices.size() > 0) {
                                    for (BluetoothDevice device : pairedDevices) {
                                        if(temporaryDevice.getAddress().equals(device.getAddress())){
                                            comDexDevices_new.add(temporaryDevice);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Listed devices missing from this round are greyed out if they are still
                    // classic-connected and removed otherwise. Continuing the example with a list
                    // of [A, D], D is disabled or removed and A stays.
                    List<ComDexDevice> oldAvailableComdexBLEDevices = idexDeviceAdapter.getLeDevices();
                    Iterator<ComDexDevice> iter = oldAvailableComdexBLEDevices.iterator();
                    while (iter.hasNext()) {
                        ComDexDevice oldComDexDevice = iter.next();
                        if(!comDexDevices_new.contains(oldComDexDevice)){
                                if(BluetoothProfileHelper.getInstance().isDeviceClassicConnected(oldComDexDevice.getAddress())){
                                    mDisableDeviceHandler.sendMessage(Message.obtain(null, 0, oldComDexDevice));
                                }else{
                                    mRemoveDeviceHandler.sendMessage(Message.obtain(null, 0, oldComDexDevice));
                                }
                        }
                    }

                    // Every kept device is posted to the add handler: A is already listed, so its
                    // row is re-enabled, and B is added.
                    iter = comDexDevices_new.iterator();
                    while (iter.hasNext()) {
                        ComDexDevice comDexDevice = iter.next();
                        mAddDeviceHandler.sendMessage(Message.obtain(null, 0, comDexDevice));
                    }
                    // Cleared before the restart check, because startUpdateIDexListTimer schedules
                    // only when this field is null.
                    updateIDexListTimer = null;

                    // The chain ends once mIsRunning is false, which happens in onPause and when a
                    // device is picked, or once scanning has stopped.
                    if(mIsRunning && mScanning){
                        startUpdateIDexListTimer();
                    }
                }
            }, 2, TimeUnit.SECONDS);
            // The executor ends after its one run.
            updateIDexListTimer.shutdown();
        }
    }

    /**
     * shutdownNow cancels a waiting refresh and interrupts one in progress; clearing the field
     * lets the next scan start a fresh chain.
     */
    private void cancelUpdateIDexListTimer(){
        if(updateIDexListTimer != null){
            Log.d(TAG, "CANCEL Update IDex List TIMER");
            updateIDexListTimer.shutdownNow();
            updateIDexListTimer = null;
        }

    }
}
