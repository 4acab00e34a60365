/*
 * Lists nearby devices whose Bluetooth name contains COM_DEX, and starts connecting to the one the
 * user taps or switches it into green mode. Scanning is gated in order. On Android M and later the
 * location setting is checked through a Google Play services client, then coarse location
 * permission, then Bluetooth must be on; each missing step opens a prompt whose result re-enters
 * the chain. BLE scan results collect in the adapter's temporary list, and a two-second background
 * tick merges them with bonded, classic-connected devices, passing list changes to Handler fields.
 * Receivers react to Bluetooth, location, A2DP and connection-state broadcasts.
 */
package com.dornevia.comdex.scanner;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own PermissionRationaleFragment listener and GoogleApiClient callback target, so a
 * rationale dialog's answer and the Play services connection result both come back into the
 * location, permission and Bluetooth checks defined below.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SearchIDexInGreenModeLollipopFragment1 extends BaseFragment
        implements PermissionRationaleFragment.PermissionDialogListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "SearchGreenModeFragmenL";

    /**
     * Text that isComdexDevice requires in a device name; the match uses String.contains, so it is
     * case-sensitive and may appear anywhere in the name.
     */
    private static final String COM_DEX = "COM-DEX";

    private static final String NEED_HELP_CONNECTION_DIALOG_TAG = "NEED_HELP_CONNECTION_DIALOG_TAG";
    /**
     * Lets showPermissionRationaleFragment find a rationale dialog already in the activity's
     * fragment manager and skip showing a second one.
     */
    private static final String PERMISSION_RATIONALE_DIALOG_TAG = "PERMISSION_RATIONALE_DIALOG";

    /**
     * Bound to the looper of the thread that constructs the fragment; it carries the press
     * runnables and the delayed unbond and profile steps of changeModeToGreen. onPause removes
     * only mLongPressed from it, so those other posts still run after the fragment pauses.
     */
    private final Handler handler = new Handler();

    /**
     * Set in onAttach only when the context is an Activity; the press runnables and permission
     * helpers use it instead of getActivity, and mShortPressed and getHostFragmentManager treat
     * null as not attached.
     */
    private Activity mActivity;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Null while Bluetooth is off: the STATE_OFF branch clears it, and onStart, onActivityResult
     * and the STATE_ON branch fetch it again. scanLeDevice does nothing while it is null, so a
     * stop request then leaves mScanning unchanged.
     */
    private BluetoothLeScanner mBluetoothLeScanner;

    /**
     * Created in onCreateView; besides the visible list it owns the temporary list that
     * mScanCallback fills and each refresh tick drains.
     */
    private IDexDeviceAdapter idexDeviceAdapter;

    /**
     * Set by a list tap and read by the refresh tick to detect that the tapped device has begun
     * advertising. It is cleared by changeModeToGreen, by the five-second fallback in onItemClick
     * and by any effective scanLeDevice(false); a null value tells each of those paths that the
     * tap has already been handled.
     */
    private ComDexDevice selectedDevice;

    private ListView idexListView;

    private LinearLayout text_layout;
    private TextView need_help_txt;

    /**
     * Non-null while a refresh tick is scheduled or running; startUpdateIDexListTimer uses that as
     * its guard, so repeated scan starts do not chain two ticks.
     */
    private ScheduledThreadPoolExecutor updateIDexListTimer = null;
    /**
     * Non-null while the 120-second fallback started by changeModeToGreen is pending; a GATT
     * connect broadcast cancels it through cancelDisconnectedTimer.
     */
    private ScheduledThreadPoolExecutor disconnectedTimer = null;

    /**
     * Built on the first connectToGoogleApiClient call and reused afterwards; onStop disconnects
     * it but keeps the instance.
     */
    private GoogleApiClient mGoogleApiClient = null;

    /**
     * Reset to true on each touch down and cleared by mLongPressed, so the release that follows a
     * completed ten-second press does not also open the help dialog.
     */
    private boolean fireShortEvent = true;

    /**
     * Flag indicating if we are running
     */
    private boolean mIsRunning = true;

    /**
     * Flag indicating if we are scanning
     */
    private boolean mScanning = false;
    /**
     * Flag indicating if location request dialog is open,
     * so that isn't opened again and again
     */
    private boolean isOpenLocationRequestDialog = false;
    /**
     * Flag indicating if bluetooth request dialog is open,
     * so that isn't opened again and again
     */
    private boolean isOpenBluetoothRequestDialog = false;

    /**
     * Opens the connection help dialog after logging a Firebase SELECT_CONTENT event. It runs 100
     * ms after a short press is released, by which time the fragment may be detached, hence the
     * mActivity and isAdded check before getContext and the fragment manager are used.
     */
    private Runnable mShortPressed = new Runnable() {
        public void run() {
            if (mActivity != null && isAdded()) {
                Bundle eventParams = new Bundle();
                eventParams.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.NEED_HELP);
                eventParams.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.NEED_HELP);
                eventParams.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_NEED_HELP);
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, eventParams);

                DialogFragment dialog = new NeedHelpConnectionDialogFragment();
                dialog.show(getHostFragmentManager(), NEED_HELP_CONNECTION_DIALOG_TAG);
            }
        }
    };
    /**
     * Runs when Need Help is held for 10 000 ms and toggles the stored connection mode. Example:
     * with BLUE stored, the text turns green, a new SearchIDexInGreenModeLollipopFragment1
     * replaces this one in search_content_frame, the analytics property becomes GREEN_MODE, and
     * GREEN's id is saved. From GREEN the blue fragment is installed instead.
     */
    private Runnable mLongPressed = new Runnable() {
        public void run() {
            fireShortEvent = false;
            if (mActivity != null) {
                Vibrator vibratorService = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
                vibratorService.vibrate(100);
            }
            SharedPreferences settings = ComDexApplication.getAppContext().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
            // A missing key reads as id 0. If the id maps to a mode other than BLUE or GREEN,
            // neither branch runs and the same id is written back unchanged.
            int connection_mode_id = settings.getInt(Constants.CONNECTION_MODE_ID, 0);
            ConnectionMode connectionMode = ConnectionMode.getConnectionModeById(connection_mode_id);
            if (ConnectionMode.BLUE == connectionMode) {
                connectionMode = ConnectionMode.GREEN;
                need_help_txt.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.text_colors_need_help_green));

                FragmentTransaction transaction = ((FragmentActivity) mActivity).getSupportFragmentManager().beginTransaction();
                Fragment searchIDexFragment;
                // This class targets Lollipop, but the check still picks the pre-Lollipop fragment
                // on older releases, where the BluetoothLeScanner API does not exist.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    searchIDexFragment = new SearchIDexInGreenModeLollipopFragment1();
                } else {
                    searchIDexFragment = new SearchIDexInGreenModeFragment();
                }
                transaction.replace(R.id.search_content_frame, searchIDexFragment);
                transaction.commit();

                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                mFirebaseAnalytics.setUserProperty(Constants.CONNECTION_APP_MODE, Constants.GREEN_MODE);

            } else if (ConnectionMode.GREEN == connectionMode) {
                connectionMode = ConnectionMode.BLUE;
                need_help_txt.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.text_colors_need_help_blue));

                FragmentTransaction transaction = ((FragmentActivity) mActivity).getSupportFragmentManager().beginTransaction();
                Fragment searchIDexFragment;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    searchIDexFragment = new SearchIDexInBlueModeLollipopFragment1();
                } else {
                    searchIDexFragment = new SearchIDexInBlueModeFragment();
                }
                transaction.replace(R.id.search_content_frame, searchIDexFragment);
                transaction.commit();

                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                mFirebaseAnalytics.setUserProperty(Constants.CONNECTION_APP_MODE, Constants.BLUE_MODE);
            }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background. A replacement of this class runs onCreateView only when the committed
            // transaction executes later on the main thread, so it already reads the new mode id.
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(Constants.CONNECTION_MODE_ID, connectionMode.getId());
            editor.apply();
        }
    };


    /**
     * Registered in onStart only on Android M and later. When location turns on and neither a scan
     * nor the settings dialog is active, the permission chain runs again. When it turns off,
     * scanning stops and the Play services settings check runs, which can show the system dialog
     * to re-enable location.
     */
    final BroadcastReceiver mLocationProviderChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isLocationEnabled()) {
                if (!mScanning && !isOpenLocationRequestDialog) {
                    checkForLocationPermissionsAndScan();
                }
            } else {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                List<Fragment> fragments = fragmentManager.getFragments();
                scanLeDevice(false);
                connectToGoogleApiClient();
            }
        }
    };

    /**
     * Flags the listed entry equal to msg.obj as reachable over BLE; getPosition gives a negative
     * index for devices not in the list, and those are ignored. The refresh tick sends these from
     * its executor thread, so the adapter is only touched on this handler's thread.
     */
    private Handler mDisableDeviceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ComDexDevice bluetoothComDexDevice = (ComDexDevice) msg.obj;
            int position = idexDeviceAdapter.getPosition(bluetoothComDexDevice);
            if (position >= 0) {
                idexDeviceAdapter.getItem(position).setAvailableBLE(true);
            }
        }
    };

    /**
     * Removes the device in msg.obj from the visible list; sent when an A2DP connection to a
     * COM_DEX device drops.
     */
    private Handler mRemoveDeviceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ComDexDevice bluetoothComDexDevice = (ComDexDevice) msg.obj;
            idexDeviceAdapter.removeDevice(bluetoothComDexDevice);
        }
    };

    /**
     * The containsDevice check makes adds idempotent, since checkPairedDevices, every refresh tick
     * and A2DP connect broadcasts may all report the same device.
     */
    private Handler mAddDeviceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ComDexDevice bluetoothComDexDevice = (ComDexDevice) msg.obj;
            if (!idexDeviceAdapter.containsDevice(bluetoothComDexDevice)) {
                idexDeviceAdapter.addDevice(bluetoothComDexDevice);
            }
        }
    };

    /**
     * Records each advertiser whose name contains COM_DEX in the adapter's temporary list rather
     * than the visible list. A device seen several times between ticks is stored once because of
     * the contains check, and only the refresh tick moves anything from here onto the screen.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if (isComdexDevice(device)) {
                List<ComDexDevice> temporaryDevices = idexDeviceAdapter.getTemporaryDevices();
                ComDexDevice bluetoothComDexDevice = new ComDexDevice(device.getName(), device.getAddress());
                // Locks the same list the refresh tick locks, so a result cannot be added between
                // the tick's copy and its clear and then be lost.
                synchronized (temporaryDevices) {
                    if (!temporaryDevices.contains(bluetoothComDexDevice)) {
                        temporaryDevices.add(bluetoothComDexDevice);
                    }
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
        }
    };

    /**
     * Covers GATT connection, application-state changes and A2DP connection changes; paired with
     * mDeviceConnectionStateReceiver in onResume.
     */
    private static IntentFilter makeDeviceConnectionStateFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ComDexManager.ACTION_GATT_CONNECT);
        intentFilter.addAction(ComDexManager.ACTION_APPLICATION_STATE_CHANGED);
        intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        return intentFilter;
    }

    /**
     * Registered on the application context in onResume and unregistered in onPause, so it only
     * acts while the fragment is resumed.
     */
    private final BroadcastReceiver mDeviceConnectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ComDexManager.ACTION_GATT_CONNECT.equals(action)) {
                // Once a GATT connection is reported, the 120-second CONNECTION_CLOSED fallback is
                // no longer needed, so it is cancelled and scanning stops.
                cancelDisconnectedTimer();
                scanLeDevice(false);
            } else if (ComDexManager.ACTION_APPLICATION_STATE_CHANGED.equals(action)) {
                ApplicationState state = intent.getParcelableExtra(GattManagerCallbacks.EXTRA_APPLICATION_STATE);
                // CONNECTION_CLOSED restarts scanning and the refresh. START_CONNECTING stops the
                // scan only when the manager still reports CONNECTION_CLOSED and Bluetooth is on.
                switch (state) {
                    case CONNECTION_CLOSED:
                        // As in onResume, so the list keeps refreshing and Need Help answers again.
                        mIsRunning = true;
                        scanLeDevice(true);
                        break;
                    case START_CONNECTING:
                        ApplicationState applicationState = ComDexManager.getApplicationState();
                        if (applicationState == ApplicationState.CONNECTION_CLOSED && isBleEnabled()) {
                            scanLeDevice(false);
                        }
                        break;
                }
            } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // -1 is the default for a missing extra and matches neither case below, so such a
                // broadcast is ignored.
                int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothA2dp.STATE_DISCONNECTED:
                        // getParcelableExtra returns null when the extra is missing, so getName
                        // then throws; that or any other exception here clears the whole visible
                        // list instead of removing one entry.
                        try {
                            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            String name = device.getName();
                            String address = device.getAddress();
                            if (isComdexDevice(device)) {
                                ComDexDevice bluetoothComDexDevice = new ComDexDevice(name, address);
                                // Removal goes through the handler rather than the adapter
                                // directly, like the tick's changes, so all list edits run on that
                                // handler's thread.
                                mRemoveDeviceHandler.sendMessage(Message.obtain(null, 0, bluetoothComDexDevice));
                            }
                        } catch (Exception e) {
                            idexDeviceAdapter.clear();
                        }
                        break;

                    case BluetoothA2dp.STATE_CONNECTED:
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        Log.i(TAG, device.getName() + "--" + device.getAddress() + "--" + device.getType() + "--" + device.getBondState());
                        // A newly connected COM_DEX device is added at once instead of waiting for
                        // the next refresh tick.
                        if (isComdexDevice(device)) {
                            ComDexDevice bluetoothComDexDevice = new ComDexDevice(device.getName(), device.getAddress());
                            mAddDeviceHandler.sendMessage(Message.obtain(null, 0, bluetoothComDexDevice));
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

    private final BroadcastReceiver mBluetoothConnectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {
                    // Afterwards mBluetoothLeScanner is null, so every scanLeDevice call does
                    // nothing until STATE_ON or onActivityResult fetches a new scanner. The list
                    // is emptied and the enable prompt opens unless one is already showing.
                    case BluetoothAdapter.STATE_OFF:
                        Log.i(TAG, "BLUETOOTH:STATE OFF");
                        scanLeDevice(false);
                        mBluetoothLeScanner = null;
                        idexDeviceAdapter.clear();
                        openBluetoothRequestDialog();
                        break;
                    // Scanning restarts only when no connection is in progress (state
                    // CONNECTION_CLOSED) and, on Android M and later, coarse location is granted;
                    // otherwise only the scanner reference is refreshed.
                    case BluetoothAdapter.STATE_ON:
                        Log.i(TAG, "BLUETOOTH:STATE ON");
                        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                        ApplicationState applicationState = ComDexManager.getApplicationState();
                        if (applicationState == ApplicationState.CONNECTION_CLOSED && isBleEnabled()
                                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
                                ) {
                            scanLeDevice(true);
                        }
                        break;
                }
            }
        }
    };

    /**
     * Returns null when the fragment has no manager and is not attached; mShortPressed only calls
     * it after checking isAdded.
     */
    public FragmentManager getHostFragmentManager(){
        //give us the parent fragment manager if this fragment is hosted
        //or otherwise the containing activity's fragment manager
        FragmentManager fm = getFragmentManager();
        if(fm == null && mActivity != null && isAdded()){
            //just use the activity
            fm = ((AppCompatActivity)mActivity).getSupportFragmentManager();
        }
        return fm;
    }

    /**
     * Wires the whole screen. It fetches the Bluetooth adapter and scanner, inflates the list,
     * clears the action bar title and shows its status layout, and colours Need Help by the stored
     * mode. It also installs the press and tap handlers, hides Need Help when the phone lacks BLE,
     * and broadcasts a full-width action bar request. Scanning is not started here; onStart begins
     * the checks that lead to it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

        View rootView = inflater.inflate(R.layout.search_idex_layout, container, false);
        idexListView = (ListView) rootView.findViewById(R.id.idex_list);
        // Requires the host to be an AppCompatActivity whose action bar has a custom view
        // containing R.id.title and R.id.wave_and_statusinfo_layout; otherwise this throws.
        View v = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();

        TextView tv = (TextView) v.findViewById(R.id.title);
        tv.setText(R.string.empty);
        RelativeLayout relativeLayout = (RelativeLayout) v.findViewById(R.id.wave_and_statusinfo_layout);
        relativeLayout.setVisibility(View.VISIBLE);

        need_help_txt = (TextView) rootView.findViewById(R.id.need_help_txt);
        need_help_txt.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        SharedPreferences settings = ComDexApplication.getAppContext().getSharedPreferences(Constants.PREFS_NAME,
                Context.MODE_PRIVATE);
        int connection_mode_id = settings.getInt(Constants.CONNECTION_MODE_ID, 0);
        ConnectionMode connectionMode = ConnectionMode.getConnectionModeById(connection_mode_id);
        // Any stored mode other than BLUE or GREEN leaves the layout's default text colour.
        if (ConnectionMode.BLUE == connectionMode) {
            need_help_txt.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.text_colors_need_help_blue));
        } else if (ConnectionMode.GREEN == connectionMode) {
            need_help_txt.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.text_colors_need_help_green));
        }

        // setTextSize takes scaled pixels here, giving 20 sp on Lollipop and later and 30 sp
        // below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            need_help_txt.setTextSize(30);
        } else {
            need_help_txt.setTextSize(20);
        }

        text_layout = (LinearLayout) rootView.findViewById(R.id.text_layout);
        // Implements both gestures on one layout. ACTION_DOWN highlights the text and arms
        // mLongPressed for 10 000 ms. If the long press has not fired and mIsRunning is true,
        // ACTION_UP removes it and posts mShortPressed 100 ms later. Returning true consumes every
        // event, so the layout gets the whole gesture. Example: a 3-second hold and release opens
        // help; a 12-second hold switches mode at 10 s and its release does nothing.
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
                        if (fireShortEvent && mIsRunning) {
                            handler.removeCallbacks(mLongPressed);
                            handler.postDelayed(mShortPressed, 100);
                        }
                        break;
                }
                return true;
            }
        });

        idexDeviceAdapter = new IDexDeviceAdapter(getActivity());
        idexListView.setAdapter(idexDeviceAdapter);
        // Every tap shows the progress dialog and overwrites selectedDevice, but only a tap made
        // while the manager reports CONNECTION_CLOSED goes further.
        idexListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                                @Override
                                                public void onItemClick(
                                                        AdapterView<?> parent,
                                                        final View view, int position, long id) {

                                                    ((MainActivity) getActivity())
                                                            .getProgressDialog()
                                                            .show();

                                                    selectedDevice = (ComDexDevice)
                                                            parent.getItemAtPosition(position);

                                                    ApplicationState applicationState = ComDexManager.getApplicationState();
                                                    if (ApplicationState.CONNECTION_CLOSED == applicationState) {
                                                        // Claimed before branching, so a second tap during
                                                        // this attempt fails the guard above and starts
                                                        // nothing new.
                                                        ComDexManager.setApplicationState(ApplicationState.START_CONNECTING);
                                                        // Green mode on Lollipop and later works in one of
                                                        // two ways. A device already flagged by the refresh
                                                        // tick as advertising over BLE switches at once. Any
                                                        // other gets a BLE_Adv request; then either the tick
                                                        // sees its advertisement and calls
                                                        // changeModeToGreen, or after 5000 ms the runnable
                                                        // below falls back to a plain connect.
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && DeviceConnectionModeHandler.isGreenMode()) {
                                                            if (selectedDevice.isAvailableBLE()) {
                                                                Log.i(TAG, "Start Go Green");
                                                                changeModeToGreen();

                                                            } else {
                                                                Log.i(TAG, "Start BLE Advertisable");
                                                                final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(selectedDevice.getAddress());
                                                                DeviceConnectionModeHandler.changeDeviceMode(ComDexApplication.getAppContext(), device, DeviceModeRequest.BLE_Adv);
                                                                // The runnable checks selectedDevice because
                                                                // changeModeToGreen or scanLeDevice(false) may have
                                                                // cleared it within the 5000 ms; a null value means
                                                                // the tap was already handled.
                                                                new Handler().postDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        if (selectedDevice != null) {
                                                                            Log.i(TAG, "BLE is not Advertisable");
                                                                            Log.i(TAG, "Start connect");
                                                                            ComDexDevice temporaryDevice = selectedDevice;
                                                                            // Copied and cleared before connecting, so a refresh
                                                                            // tick running afterwards no longer matches the
                                                                            // selection and cannot also start green mode.
                                                                            selectedDevice = null;
                                                                            // Ends the refresh chain after its current tick, as
                                                                            // in the other connect path below.
                                                                            mIsRunning = false;
                                                                            BluetoothHelper.getInstance().connectMultipleTimes(temporaryDevice);
                                                                            scanLeDevice(false);
                                                                        }
                                                                    }
                                                                }, 5000);
                                                            }
                                                        } else {
                                                            // Blue mode, or a release before Lollipop, connects
                                                            // at once through BluetoothHelper with no BLE step.
                                                            Log.i(TAG, "Start connect");
                                                            mIsRunning = false;
                                                            BluetoothHelper.getInstance().connectMultipleTimes(selectedDevice);
                                                            // scanLeDevice(false) also clears selectedDevice,
                                                            // which is why connectMultipleTimes is handed the
                                                            // device first.
                                                            scanLeDevice(false);
                                                        }
                                                    }
                                                }
                                            }
        );

        LinearLayout bluetooth_disabled_layout = (LinearLayout) rootView.findViewById(R.id.bluetooth_disabled_layout);
        LinearLayout need_help_layout = (LinearLayout) rootView.findViewById(R.id.need_help_layout);


        //Check BLE support on device
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Without the BLE feature the disabled notice replaces the Need Help layout.
            bluetooth_disabled_layout.setVisibility(View.VISIBLE);
            need_help_layout.setVisibility(View.GONE);
        } else {
            bluetooth_disabled_layout.setVisibility(View.GONE);
            need_help_layout.setVisibility(View.VISIBLE);
        }

        // Demo mode stops scanning and announces START_DEMO; this fragment's own state receiver
        // has no START_DEMO case, so the broadcast only matters to other listeners.
        LinearLayout demo_mode_layout = (LinearLayout) rootView.findViewById(R.id.demo_mode_layout);
        demo_mode_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanLeDevice(false);
                ComDexManager.setApplicationState(ApplicationState.START_DEMO);
                sendAppStatusBroadcast(ApplicationState.START_DEMO);
            }
        });

        // Broadcasts WIDTH_FULL under ACTION_BAR_WIDTH_CHANGE for any receiver that sizes the
        // action bar while this screen shows.
        Intent intent = new Intent(ActionBarStatus.ACTION_BAR_WIDTH_CHANGE);
        intent.putExtra(ActionBarStatus.ACTION_BAR_WIDTH_EXTRA, (Parcelable) ActionBarStatus.WIDTH_FULL);
        getActivity().sendBroadcast(intent);

        return rootView;
    }

    /**
     * Starts the switch to green mode for the tapped device; selectedDevice must be non-null. From
     * the call, the device gets a BR_EDR_Reb request and scanning stops at once. Its bond is
     * removed at 9 500 ms, and at 12 000 ms sightings are cleared, the address and name are saved
     * and the classic profiles are enabled. If no GATT connection arrives within 120 s,
     * CONNECTION_CLOSED is broadcast.
     */
    private void changeModeToGreen() {
        //lock the interface and wait for the changes of mode
        final String address = selectedDevice.getAddress();
        // Cleared before anything else, so the tick's posted runnable and the 5-second fallback in
        // onItemClick both find null and do not start a second switch or a plain connect.
        selectedDevice = null;
        // With mIsRunning false, the update timer chain stops after its current tick and the Need
        // Help short press is blocked until onResume or a CONNECTION_CLOSED broadcast.
        mIsRunning = false;
        //Start timer to set APP Status Closed
        startDisconnectedTimer();
        ((MainActivity) getActivity())
                .getProgressDialog()
                .show();
        // The device object is captured by the delayed runnables below, so they act on it even
        // though the selection is already gone.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        DeviceConnectionModeHandler.changeDeviceMode(ComDexApplication.getAppContext(), device, DeviceModeRequest.BR_EDR_Reb);

        scanLeDevice(false);

        // removeBond is a hidden BluetoothDevice method, so it is looked up by reflection. Its
        // Boolean result is only logged, and any failure, including the method being absent, is
        // caught and logged.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Method removeBondMethod = device.getClass().getMethod("removeBond");
                    Boolean isRemoved = (Boolean) removeBondMethod.invoke(device);
                    Log.i(TAG, "UNBOUND" + isRemoved);
                } catch (Exception e) {
                    Log.i(TAG, e.getMessage());
                }
            }
        }, 9500);

        // Runs 2 500 ms after the unbond attempt. Sightings gathered so far are discarded, so
        // later ticks only see advertisements made after this point.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                idexDeviceAdapter.getTemporaryDevices().clear();
                Log.i(TAG, "ENABLE COM-DEX CLASSIC PROFILES");

                SharedPreferences settings = ComDexApplication.getAppContext().getSharedPreferences(Constants.PREFS_NAME,
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(Constants.DEVICE_ADDRESS, device.getAddress());
                editor.putString(Constants.DEVICE_NAME, device.getName());
                // commit writes synchronously, so the saved address and name are on disk before
                // enableComDexProfiles runs; isLatestSavedDevice compares against this
                // DEVICE_ADDRESS.
                editor.commit();

                BluetoothProfileHelper.getInstance().enableComDexProfiles(device);
            }
        }, 12000);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            mActivity = (Activity) context;
        }
    }

    /**
     * Mirrors onResume: the two receivers registered there are unregistered here. The pairing must
     * stay exact, because unregistering a receiver that is not registered throws
     * IllegalArgumentException. The pending long press is removed, but a short press already
     * posted is left to run.
     */
    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(mLongPressed);
        // Stops the refresh chain after its current tick and, through the ACTION_UP check, keeps
        // new short presses from posting.
        mIsRunning = false;
        scanLeDevice(false);
        ComDexApplication.getAppContext().unregisterReceiver(mDeviceConnectionStateReceiver);
        ComDexApplication.getAppContext().unregisterReceiver(mBluetoothConnectionStateReceiver);
    }

    /**
     * Starts each resumed session with an empty list, registers the broadcast receivers on the
     * application context, then seeds the list with bonded COM_DEX devices that are
     * classic-connected.
     */
    @Override
    public void onResume() {
        super.onResume();
        mIsRunning = true;
        idexDeviceAdapter.clear();

        ComDexApplication.getAppContext().registerReceiver(mBluetoothConnectionStateReceiver,
                makeBluetoothConnectionStateFilter());

        ComDexApplication.getAppContext().registerReceiver(mDeviceConnectionStateReceiver,
                makeDeviceConnectionStateFilter());

        checkPairedDevices();
    }

    /**
     * onStart runs before onResume, so this starts the location check or scan before onResume
     * registers its receivers. On Android M and later the location receiver is registered on the
     * activity and the settings check runs, unless the resolution dialog is still open; this
     * avoids prompting again on return from it. Older releases need no location, so only Bluetooth
     * is checked.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Fetched again because the STATE_OFF branch may have cleared it; getBluetoothLeScanner
        // returns null while Bluetooth is off.
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        //Check if phone has Marshmallow or later
        if (checkIfVersionIsMarshmallowOrAbove()) {
            //Register for location mode changes
            getActivity().registerReceiver(mLocationProviderChangedReceiver,
                    new IntentFilter(LocationManager.MODE_CHANGED_ACTION));
            if (!isOpenLocationRequestDialog) {
                //Check location enable before start scanning
                connectToGoogleApiClient();
            }
        } else {
            //Check BLE enabled
            if (!isBleEnabled()) {
                openBluetoothRequestDialog();
            } else {
                scanLeDevice(true);
            }
        }
    }

    /**
     * Handles the results of the Bluetooth enable and location settings requests
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The flag is cleared first so the enable prompt can open again later. Scanning
            // resumes if Bluetooth is on, even when the result is not RESULT_OK, since the adapter
            // may have been enabled another way.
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
            // Success re-runs the permission chain unless already scanning. A refusal with
            // location still off shows the rationale again with REQUEST_LOCATION_SERVICES, whose
            // positive answer reconnects the Play services client through onRequestPermission.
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
                // An empty grantResults array, as when the request is interrupted, counts as
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkForLocationPermissionsAndScan();
                } else {
                    // Denial always shows the snackbar with a Settings shortcut, because
                    // permanentDenied is passed as true.
                    showError(Constants.REQUEST_ACCESS_COARSE_LOCATION, true);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Clears the target fragment link with request code -1, so no target is recorded when the
        // fragment state is saved.
        setTargetFragment(null, -1);
    }

    /**
     * Undoes onStart: scanning stops if running. On Android M and later, under the same version
     * check, the location receiver registered on the activity in onStart is unregistered and the
     * Play services client is disconnected.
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
        // Disconnects only a connected client; the instance is kept for the next
        // connectToGoogleApiClient.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Start Scan for devices or stop it
     */

    private void scanLeDevice(final boolean enable) {
        // Both starting and stopping require a scanner and, on Android M and later, coarse
        // location; otherwise the call does nothing and mScanning keeps its old value.
        if (mBluetoothLeScanner != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))) {
            if (enable) {

                //Filter by UUID
                ArrayList<android.bluetooth.le.ScanFilter> scanFilterList = new ArrayList<>();
                String serviceUuidMaskString = "00001111-0000-0000-0000-00000000000";
                ParcelUuid parcelUuid = ParcelUuid.fromString(ComDexServiceAttributes.DORNEVIA_COMDEX);
                ParcelUuid parcelUuidMask = ParcelUuid.fromString(serviceUuidMaskString);
                ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(parcelUuid, parcelUuidMask).build();
                scanFilterList.add(scanFilter);

                if (mBluetoothAdapter != null && mBluetoothLeScanner != null) {
                    if (mBluetoothAdapter.isEnabled()) {
                        // Scans with no filters at low latency, so every advertisement reaches
                        // mScanCallback and only its name check selects devices. The refresh chain
                        // starts alongside; startUpdateIDexListTimer ignores the call if a tick is
                        // already pending.
                        mBluetoothLeScanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), mScanCallback);
                        mScanning = true;
                        startUpdateIDexListTimer();
                    }

                }
            } else if (mBluetoothAdapter != null && mBluetoothLeScanner != null) {
                if (mBluetoothAdapter.isEnabled()) {
                    // Stopping also drops any pending tap: clearing selectedDevice disarms both
                    // the tick's green-mode trigger and the 5-second fallback in onItemClick.
                    // Nothing changes when the adapter is off.
                    selectedDevice = null;
                    mBluetoothLeScanner.stopScan(mScanCallback);
                    mScanning = false;
                    cancelUpdateIDexListTimer();
                }
            }
        }
    }

    private boolean checkIfVersionIsMarshmallowOrAbove() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    /**
     * Builds the Play services client on first use. A client that is not yet connected is told to
     * connect, and onConnected then runs the settings check. An already connected one runs it
     * directly, so both routes end in createLocationRequestForResult.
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
     * Asks Play services whether the current location settings satisfy a default LocationRequest,
     * with setAlwaysShow(true) on the settings request. The answer arrives asynchronously in the
     * callback below, which either continues to the permission chain or opens the system dialog
     * for the user to enable location.
     */
    private void createLocationRequestForResult() {
        LocationRequest mLocationRequestBalancedPowerAccuracy = new LocationRequest();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequestBalancedPowerAccuracy)
                .setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                final LocationSettingsStates locationSettingsStates = locationSettingsResult.getLocationSettingsStates();

                // Usable location skips the status check. RESOLUTION_REQUIRED opens the system
                // dialog and sets isOpenLocationRequestDialog, so onStart and the location
                // receiver do not start another check meanwhile; onActivityResult clears it for
                // REQUEST_LOCATION_SERVICES. Any status not listed does nothing.
                if (locationSettingsStates.isLocationUsable()) {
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
                                status.startResolutionForResult(mActivity, Constants.REQUEST_LOCATION_SERVICES);
                                isOpenLocationRequestDialog = true;
                            } catch (IntentSender.SendIntentException e) {
                                isOpenLocationRequestDialog = false;
                            }
                            break;
                        // Settings cannot be fixed from here, so an explanation is shown instead,
                        // under REQUEST_EMPTY.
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
     * Before Android M location is not required, so this returns true. On M and later it reads
     * Settings.Secure.LOCATION_MODE, and a missing setting counts as off.
     */
    public boolean isLocationEnabled() {
        boolean isLocationEnabled = true;
        if (checkIfVersionIsMarshmallowOrAbove()) {
            int mode;
            try {
                mode = Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                mode = Settings.Secure.LOCATION_MODE_OFF;
            }
            if (mode == Settings.Secure.LOCATION_MODE_OFF) {
                isLocationEnabled = false;
            }
        }
        return isLocationEnabled;
    }

    /**
     * Shows at most one rationale dialog at a time: if one with the tag already exists the call is
     * ignored, even when it was opened for another message or request code. This fragment becomes
     * the listener, so the answer reaches onRequestPermission or onCancelRequestPermission.
     */
    private void showPermissionRationaleFragment(int resourceId, int requestCode) {
        Fragment rationaleDialog = ((FragmentActivity) mActivity).
                getSupportFragmentManager().findFragmentByTag(PERMISSION_RATIONALE_DIALOG_TAG);
        if (rationaleDialog == null) {
            PermissionRationaleFragment permissionFrag = PermissionRationaleFragment.getInstance(resourceId, requestCode);
            permissionFrag.setListener(this);
            permissionFrag.show(((FragmentActivity) mActivity).getSupportFragmentManager(), PERMISSION_RATIONALE_DIALOG_TAG);
        }
    }

    /**
     * Central gate before scanning. Example on Android M with permission granted and Bluetooth
     * off: the enable prompt opens, and its result in onActivityResult starts the scan. Without
     * permission, a rationale dialog appears if the system advises one; otherwise the permission
     * request is made directly, and onRequestPermissionsResult calls this again on success.
     */
    private void checkForLocationPermissionsAndScan() {
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (!isBleEnabled()) {
                openBluetoothRequestDialog();
            } else {
                scanLeDevice(true);
            }
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                showPermissionRationaleFragment(R.string.ble_scan_permission,
                        Constants.REQUEST_ACCESS_COARSE_LOCATION);
            } else {
                onRequestPermission(Constants.REQUEST_ACCESS_COARSE_LOCATION);
            }
        }
    }

    /**
     * Opens Bluetooth dialog window - requesting user to enable Bluetooth
     */
    private void openBluetoothRequestDialog() {
        // The flag stops the Bluetooth receiver, onStart and the permission chain from stacking
        // several enable prompts; onActivityResult resets it.
        if (!isOpenBluetoothRequestDialog) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, Constants.REQUEST_ENABLE_BT);
            isOpenBluetoothRequestDialog = true;
        }
    }

    /**
     * Checks if Bluetooth is enabled
     */
    private boolean isBleEnabled() {
        // Uses the default adapter, not mBluetoothAdapter, and reports false when the phone has no
        // adapter.
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return (bluetoothAdapter != null && bluetoothAdapter.isEnabled());
    }

    /**
     * Returns false for a null name, which getName gives when the name is not yet known. Example:
     * a name with COM_DEX's text in the middle matches, while the same text in lower case does
     * not.
     */
    private boolean isComdexDevice(BluetoothDevice device) {
        String deviceName = device.getName();
        return (deviceName != null && deviceName.contains(COM_DEX));
    }

    /**
     * Sent as an ordinary broadcast, so this fragment's own state receiver gets it too while
     * registered; the 120-second fallback relies on that to restart scanning.
     */
    private void sendAppStatusBroadcast(ApplicationState state) {
        final Intent intent = new Intent(ComDexManager.ACTION_APPLICATION_STATE_CHANGED);
        intent.putExtra(GattManagerCallbacks.EXTRA_APPLICATION_STATE, (Parcelable) state);
        getActivity().sendBroadcast(intent);
    }

    /**
     * True only when a DEVICE_ADDRESS, as saved by changeModeToGreen, is stored and equals the
     * device's address exactly.
     */
    private boolean isLatestSavedDevice(ComDexDevice eDevice) {
        SharedPreferences settings = ComDexApplication.getAppContext().getSharedPreferences(Constants.PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings.contains(Constants.DEVICE_ADDRESS)) {
            String deviceAddress = settings.getString(Constants.DEVICE_ADDRESS, new String());
            if (deviceAddress != null && deviceAddress.equals(eDevice.getAddress())) {
                return true;
            }
        }
        return false;
    }

    //Check paired devices with ComDex service
    private void checkPairedDevices() {
        // Only devices that are bonded, named with COM_DEX and reported classic-connected by
        // BluetoothProfileHelper are added. They go through mAddDeviceHandler, so duplicates are
        // skipped; an empty bonded set adds nothing.
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                boolean isComDexDevice = isComdexDevice(device);
                if (isComDexDevice && BluetoothProfileHelper.getInstance().isDeviceClassicConnected(device.getAddress())) {
                    ComDexDevice bluetoothComDexDevice = new ComDexDevice(device.getName(), device.getAddress());
                    mAddDeviceHandler.sendMessage(Message.obtain(null, 0, bluetoothComDexDevice));
                }
            }
        }
    }

    /**
     * Shows a 7 000 ms snackbar explaining the denied permission or cancelled location request,
     * its text allowed four lines at 13 sp. With permanentDenied, a Settings action opens the
     * app's details page for the permission case or the location source settings for the location
     * case. Any other request code shows nothing.
     */
    private void showError(int requestCode, boolean permanentDenied) {
        Snackbar snackbar;
        switch (requestCode) {
            case Constants.REQUEST_ACCESS_COARSE_LOCATION:
                snackbar = Snackbar.make(getView(), getString(R.string.ble_scan_permission_denied), 7000);
                if (permanentDenied) {
                    snackbar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.new_york_color)).setAction(R.string.settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.parse("package:" + getContext().getPackageName());
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    });
                }
                final TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setMaxLines(4);
                textView.setTextSize(13);
                snackbar.show();
                break;
            case Constants.REQUEST_LOCATION_SERVICES:
                snackbar = Snackbar.make(getView(), getString(R.string.ble_scan_permission_cancel), 7000);
                if (permanentDenied) {
                    snackbar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.new_york_color)).setAction(R.string.settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }
                    });
                }
                final TextView textViewL = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                textViewL.setMaxLines(4);
                textViewL.setTextSize(13);
                snackbar.show();
                break;
        }
    }


    //PermissionDialogListener callbacks
    @Override
    public void onRequestPermission(int requestCode) {
        // Called by the rationale dialog through the listener and directly by
        // checkForLocationPermissionsAndScan. The fragment's own requestPermissions is used, so
        // the answer comes back to onRequestPermissionsResult here; codes not listed are ignored.
        switch (requestCode) {
            case Constants.REQUEST_LOCATION_SERVICES:
                connectToGoogleApiClient();
                break;
            case Constants.REQUEST_ACCESS_COARSE_LOCATION:
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, Constants.REQUEST_ACCESS_COARSE_LOCATION);
                break;
        }
    }

    @Override
    public void onCancelRequestPermission(int requestCode) {
        // A cancelled rationale always gets the Settings shortcut, as permanentDenied is true.
        showError(requestCode, true);
    }

    //GoogleApiClient connection callbacks
    @Override
    public void onConnected(Bundle bundle) {
        // Completes the not-yet-connected route of connectToGoogleApiClient.
        createLocationRequestForResult();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull com.google.android.gms.common.ConnectionResult connectionResult) {

    }

    /**
     * Schedules one refresh tick 2 s ahead; each tick schedules the next while mIsRunning is true,
     * leaving a 2 s gap between ticks. A tick lists bonded COM_DEX devices that are
     * classic-connected and drains the BLE sightings. Listed devices seen both ways are flagged as
     * BLE-reachable, and classic-only ones are added. Example: classic A and B, sightings B and C:
     * B is flagged if listed, A is added, C is ignored, because a device seen only over BLE never
     * enters the list.
     */
    private void startUpdateIDexListTimer() {
        if (updateIDexListTimer == null) {
            updateIDexListTimer = new ScheduledThreadPoolExecutor(1);
            updateIDexListTimer.schedule(new Runnable() {
                @Override
                public void run() {
                    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                    List<ComDexDevice> availableComdexBClassicDevices = new ArrayList<>();
                    if (pairedDevices.size() > 0) {
                        for (BluetoothDevice device : pairedDevices) {
                            if (isComdexDevice(device) && BluetoothProfileHelper.getInstance().isDeviceClassicConnected(device.getAddress())) {
                                ComDexDevice comDexDevice = new ComDexDevice(device.getName(), device.getAddress());
                                availableComdexBClassicDevices.add(comDexDevice);
                            }
                        }
                    }

                    List<ComDexDevice> availableComdexBLEDevices = new ArrayList<>();
                    // Snapshot and clear the BLE sightings, so each 2 s tick only sees devices
                    // that advertised since the previous tick.
                    // The scan callback adds on the main thread, so both hold the list's lock.
                    synchronized (idexDeviceAdapter.getTemporaryDevices()) {
                        availableComdexBLEDevices.addAll(idexDeviceAdapter.getTemporaryDevices());
                        idexDeviceAdapter.getTemporaryDevices().clear();
                    }

                    for (ComDexDevice comDexDevice :
                            availableComdexBClassicDevices) {
                        if (availableComdexBLEDevices.contains(comDexDevice)) {
                            // Only an entry already in the list can be flagged; a device seen both
                            // ways but not yet listed is neither flagged nor added by this tick.
                            mDisableDeviceHandler.sendMessage(Message.obtain(null, 0, comDexDevice));

                            // The tapped device has started advertising after the BLE_Adv request.
                            // Green mode starts now instead of waiting for the 5 s fallback in
                            // onItemClick. It runs on the main thread, where it shows the progress
                            // dialog; by then the fallback may have taken the selection.
                            if (selectedDevice != null && selectedDevice.equals(comDexDevice)) {
                                Log.i(TAG, "Catch BLE Advertisable");
                                Log.i(TAG, "Start Go Green after Catch BLE Advertisable");
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (selectedDevice != null) {
                                            changeModeToGreen();
                                        }
                                    }
                                });
                            }
                        }
                    }

                    for (ComDexDevice comDexDevice :
                            availableComdexBClassicDevices) {
                        // Classic-connected devices not seen over BLE are added. The add handler
                        // skips ones already listed. Like checkPairedDevices, only COM-DEX names
                        // were collected above.
                        if (!availableComdexBLEDevices.contains(comDexDevice)) {
                            mAddDeviceHandler.sendMessage(Message.obtain(null, 0, comDexDevice));
                        }
                    }

                    // Clearing the field before rescheduling lets the guard in
                    // startUpdateIDexListTimer pass; when mIsRunning is false the chain ends here.
                    SearchIDexInGreenModeLollipopFragment1.this.updateIDexListTimer = null;
                    if (mIsRunning) {
                        startUpdateIDexListTimer();
                    }
                }
            }, 2, TimeUnit.SECONDS);
            // Each tick has its own executor: its thread ends once the one task has run.
            updateIDexListTimer.shutdown();
        }
    }

    private void cancelUpdateIDexListTimer() {
        if (updateIDexListTimer != null) {
            // shutdownNow is needed because the executor is already shut down. Under the default
            // policy a delayed task still runs after shutdown, whereas shutdownNow removes it from
            // the queue.
            updateIDexListTimer.shutdownNow();
            updateIDexListTimer = null;
        }
    }

    /**
     * Starts the 120-second CONNECTION_CLOSED fallback once; while one is pending, further calls
     * are ignored, so repeated mode switches do not stack broadcasts.
     */
    private void startDisconnectedTimer() {
        if (disconnectedTimer == null) {
            disconnectedTimer = new ScheduledThreadPoolExecutor(1);
            disconnectedTimer.schedule(new Runnable() {
                @Override
                public void run() {
                    // If no GATT connection cancels this within 120 s, CONNECTION_CLOSED is
                    // broadcast. This fragment's own receiver, while registered, then restarts
                    // scanning. Clearing the field lets a later mode switch start a new fallback.
                    disconnectedTimer = null;
                    sendAppStatusBroadcast(ApplicationState.CONNECTION_CLOSED);
                }
            }, 120, TimeUnit.SECONDS);
            // The executor's thread ends once the one task has run or been cancelled.
            disconnectedTimer.shutdown();
        }
    }

    private void cancelDisconnectedTimer() {
        if (disconnectedTimer != null) {
            // As with the refresh timer, shutdownNow is what removes the pending task from the
            // already shut-down executor.
            disconnectedTimer.shutdownNow();
            disconnectedTimer = null;
        }
    }
}
