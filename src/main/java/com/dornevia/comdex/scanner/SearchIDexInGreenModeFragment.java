/*
 * Lists nearby devices whose Bluetooth name contains "COM-DEX" and lets the user connect to one,
 * change the device's mode, open help, or start demo mode. onStart begins a scan cycle.
 * startScanningTimer starts an LE scan after 100 ms and then arms startUpdateIDexListTimer. That
 * timer stops the scan after 3 s, merges the scan hits with bonded classic-connected devices, and
 * posts add or disable messages to main-thread handlers. While mIsRunning is true it starts the
 * next round. Receivers registered in onResume and unregistered in onPause react to adapter power,
 * GATT and A2DP events. Each timer field is null when nothing is pending, so a second start
 * request is ignored.
 */
package com.dornevia.comdex.scanner;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.Vibrator;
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

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dornevia.comdex.BaseFragment;
import com.dornevia.comdex.ComDexApplication;
import com.dornevia.comdex.MainActivity;
import com.dornevia.comdex.NeedHelpConnectionDialogFragment;
import com.dornevia.comdex.NeedHelpDialogFragment;
import com.dornevia.comdex.R;
import com.dornevia.comdex.adapter.IDexDeviceAdapter;
import com.dornevia.comdex.bluetooth.BluetoothHelper;
import com.dornevia.comdex.bluetooth.BluetoothProfileHelper;
import com.dornevia.comdex.gatt.GattManagerCallbacks;
import com.dornevia.comdex.gatt.comdex.ComDexManager;
import com.dornevia.comdex.model.ActionBarStatus;
import com.dornevia.comdex.model.ApplicationState;
import com.dornevia.comdex.model.ComDexDevice;
import com.dornevia.comdex.model.ConnectionMode;
import com.dornevia.comdex.model.Constants;
import com.dornevia.comdex.model.DeviceConnectionModeHandler;
import com.dornevia.comdex.model.DeviceModeRequest;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SearchIDexInGreenModeFragment extends BaseFragment {

    private static final String TAG = "SearchGreenModeFragment";
    /**
     * Substring that isComdexDevice looks for in a device's advertised name, matched
     * case-sensitively.
     */
    private static final String COM_DEX = "COM-DEX";
    /**
     * Looked up with findFragmentByTag so that openNeedHelpDialog and cancelNeedHelpTimer can find
     * an already shown help dialog.
     */
    private static final String NEED_HELP_DIALOG_TAG = "NEED_HELP_DIALOG";
    private static final String NEED_HELP_CONNECTION_DIALOG_TAG = "NEED_HELP_CONNECTION_DIALOG_TAG";

    /**
     * Both are set in onCreateView. The scanner is set to null while Bluetooth is off, and
     * scanLeDevice does nothing while it is null.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScannerCompat mBluetoothLeScanner;
    /**
     * Holds the rows the list shows. It also holds a temporary list that the scan callback fills
     * from the scanner's thread, guarded by synchronizing on that list.
     */
    private IDexDeviceAdapter idexDeviceAdapter;
    private ListView idexListView;
    private TextView need_help_txt;
    private LinearLayout text_layout;
    private Activity mActivity;
    /**
     * Created with no Looper argument, so it posts to the thread that builds the fragment. The
     * touch listener and the need-help timer rely on it to get back onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each executor runs a single delayed task. Its field goes back to null when the task runs or
     * is cancelled, which lets the next start call create a fresh one.
     */
    private ScheduledThreadPoolExecutor needHelpTimer = null;
    private ScheduledThreadPoolExecutor scanningTimer = null;
    private ScheduledThreadPoolExecutor updateIDexListTimer = null;
    private ScheduledThreadPoolExecutor disconnectedTimer = null;
    /**
     * Keeps a second enable-Bluetooth request from being launched while one is open.
     * onActivityResult clears it.
     */
    private boolean isOpenBluetoothRequestDialog = false;
    /**
     * ACTION_DOWN sets this to true. The long-press runnable sets it to false, so the matching
     * ACTION_UP neither cancels anything nor opens help.
     */
    private boolean fireShortEvent = true;
    /**
     * False while the fragment is paused, or after a row was tapped while the connection was
     * closed. While false, scan rounds stop restarting, short presses and the need-help dialog are
     * ignored, and the scan callback stops the scan.
     */
    private boolean mIsRunning = true;

    /**
     * Posted 100 ms after a release that came before the 10 s hold ended. It logs a select-content
     * analytics event and shows the connection help dialog.
     */
    private Runnable mShortPressed = new Runnable() {
        public void run() {
            // Posted 100 ms ahead, so the fragment may have been detached by then.
            if (mActivity != null && isAdded()) {
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.NEED_HELP);
                params.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.NEED_HELP);
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_NEED_HELP);
                FirebaseAnalytics.getInstance(getContext()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                DialogFragment need_help_connection_dialog = new NeedHelpConnectionDialogFragment();
                need_help_connection_dialog.show(getHostFragmentManager(), NEED_HELP_CONNECTION_DIALOG_TAG);
            }
        }
    };

    /**
     * Posted 10 s after ACTION_DOWN and removed again by an earlier release or by onPause. It
     * flips the stored connection mode between BLUE and GREEN and swaps in the search fragment for
     * the new mode.
     */
    private Runnable mLongPressed = new Runnable() {
        public void run() {

            // Has to be set before the finger lifts, so that ACTION_UP takes neither the
            // short-press path nor removeCallbacks on a runnable that has already run.
            fireShortEvent = false;

            if (mActivity != null) {
                Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
                // A 100 ms vibration confirms that the hold was long enough.
                vibrator.vibrate(100);
            }

            SharedPreferences settings = ComDexApplication.getAppContext().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
            // Falls back to id 0 when no mode has been saved yet.
            int connection_mode_id = settings.getInt(Constants.CONNECTION_MODE_ID, 0);

            ConnectionMode connectionMode = ConnectionMode.getConnectionModeById(connection_mode_id);
            Fragment searchIDexFragment;
            FragmentTransaction transaction;

            if (ConnectionMode.BLUE == connectionMode){
                connectionMode = ConnectionMode.GREEN;
                need_help_txt.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.text_colors_need_help_green));

                transaction = ((FragmentActivity) mActivity).getSupportFragmentManager().beginTransaction();
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The API level picks which class to build. Below Lollipop the green-mode
                    // screen is this same class.
                    searchIDexFragment = new SearchIDexInGreenModeLollipopFragment1();
                }
                else{
                    searchIDexFragment = new SearchIDexInGreenModeFragment();
                }
                // The replace removes this fragment. Its onPause then stops scanning and
                // unregisters both receivers.
                transaction.replace(R.id.search_content_frame, searchIDexFragment);
                transaction.commit();

                FirebaseAnalytics.getInstance(getContext()).setUserProperty(Constants.CONNECTION_APP_MODE, Constants.GREEN_MODE);

            }else if(ConnectionMode.GREEN == connectionMode){
                connectionMode = ConnectionMode.BLUE;
                need_help_txt.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.text_colors_need_help_blue));

                transaction = ((FragmentActivity) mActivity).getSupportFragmentManager().beginTransaction();
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    searchIDexFragment = new SearchIDexInBlueModeLollipopFragment1();
                }
                else{
                    searchIDexFragment = new SearchIDexInBlueModeFragment();
                }
                transaction.replace(R.id.search_content_frame, searchIDexFragment);
                transaction.commit();

                FirebaseAnalytics.getInstance(getContext()).setUserProperty(Constants.CONNECTION_APP_MODE, Constants.BLUE_MODE);
            }

                // Runs after either branch. apply updates the in-memory preferences at once and
                // writes to disk in the background, so the next onCreateView reads the new mode.
                SharedPreferences.Editor edit = settings.edit();
                edit.putInt(Constants.CONNECTION_MODE_ID, connectionMode.getId());
                edit.apply();

        }
    };

    /**
     * Builds the action set that mDeviceConnectionStateReceiver tells apart: a GATT connect, an
     * application-state change, and an A2DP connection change.
     */
    private static IntentFilter makeDeviceConnectionStateFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ComDexManager.ACTION_GATT_CONNECT);
        intentFilter.addAction(ComDexManager.ACTION_APPLICATION_STATE_CHANGED);
        intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        return intentFilter;
    }

    /**
     * Adapter power changes only, handled by mBluetoothConnectionStateReceiver.
     */
    private static IntentFilter makeBluetoothConnectionStateFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    /**
     * Marks a listed device's row as disabled. updateIDexListTimer's background thread posts the
     * device here so the view is touched on the handler's thread.
     */
    private Handler mDisableDeviceHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            final ComDexDevice bluetoothComDexDevice = (ComDexDevice) message.obj;
            // The adapter position minus the first visible position gives the child index. For
            // example, adapter position 7 with position 5 at the top of the list is child 2.
            int position = idexDeviceAdapter.getPosition(bluetoothComDexDevice);
            // Children are the visible rows only. item_view is null when the row is not shown, and
            // then nothing is disabled.
            final View item_view = idexListView.getChildAt(position - idexListView.getFirstVisiblePosition());
            if (item_view != null) {
                item_view.setEnabled(false);
            }
        }

    };

    /**
     * Removes a device from the list on the handler's thread. The A2DP disconnect branch of the
     * receiver posts here.
     */
    private Handler mRemoveDeviceHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            final ComDexDevice bluetoothComDexDevice = (ComDexDevice) message.obj;
            idexDeviceAdapter.removeDevice(bluetoothComDexDevice);
        }

    };

    /**
     * Adds a device that is not yet listed and starts the 20 s need-help countdown. For a device
     * that is already listed, it re-enables the row and cancels the countdown, but only when that
     * row is currently on screen.
     */
    private Handler mAddDeviceHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            final ComDexDevice bluetoothComDexDevice = (ComDexDevice) message.obj;
            if (!idexDeviceAdapter.containsDevice(bluetoothComDexDevice)) {
                idexDeviceAdapter.addDevice(bluetoothComDexDevice);
                startNeedHelpTimer();
            } else {
                int position = idexDeviceAdapter.getPosition(bluetoothComDexDevice);
                final View item_view = idexListView.getChildAt(position - idexListView.getFirstVisiblePosition());
                if (item_view != null) {
                    item_view.setEnabled(true);
                    cancelNeedHelpTimer();
                }
            }
        }

    };

    private Handler mNeedHelpTimerHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            if (idexDeviceAdapter.getCount() == 0) {
                startNeedHelpTimer();
            }
        }

    };

    /**
     * Runs on the scanner's callback thread. It never touches views. It only collects COM-DEX
     * hits, and the update timer drains them each round.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Log.d(TAG, "onScanResult: --------------");
            if (mIsRunning) {
                final BluetoothDevice device = result.getDevice();
                Log.d(TAG, "onScanResult: " + device.getName());
                if (isComdexDevice(device)) {
                    List<ComDexDevice> temporaryDevices = idexDeviceAdapter.getTemporaryDevices();
                    ComDexDevice bluetoothComDexDevice = new ComDexDevice(device.getName(), device.getAddress());
                    // This lock is shared with updateIDexListTimer, which copies and clears the
                    // same list. Duplicates are skipped through ComDexDevice equality.
                    synchronized (temporaryDevices) {
                        if (!temporaryDevices.contains(bluetoothComDexDevice)) {
                            temporaryDevices.add(bluetoothComDexDevice);
                        }
                    }
                }
            } else {
                // Once mIsRunning is false, the next result stops the scan from inside the
                // callback, even if no timer is left to stop it.
                if (mBluetoothLeScanner != null) {
                    Log.d(TAG, "STOP SCANNING");
                    mBluetoothLeScanner.stopScan(mScanCallback);
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Log.d(TAG, "onBatchScanResults: " + results.size() + " results");
        }

        // A failure is only logged. The update timer was already armed by startScanningTimer, so
        // the round still ends and another scan is tried while running.
        @Override
        public void onScanFailed(int errorCode) {
            Log.w(TAG, "LE Scan Failed: " + errorCode);
        }
    };

    /**
     * Registered on the application context in onResume and unregistered in onPause. A
     * context-registered receiver runs on the main thread, so the handlers it posts to run after
     * it returns.
     */
    private final BroadcastReceiver mDeviceConnectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (ComDexManager.ACTION_GATT_CONNECT.equals(action)) {
                // A GATT connect means the mode change or connection went through. The 10 s
                // fallback timer is dropped and the scan cycle stops.
                cancelDisconnectedTimer();
                scanLeDevice(false);
            } else if (ComDexManager.ACTION_APPLICATION_STATE_CHANGED.equals(action)) {
                // The state comes from broadcasts sent by sendAppStatusBroadcast, from the
                // disconnected timer, or from the manager. States other than the three below, such
                // as START_DEMO, are ignored here.
                ApplicationState applicationState = intent.getParcelableExtra(GattManagerCallbacks.EXTRA_APPLICATION_STATE);
                switch (applicationState) {
                    case CONNECTION_CLOSED:
                        Log.i(TAG, "DEVICE:CONNECTION_CLOSED");
                        // As in onResume, so the scan cycle runs on and Need Help answers again.
                        mIsRunning = true;
                        scanLeDevice(true);
                        break;
                    case START_CONNECTING:
                        Log.i(TAG, "DEVICE:START_CONNECTING");
                        ComDexDevice connectedComDexDevice = ComDexManager.getConnectedComDexDevice();
                        ApplicationState managerState = ComDexManager.getApplicationState();
                        // Stops scanning only when the manager still reports CONNECTION_CLOSED and
                        // the adapter is on. The help countdown is cancelled only when the manager
                        // already has a device.
                        if (managerState == ApplicationState.CONNECTION_CLOSED && mBluetoothAdapter.isEnabled()) {
                            scanLeDevice(false);
                        }
                        if (connectedComDexDevice != null) {
                            cancelNeedHelpTimer();
                        }
                        break;
                    case REEDY_TO_USE:
                        Log.i(TAG, "DEVICE:REEDY_TO_USE");
                        connectedComDexDevice = ComDexManager.getConnectedComDexDevice();
                        if (connectedComDexDevice != null) {
                            cancelNeedHelpTimer();
                        }
                        break;
                }
            } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // A missing state extra gives -1, which matches neither case, so the broadcast is
                // ignored.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothProfile.STATE_DISCONNECTED:
                        Log.i(TAG, "HEADSET PROFILE:STATE DISCONNECTING");
                        // Any exception while reading the device, such as a missing extra, clears
                        // the whole list instead of removing one row.
                        try {
                            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            String name = device.getName();
                            String address = device.getAddress();
                            if (isComdexDevice(device)) {
                                ComDexDevice bluetoothComDexDevice = new ComDexDevice(name, address);
                                mRemoveDeviceHandler.sendMessage(Message.obtain(null, 0, bluetoothComDexDevice));
                            }
                        } catch (Exception e) {
                            Log.i(TAG, "Device information are not acceptable");
                            idexDeviceAdapter.clear();
                        }
                        break;
                    case BluetoothProfile.STATE_CONNECTED:
                        Log.i(TAG, "HEADSET PROFILE:STATE CONNECTED");
                        // Only COM-DEX devices are passed on. The add handler then lists a new
                        // device or re-enables its row.
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        Log.d(TAG, device.getName() + "--" + device.getAddress() + "--" + device.getType() + "--" + device.getBondState());
                        if (isComdexDevice(device)) {
                            final ComDexDevice bluetoothComDexDevice = new ComDexDevice(device.getName(), device.getAddress());
                            mAddDeviceHandler.sendMessage(Message.obtain(null, 0, bluetoothComDexDevice));
                        }
                        break;
                }
            }
        }
    };

    private final BroadcastReceiver mBluetoothConnectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.i(TAG, "BLUETOOTH:STATE OFF");
                        // Has to run while mBluetoothLeScanner is still set, because scanLeDevice
                        // returns at once when the scanner is null. Only after this is the scanner
                        // dropped, the list emptied and the user asked to turn Bluetooth on.
                        scanLeDevice(false);
                        mBluetoothLeScanner = null;
                        idexDeviceAdapter.clear();
                        openBluetoothRequestDialog();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.i(TAG, "BLUETOOTH:STATE ON");
                        // A new scanner is fetched after the adapter comes back. Scanning resumes
                        // only when no connection is open.
                        mBluetoothLeScanner = BluetoothLeScannerCompat.getScanner();
                        ApplicationState applicationState = ComDexManager.getApplicationState();
                        if (applicationState == ApplicationState.CONNECTION_CLOSED && mBluetoothAdapter.isEnabled()) {
                            scanLeDevice(true);
                        }
                        break;
                }
            }
        }
    };

    /**
     * Shows at most one help dialog: nothing happens if a fragment with the tag exists or the
     * screen is not running. The argument tells the dialog whether to offer a mode change, and the
     * need-help timer passes true.
     */
    private void openNeedHelpDialog(boolean unableConnection) {

        Fragment needHelpDialog = getHostFragmentManager().findFragmentByTag(NEED_HELP_DIALOG_TAG);

        if (needHelpDialog == null && mIsRunning) {
            DialogFragment dialog = new NeedHelpDialogFragment();

            Bundle args = new Bundle();
            args.putBoolean(Constants.EXTRA_CHANGE_MODE, unableConnection);
            dialog.setArguments(args);

            dialog.show(getHostFragmentManager(), NEED_HELP_DIALOG_TAG);
        }
    }

    public FragmentManager getHostFragmentManager() {
        // Fall back to the activity's fragment manager when none is attached
        FragmentManager fm = getFragmentManager();
        // getFragmentManager can be null while the fragment is not attached. Callers such as
        // cancelNeedHelpTimer must still handle a null result.
        if (fm == null && mActivity != null && isAdded()) {
            fm = ((AppCompatActivity) mActivity).getSupportFragmentManager();
        }
        return fm;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Everything Bluetooth-related is set up here, before onStart, which reads
        // mBluetoothAdapter right away.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mBluetoothLeScanner = BluetoothLeScannerCompat.getScanner();

        View rootView = inflater.inflate(R.layout.search_idex_layout, container, false);
        idexListView = (ListView) rootView.findViewById(R.id.idex_list);

        // The custom action bar view belongs to the activity. Its title is blanked and its wave
        // and status area is shown for this screen.
        View v = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();
        TextView title_txt = ((TextView) v.findViewById(R.id.title));
        title_txt.setText(R.string.empty);
        RelativeLayout wave_and_statusinfo_layout = ((RelativeLayout) v.findViewById(R.id.wave_and_statusinfo_layout));
        wave_and_statusinfo_layout.setVisibility(View.VISIBLE);

        need_help_txt = (TextView) rootView.findViewById(R.id.need_help_txt);

        // The underline replaces the other paint flags of the help text.
        need_help_txt.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        SharedPreferences settings = ComDexApplication.getAppContext().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        int connection_mode_id = settings.getInt(Constants.CONNECTION_MODE_ID, 0);

        ConnectionMode connectionMode = ConnectionMode.getConnectionModeById(connection_mode_id);

        if (ConnectionMode.BLUE == connectionMode) {
            need_help_txt.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.text_colors_need_help_blue));
        } else if (ConnectionMode.GREEN == connectionMode) {
            need_help_txt.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.text_colors_need_help_green));
        }

        // setTextSize takes scaled pixels, giving 30 sp on older releases and 20 sp from Lollipop
        // on.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            need_help_txt.setTextSize(30);
        } else {
            need_help_txt.setTextSize(20);
        }

        text_layout = (LinearLayout) rootView.findViewById(R.id.text_layout);
        // Returns true for every event so the layout keeps getting the ACTION_UP that follows
        // ACTION_DOWN. Only those two actions are acted on.
        text_layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        // Touching the help area stops the pending help countdown and dismisses
                        // its dialog if it is open.
                        cancelNeedHelpTimer();

                        need_help_txt.setSelected(true);
                        fireShortEvent = true;

                        // Holding for 10000 ms, or 10 s, fires the mode switch.
                        handler.postDelayed(mLongPressed, 10000);
                        break;

                    case MotionEvent.ACTION_UP:

                        need_help_txt.setSelected(false);

                        // A release before the hold completes cancels the mode switch, and opens
                        // help instead while running.
                        if(fireShortEvent) {
                            // The 100 ms delay lets the selected state clear before the dialog
                            // opens.
                            handler.removeCallbacks(mLongPressed);
                            if(mIsRunning) {
                                handler.postDelayed(mShortPressed, 100);
                            }
                        }
                        break;
                }
                return true;
            }
        });


        idexDeviceAdapter = new IDexDeviceAdapter(getActivity());
        idexListView.setAdapter(idexDeviceAdapter);
        // Tapping a row stops the scan cycle first. The connection is attempted only when the
        // manager reports CONNECTION_CLOSED.
        idexListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                scanLeDevice(false);

                final ComDexDevice selectedDevice = (ComDexDevice) parent.getItemAtPosition(position);

                ApplicationState applicationState = ComDexManager.getApplicationState();
                if (ApplicationState.CONNECTION_CLOSED == applicationState) {

                    // Keeps the scan cycle from restarting and keeps help from popping up while
                    // the connection attempt runs.
                    mIsRunning = false;

                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && DeviceConnectionModeHandler.isGreenMode()) {
                        // A disabled row is one the update timer did not find among the remaining
                        // classic-connected devices. Such a device is asked to change its mode
                        // instead of being connected, and the progress dialog stays up until a
                        // GATT connect or the 10 s timer.
                        if (!view.isEnabled()) {
                            ((MainActivity) getActivity()).getProgressDialog().show();
                            startDisconnectedTimer();
                            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(selectedDevice.getAddress());
                            DeviceConnectionModeHandler.changeDeviceMode(ComDexApplication.getAppContext(), device, DeviceModeRequest.BR_EDR_Reb);
                        } else {
                            // An enabled row, or any row in blue mode or below Lollipop, goes
                            // straight to a connection through the helper.
                            BluetoothHelper.getInstance().connectMultipleTimes(selectedDevice);
                        }
                    } else {
                        BluetoothHelper.getInstance().connectMultipleTimes(selectedDevice);
                    }
                }
            }
        });

        LinearLayout bluetooth_disabled_layout = (LinearLayout) rootView.findViewById(R.id.bluetooth_disabled_layout);
        LinearLayout need_help_layout = (LinearLayout) rootView.findViewById(R.id.need_help_layout);
        // Is Bluetooth LE supported on this hardware platform
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Without LE hardware, the disabled notice replaces the help area.
            bluetooth_disabled_layout.setVisibility(View.VISIBLE);
            need_help_layout.setVisibility(View.GONE);
        } else {
            bluetooth_disabled_layout.setVisibility(View.GONE);
            need_help_layout.setVisibility(View.VISIBLE);
        }

        LinearLayout demo_mode_layout = (LinearLayout) rootView.findViewById(R.id.demo_mode_layout);
        demo_mode_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Demo mode stops scanning, stores START_DEMO in the manager and broadcasts it.
                // This fragment's own receiver ignores that state.
                scanLeDevice(false);
                ComDexManager.setApplicationState(ApplicationState.START_DEMO);
                sendAppStatusBroadcast(ApplicationState.START_DEMO);
            }
        });

        // Asks the activity side to widen the action bar to full width.
        Intent intent = new Intent(ActionBarStatus.ACTION_BAR_WIDTH_CHANGE);
        intent.putExtra(ActionBarStatus.ACTION_BAR_WIDTH_EXTRA, (Parcelable) ActionBarStatus.WIDTH_FULL);
        getActivity().sendBroadcast(intent);

        return rootView;

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // Kept so that runnables and timer tasks can reach the activity. It is only set when
            // the context is an Activity.
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A pending long press is dropped so that a mode switch cannot replace fragments after the
        // pause.
        handler.removeCallbacks(mLongPressed);
        // Cleared before the scan stops, so a timer task that is already running does not schedule
        // the next round.
        mIsRunning = false;
        scanLeDevice(false);
        // Balances the two registrations made in onResume.
        ComDexApplication.getAppContext().unregisterReceiver(mDeviceConnectionStateReceiver);
        ComDexApplication.getAppContext().unregisterReceiver(mBluetoothConnectionStateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onStart runs before this and may already have scheduled a scan 100 ms out. Setting the
        // flag here lets that round chain into the update timer.
        mIsRunning = true;
        // Each resume starts from an empty list. checkPairedDevices then posts back the bonded
        // COM-DEX devices that the profile helper reports as classic-connected.
        idexDeviceAdapter.clear();
        ComDexApplication.getAppContext().registerReceiver(mBluetoothConnectionStateReceiver, makeBluetoothConnectionStateFilter());
        ComDexApplication.getAppContext().registerReceiver(mDeviceConnectionStateReceiver, makeDeviceConnectionStateFilter());
        checkPairedDevices();

    }

    @Override
    public void onStart() {
        super.onStart();
        // With Bluetooth off, only the enable request is made. The scan starts later from
        // onActivityResult or from the STATE_ON broadcast.
        if (!mBluetoothAdapter.isEnabled()) {
            openBluetoothRequestDialog();
        } else {
            final ApplicationState applicationState = ComDexManager.getApplicationState();
            mBluetoothLeScanner = BluetoothLeScannerCompat.getScanner();
            if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                if (applicationState == ApplicationState.CONNECTION_CLOSED) {
                    if (mBluetoothAdapter.isEnabled()) {
                        scanLeDevice(true);
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case Constants.REQUEST_ENABLE_BT:
                // Clearing the flag lets the next STATE_OFF ask again. Both branches start
                // scanning if the adapter is on by now, whatever the user answered.
                isOpenBluetoothRequestDialog = false;
                final ApplicationState applicationState = ComDexManager.getApplicationState();
                if (resultCode == Activity.RESULT_OK) {
                    mBluetoothLeScanner = BluetoothLeScannerCompat.getScanner();
                    if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                        if (applicationState == ApplicationState.CONNECTION_CLOSED) {
                            if (mBluetoothAdapter.isEnabled()) {
                                scanLeDevice(true);
                            }
                        }
                    }
                } else {
                    if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                        if (applicationState == ApplicationState.CONNECTION_CLOSED) {
                            if (mBluetoothAdapter.isEnabled()) {
                                mBluetoothLeScanner = BluetoothLeScannerCompat.getScanner();
                                scanLeDevice(true);
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // super is not called here
        setTargetFragment(null, -1);
    }

    private void scanLeDevice(final boolean enable) {
        if (mBluetoothLeScanner != null) {
            // On Android M and later, scanning needs coarse location. Without that grant, this
            // method does nothing, for either start or stop.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                // Starting only schedules the first round. Stopping cancels all three cycle timers
                // before stopping the scan itself.
                if (enable) {
                    Log.d(TAG, "SCAN ENABLE");
                    startScanningTimer();
                } else {
                    Log.d(TAG, "SCAN DISABLE");
                    cancelUpdateIDexListTimer();
                    cancelScanningTimer();
                    cancelNeedHelpTimer();
                    if (mBluetoothAdapter != null) {
                        if (mBluetoothAdapter.isEnabled()) {
                            if (mBluetoothLeScanner != null) {
                                if (mBluetoothAdapter.isEnabled()) {
                                    Log.d(TAG, "STOP SCANNING");
                                    mBluetoothLeScanner.stopScan(mScanCallback);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean isComdexDevice(BluetoothDevice device) {
        String name = device.getName();
        // A device with no known name yields null and is never treated as a match. "COM-DEX 12"
        // matches, but "com-dex 12" does not.
        if ((name != null) && (name.contains(COM_DEX))) {
            return true;
        }
        return false;
    }

    private void openBluetoothRequestDialog() {
        // The result comes back through onActivityResult with REQUEST_ENABLE_BT.
        if (isOpenBluetoothRequestDialog == false) {
            Intent bluetoothEnable = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(bluetoothEnable, Constants.REQUEST_ENABLE_BT);
            isOpenBluetoothRequestDialog = true;
        }
    }

    private void sendAppStatusBroadcast(ApplicationState applicationState) {
        Intent intent = new Intent(ComDexManager.ACTION_APPLICATION_STATE_CHANGED);
        intent.putExtra(GattManagerCallbacks.EXTRA_APPLICATION_STATE, (Parcelable) applicationState);
        // A global broadcast, which this fragment's own device receiver also gets while it is
        // registered.
        getActivity().sendBroadcast(intent);
    }

    private boolean isLatestSavedDevice(ComDexDevice eDevice) {
        SharedPreferences settings = ComDexApplication.getAppContext().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        String address = null;
        if (settings.contains(Constants.DEVICE_ADDRESS)) {
            address = settings.getString(Constants.DEVICE_ADDRESS, new String());
            if ((address != null) && (address.equals(eDevice.getAddress()))) {
                return true;
            }
        }
        return false;
    }

    private void checkPairedDevices() {
        // Each match is posted to the add handler, which also starts the need-help countdown for
        // each new row.
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                if (isComdexDevice(device)) {
                    if (BluetoothProfileHelper.getInstance().isDeviceClassicConnected(device.getAddress())) {
                        final ComDexDevice bluetoothComDexDevice = new ComDexDevice(device.getName(), device.getAddress());
                        mAddDeviceHandler.sendMessage(Message.obtain(null, 0, bluetoothComDexDevice));
                    }
                }
            }
        }
    }


    private void startNeedHelpTimer() {
        if (needHelpTimer == null) {
            Log.d(TAG, "START NEED HELP TIMER");
            needHelpTimer = new ScheduledThreadPoolExecutor(1);
            // After 20 s, the task looks at every bonded device, of any name. If the profile
            // helper reports any one of them as classic-connected, the help dialog is opened with
            // the change-mode flag set.
            needHelpTimer.schedule(new Runnable() {
                @Override
                public void run() {
                    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                    boolean shouldOpenNeedHelpDialog = false;
                    if (pairedDevices.size() > 0) {
                        for (BluetoothDevice device : pairedDevices) {
                            if (BluetoothProfileHelper.getInstance().isDeviceClassicConnected(device.getAddress())) {
                                shouldOpenNeedHelpDialog = true;
                            }
                        }
                    }
                    if (shouldOpenNeedHelpDialog) {
                        // Fragment transactions belong on the main thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The fragment may have been removed during the 20 s wait.
                                if (isAdded()) {
                                    openNeedHelpDialog(true);
                                }
                            }
                        });
                    }
                    // Cleared on the timer's own thread so that a later startNeedHelpTimer can arm
                    // a new countdown.
                    needHelpTimer = null;
                }
            }, 20, TimeUnit.SECONDS);
            // The executor's thread ends once the one task has run or been cancelled.
            needHelpTimer.shutdown();
        }
    }


    private void cancelNeedHelpTimer() {
        if (needHelpTimer != null) {
            Log.d(TAG, "CANCEL NEED HELP TIMER");
            // shutdownNow drops the countdown if it has not run yet.
            needHelpTimer.shutdownNow();
            needHelpTimer = null;

        }

        // Also closes a help dialog that is already shown, so any call that cancels the countdown
        // hides the dialog too.
        if (getHostFragmentManager() != null) {
            Fragment needHelpDialog = getHostFragmentManager().findFragmentByTag(NEED_HELP_DIALOG_TAG);
            if (needHelpDialog != null) {
                DialogFragment df = (DialogFragment) needHelpDialog;
                df.dismiss();
            }
        }
    }

    private void startUpdateIDexListTimer() {
        if (updateIDexListTimer == null) {
            Log.d(TAG, "START Update IDex List TIMER");
            // Fires 3 s after the scan started and ends that scan round. The LE hits and the
            // classic connections are then reconciled into the list.
            updateIDexListTimer = new ScheduledThreadPoolExecutor(1);
            updateIDexListTimer.schedule(new Runnable() {
                @Override
                public void run() {
                    if (mBluetoothLeScanner != null) {
                        Log.d(TAG, "STOP SCANNING");
                        mBluetoothLeScanner.stopScan(mScanCallback);
                    }
                    // Cleared early, so the startScanningTimer call at the end can lead to a new
                    // update round.
                    updateIDexListTimer = null;
                    Log.d(TAG, "Update IDex List");
                    // Every bonded COM-DEX device the profile helper reports as classic-connected
                    // is collected here, as in checkPairedDevices.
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
                    // Copies and clears under the lock the scan callback uses, so each hit is
                    // counted in one round only.
                    synchronized (idexDeviceAdapter.getTemporaryDevices()) {
                        availableComdexBLEDevices.addAll(idexDeviceAdapter.getTemporaryDevices());
                        idexDeviceAdapter.getTemporaryDevices().clear();
                    }
                    // Classic devices that were also seen by the LE scan are removed. For example,
                    // classic {A, B} and LE hits {B, C} leave {A}. Listed rows for B or C are then
                    // disabled, and A is added or re-enabled.
                    Iterator<ComDexDevice> iter = availableComdexBClassicDevices.iterator();
                    while (iter.hasNext()) {
                        ComDexDevice comDexDevice = iter.next();
                        if (availableComdexBLEDevices.contains(comDexDevice)) {
                            iter.remove();
                        }
                    }
                    // A listed device that is not in the remaining classic set gets its row
                    // disabled and starts the need-help countdown. On Lollipop and later in green
                    // mode, tapping a disabled row takes the mode-change path.
                    // A copy, because the handlers change the adapter's list on the main thread.
                    List<ComDexDevice> availableComdexDevices = new ArrayList<>(idexDeviceAdapter.getLeDevices());
                    iter = availableComdexDevices.iterator();
                    while (iter.hasNext()) {
                        ComDexDevice comDexDevice = iter.next();
                        if (!availableComdexBClassicDevices.contains(comDexDevice)) {
                            // Every row disabled this way restarts the need-help countdown if none
                            // is pending.
                            mDisableDeviceHandler.sendMessage(Message.obtain(null, 0, comDexDevice));
                            startNeedHelpTimer();
                        }
                    }
                    iter = availableComdexBClassicDevices.iterator();
                    while (iter.hasNext()) {
                        ComDexDevice comDexDevice = iter.next();
                        // The add handler lists these devices or re-enables their rows. Enabling a
                        // visible row cancels the countdown that was just started.
                        mAddDeviceHandler.sendMessage(Message.obtain(null, 0, comDexDevice));
                    }
                    // A new round begins only while the screen is running and no row has been
                    // tapped.
                    if (mIsRunning) {
                        startScanningTimer();
                    }
                }
            }, 3, TimeUnit.SECONDS);
            // Each round has its own executor: its thread ends once the one task has run.
            updateIDexListTimer.shutdown();
        }
    }

    private void startScanningTimer() {
        if (scanningTimer == null) {
            Log.d(TAG, "START SCANNING TIMER");
            scanningTimer = new ScheduledThreadPoolExecutor(1);
            scanningTimer.schedule(new Runnable() {
                @Override
                public void run() {
                    // If the scanner is null when the task fires, no scan is started and no update
                    // round follows.
                    if (mBluetoothLeScanner != null) {
                        Log.d(TAG, "START SCANNING");
                        // No filters are given, so every advertiser is reported. Low-latency mode
                        // favors quick results over battery during each 3 s round.
                        mBluetoothLeScanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), mScanCallback);
                        // Cleared before the update timer is armed. That timer's task later calls
                        // startScanningTimer and needs this field to be null again.
                        scanningTimer = null;
                        if (mIsRunning) {
                            startUpdateIDexListTimer();
                        }
                    }
                }
            }, 100, TimeUnit.MILLISECONDS);
            // Each round has its own executor: its thread ends once the one task has run.
            scanningTimer.shutdown();
        }
    }


    private void cancelScanningTimer() {
        if (scanningTimer != null) {
            Log.d(TAG, "CANCEL SCANNING TIMER");
            // Drops a start that has not fired yet. A scan that is already running is stopped
            // separately in scanLeDevice.
            scanningTimer.shutdownNow();
            scanningTimer = null;
        }
    }


    private void cancelUpdateIDexListTimer() {
        if (updateIDexListTimer != null) {
            Log.d(TAG, "CANCEL Update IDex List TIMER");
            // Drops the pending end-of-round task, so no messages reach the handlers and no new
            // round is started.
            updateIDexListTimer.shutdownNow();
            updateIDexListTimer = null;
        }
    }

    /**
     * If no GATT connect arrives within 10 s of a mode change, it clears itself, so a later mode
     * change starts a new one, and broadcasts CONNECTION_CLOSED. This fragment's own receiver
     * reacts to that by scanning again.
     */
    private void startDisconnectedTimer() {
        if (disconnectedTimer == null) {
            // Armed when a disabled row is tapped. If nothing connects in time, the broadcast it
            // sends resets the screen through the CONNECTION_CLOSED case of the receiver.
            disconnectedTimer = new ScheduledThreadPoolExecutor(1);
            disconnectedTimer.schedule(new Runnable() {
                @Override
                public void run() {
                    disconnectedTimer = null;
                    sendAppStatusBroadcast(ApplicationState.CONNECTION_CLOSED);
                }
            }, 10, TimeUnit.SECONDS);
            // The executor's thread ends once the one task has run or been cancelled.
            disconnectedTimer.shutdown();
        }
    }

    private void cancelDisconnectedTimer() {
        if (disconnectedTimer != null) {
            // Called on GATT connect, so the fallback CONNECTION_CLOSED broadcast is not sent.
            disconnectedTimer.shutdownNow();
            disconnectedTimer = null;
        }
    }
}
