/*
 * Keeps the microphone screen in step with the connected ComDex device and its CDRM companion: a
 * room toggle, a streaming play/pause toggle, three microphone-gain buttons and a low-battery
 * indicator. Device-to-screen updates arrive through mGattCdrmReceiver, which is registered in
 * onResume and unregistered in onPause, and lead to checkAppState, checkRoomStatus,
 * updateBatteryInfoStatus or updateMicrophoneGainLayout. Screen-to-device updates go through the
 * three inner listeners, which write the new status onto the device model, send it through
 * BluetoothHelper as a characteristic value and log a Firebase event. Before the code sets a
 * button's checked state itself, it detaches that button's listener and then attaches a new one,
 * so a refresh from device state is not sent back to the device. The view fields are assigned in
 * onCreateView and the other methods use them as already set.
 */
package com.dornevia.comdex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dornevia.comdex.bluetooth.BluetoothHelper;
import com.dornevia.comdex.gatt.GattManagerCallbacks;
import com.dornevia.comdex.gatt.cdrm.CDRMCharacteristicAttributes;
import com.dornevia.comdex.gatt.cdrm.CDRMManager;
import com.dornevia.comdex.gatt.cdrm.CDRMServiceAttributes;
import com.dornevia.comdex.gatt.comdex.ComDexCharacteristicAttributes;
import com.dornevia.comdex.gatt.comdex.ComDexManager;
import com.dornevia.comdex.gatt.comdex.ComDexServiceAttributes;
import com.dornevia.comdex.model.ActionBarStatus;
import com.dornevia.comdex.model.ApplicationState;
import com.dornevia.comdex.model.CDRMDevice;
import com.dornevia.comdex.model.ComDexDevice;
import com.dornevia.comdex.model.Constants;
import com.dornevia.comdex.model.MicrophoneGain;
import com.dornevia.comdex.model.MicrophoneStatus;
import com.dornevia.comdex.model.ProfileStatus;
import com.dornevia.comdex.model.StreamingStatus;
import com.dornevia.comdex.ui.custom.ComDexButtonView;
import com.dornevia.comdex.ui.custom.FloatingActionButton;

public class MicrophoneFragment extends BaseFragment {

    /**
     * Help labels (high, medium, low, surroundings, play_pause) are shown or hidden by the
     * KEEP_HELP_TEXT preference and are enabled and disabled together with the controls they
     * describe.
     */
    private TextView high;
    private TextView medium;
    private ComDexButtonView microphone_high;
    private ComDexButtonView microphone_medium;
    private ComDexButtonView microphone_low;
    private TextView low;
    /**
     * Checkable buttons: room checked means the ComDex microphone is disabled, and streaming
     * checked means the CDRM is streaming.
     */
    private FloatingActionButton room;
    private FloatingActionButton streaming;
    private TextView surroundings;
    /**
     * Its image level 0, 1 or 2 is chosen by updateBatteryInfoStatus from the lower of the two
     * device battery levels.
     */
    private ImageView battery_info_img;
    private LinearLayout battery_layout;
    private TextView play_pause;
    private static final String TAG = "MicrophoneFragment";
    /**
     * Created in onCreate, before any listener can fire, and used by every analytics event the
     * listeners log.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Sends each GATT broadcast to the narrowest refresh that covers it: a profile change redraws
     * everything, and the other actions update one group of views.
     */
    private final BroadcastReceiver mGattCdrmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ComDexManager.ACTION_GATT_CURRENT_PROFILE.equals(action)) {
                checkAppState();
            } else if (ComDexManager.ACTION_GATT_BATTERY_LEVEL.equals(action)) {
                // The ComDex level comes from the intent and defaults to 0 when the extra is
                // absent. The CDRM level is read from its device model, so the indicator reflects
                // whichever of the two is lower.
                int battery_level = intent.getIntExtra(GattManagerCallbacks.EXTRA_DATA, 0);
                CDRMDevice cdrmDevice = CDRMManager.getConnectedCdrmDevice();
                updateBatteryInfoStatus(battery_level, cdrmDevice != null ? cdrmDevice.getBatteryLevel() : null);
            } else if (CDRMManager.ACTION_GATT_BATTERY_LEVEL.equals(action)) {
                // The same pairing in reverse: the CDRM level comes from the intent and the ComDex
                // level comes from its model; either side is null when that device is not
                // connected.
                int battery_level = intent.getIntExtra(GattManagerCallbacks.EXTRA_DATA, 0);
                ComDexDevice comDexDevice = ComDexManager.getConnectedComDexDevice();
                updateBatteryInfoStatus(comDexDevice != null ? comDexDevice.getBatteryLevel() : null, battery_level);
            } else if (ComDexManager.ACTION_GATT_MICROPHONE_STATUS.equals(action)) {
                // Only the room toggle depends on microphone status, so only that button is
                // refreshed.
                checkRoomStatus();
            } else if (CDRMManager.ACTION_GATT_MICROPHONE_GAIN.equals(action)) {
                // The gain is read from the CDRM model rather than from the intent. With no CDRM
                // device it is null, and updateMicrophoneGainLayout then unchecks all three
                // buttons.
                CDRMDevice cdrmDevice = CDRMManager.getConnectedCdrmDevice();
                MicrophoneGain microphoneGain = cdrmDevice != null ? cdrmDevice.getMicrophoneGain() : null;
                updateMicrophoneGainLayout(microphoneGain);
            }
        }
    };

    /**
     * Lists the same five actions that onReceive handles; a new action has to be added both here
     * and there to take effect.
     */
    private static IntentFilter makeGattFilter() {

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ComDexManager.ACTION_GATT_CURRENT_PROFILE);
        intentFilter.addAction(ComDexManager.ACTION_GATT_MICROPHONE_STATUS);
        intentFilter.addAction(ComDexManager.ACTION_GATT_BATTERY_LEVEL);
        intentFilter.addAction(CDRMManager.ACTION_GATT_BATTERY_LEVEL);
        intentFilter.addAction(CDRMManager.ACTION_GATT_MICROPHONE_GAIN);
        return intentFilter;
    }

    /**
     * Runs when the fragment becomes the visible page. getView() is null before onCreateView, and
     * so are the view fields, so the refresh is skipped then and onCreateView does the same work
     * itself.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && getView() != null) {
            clearBackStack();
            // The preference defaults to true, so the help labels stay visible until the user
            // turns them off.
            SharedPreferences prefs = getActivity().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
            boolean isHelpTextDisplay = prefs.getBoolean(Constants.KEEP_HELP_TEXT, true);
            if (!isHelpTextDisplay) {
                high.setVisibility(View.GONE);
                medium.setVisibility(View.GONE);
                low.setVisibility(View.GONE);
                surroundings.setVisibility(View.GONE);
                play_pause.setVisibility(View.GONE);
            }
            else {
                high.setVisibility(View.VISIBLE);
                medium.setVisibility(View.VISIBLE);
                low.setVisibility(View.VISIBLE);
                surroundings.setVisibility(View.VISIBLE);
                play_pause.setVisibility(View.VISIBLE);
            }

            // Sets up the shared action bar for this screen: an empty title, the wave/status
            // layout shown, and a broadcast asking for full width. The activity must be an
            // AppCompatActivity with a custom action bar view that contains these ids.
            View v = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();
            TextView titleTextView = (TextView) v.findViewById(R.id.title);
            titleTextView.setText(R.string.empty);
            RelativeLayout waveAndStatusInfoLayout = (RelativeLayout) v.findViewById(R.id.wave_and_statusinfo_layout);
            waveAndStatusInfoLayout.setVisibility(View.VISIBLE);
            Intent actionBarModeIntent = new Intent(ActionBarStatus.ACTION_BAR_WIDTH_CHANGE);
            // The cast selects the putExtra(String, Parcelable) overload, so WIDTH_FULL must be
            // Parcelable at run time or a ClassCastException is thrown.
            actionBarModeIntent.putExtra(ActionBarStatus.ACTION_BAR_WIDTH_EXTRA, (Parcelable) ActionBarStatus.WIDTH_FULL);
            getActivity().sendBroadcast(actionBarModeIntent);

        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.microphone, container, false);
        ApplicationState applicationState = ComDexManager.getApplicationState();
        battery_info_img = (ImageView) rootView.findViewById(R.id.battery_info_img);
        battery_layout = (LinearLayout) rootView.findViewById(R.id.comdex_battery_layout);
        room = (FloatingActionButton) rootView.findViewById(R.id.room);
        streaming = (FloatingActionButton) rootView.findViewById(R.id.streaming);
        microphone_low = (ComDexButtonView) rootView.findViewById(R.id.btn_low);
        // Each gain button gets its drawable for the checked state and its drawable for the
        // unchecked state.
        microphone_low.setResources(R.drawable.mic_gain_low_active, R.drawable.mic_gain_low);
        // These first listeners are replaced by new ones on every call to
        // updateMicrophoneGainLayout, including the one that checkAppState makes just below.
        microphone_low.setOnCheckedChangeListener(new MicrophoneGainActionHandler());
        microphone_medium = (ComDexButtonView) rootView.findViewById(R.id.btn_medium);
        microphone_medium.setResources(R.drawable.mic_gain_medium_active, R.drawable.mic_gain_medium);
        microphone_medium.setOnCheckedChangeListener(new MicrophoneGainActionHandler());
        microphone_high = (ComDexButtonView) rootView.findViewById(R.id.btn_high);
        microphone_high.setResources(R.drawable.mic_gain_high_active, R.drawable.mic_gain_high);
        microphone_high.setOnCheckedChangeListener(new MicrophoneGainActionHandler());
        high = (TextView) rootView.findViewById(R.id.high);
        medium = (TextView) rootView.findViewById(R.id.medium);
        low = (TextView) rootView.findViewById(R.id.low);
        room.setOnCheckedChangeListener(new RoomCheckedChangeListener());
        streaming.setOnCheckedChangeListener(new StreamingCheckedChangeListener());
        surroundings = (TextView) rootView.findViewById(R.id.surroundings);
        play_pause = (TextView) rootView.findViewById(R.id.play_pause);
        // Same preference and default as in setUserVisibleHint; both places are needed because
        // either one can be the first to run with a live view.
        SharedPreferences prefs = getActivity().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        boolean isHelpTextDisplay = prefs.getBoolean(Constants.KEEP_HELP_TEXT,true);
        if(!isHelpTextDisplay) {
            high.setVisibility(View.GONE);
            medium.setVisibility(View.GONE);
            low.setVisibility(View.GONE);
            surroundings.setVisibility(View.GONE);
            play_pause.setVisibility(View.GONE);
        }
        else {
            high.setVisibility(View.VISIBLE);
            medium.setVisibility(View.VISIBLE);
            low.setVisibility(View.VISIBLE);
            surroundings.setVisibility(View.VISIBLE);
            play_pause.setVisibility(View.VISIBLE);
        }
        ComDexDevice comDexDevice = ComDexManager.getConnectedComDexDevice();
        // The battery display is set only when the application state is REEDY_TO_USE and a ComDex
        // device is connected. Otherwise the indicator shows level 0 and is not clickable, the
        // same as a healthy battery.
        if (ApplicationState.REEDY_TO_USE == applicationState && comDexDevice != null) {
            CDRMDevice cdrmDevice = CDRMManager.getConnectedCdrmDevice();
            updateBatteryInfoStatus(comDexDevice.getBatteryLevel(), cdrmDevice != null ? cdrmDevice.getBatteryLevel() : null);
        } else {
            battery_info_img.setImageLevel(0);
            battery_layout.setOnClickListener(null);
        }
        // Must come after every view field is assigned, because each profile branch touches most
        // of them.
        checkAppState();
        // If the page is already visible when its view is created, the earlier setUserVisibleHint
        // call skipped the action bar setup because getView() was null, so the setup is repeated
        // here.
        if (getUserVisibleHint()) {
            clearBackStack();
            View v = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();
            TextView titleTextView = (TextView) v.findViewById(R.id.title);
            titleTextView.setText(R.string.empty);
            RelativeLayout waveAndStatusInfoLayout = (RelativeLayout) v.findViewById(R.id.wave_and_statusinfo_layout);
            waveAndStatusInfoLayout.setVisibility(View.VISIBLE);
            Intent actionBarModeIntent = new Intent(ActionBarStatus.ACTION_BAR_WIDTH_CHANGE);
            actionBarModeIntent.putExtra(ActionBarStatus.ACTION_BAR_WIDTH_EXTRA, (Parcelable) ActionBarStatus.WIDTH_FULL);
            getActivity().sendBroadcast(actionBarModeIntent);
        }

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Broadcasts are not received while paused, so the full state is read again from the
        // device models before the receiver is registered.
        checkAppState();
        ComDexDevice comDexDevice = ComDexManager.getConnectedComDexDevice();
        // As in onCreateView, the battery display here depends on the current application state.
        ApplicationState applicationState = ComDexManager.getApplicationState();
        if (ApplicationState.REEDY_TO_USE == applicationState && comDexDevice != null) {
            CDRMDevice cdrmDevice = CDRMManager.getConnectedCdrmDevice();
            updateBatteryInfoStatus(comDexDevice.getBatteryLevel(), cdrmDevice != null ? cdrmDevice.getBatteryLevel() : null);
        } else {
            battery_info_img.setImageLevel(0);
            battery_layout.setOnClickListener(null);
        }
        // Registered on the application context and paired with the unregister call in onPause;
        // the two must stay balanced.
        ComDexApplication.getAppContext().registerReceiver(mGattCdrmReceiver, makeGattFilter());

    }

    @Override
    public void onPause() {
        super.onPause();
        ComDexApplication.getAppContext().unregisterReceiver(mGattCdrmReceiver);

    }

    /**
     * Assumes the host activity is MainActivity; any other host causes a ClassCastException.
     */
    private void clearBackStack() {
        ((MainActivity) getActivity()).clearBackContentFragmentStack();
    }

    /**
     * Shows the lower of the two battery levels, and either level may be null. Example: ComDex 40
     * and CDRM 12 give 12, which sets image level 1 and makes the layout clickable. When both are
     * null, nothing changes.
     */
    private void updateBatteryInfoStatus(Integer comdex_battery_level, Integer cdrm_battery_level) {

        if (cdrm_battery_level != null || comdex_battery_level != null) {
            int battery_level;
            if (cdrm_battery_level == null) {
                // Unboxing is safe here because the outer check guarantees that at least one level
                // is non-null and this branch has the CDRM level null.
                battery_level = comdex_battery_level;
            } else if (comdex_battery_level == null) {
                battery_level = cdrm_battery_level;
            } else {
                // Takes the minimum. With equal values, such as 30 and 30, the CDRM value is used,
                // which makes no difference.
                battery_level = comdex_battery_level >= cdrm_battery_level ? cdrm_battery_level : comdex_battery_level;

            }

            // Thresholds: above 20 gives level 0 with no click action, 6 to 20 gives level 1, and
            // 5 or below gives level 2. So 21 gives 0, 20 gives 1, 6 gives 1 and 5 gives 2. Levels
            // 1 and 2 add the click action.
            if (battery_level > 20) {
                battery_info_img.setImageLevel(0);
                battery_layout.setOnClickListener(null);
            } else if (battery_level <= 20 && battery_level > 5) {
                battery_info_img.setImageLevel(1);
                setBatteryClickListener();
            } else if (battery_level <= 5) {
                battery_info_img.setImageLevel(2);
                setBatteryClickListener();
            }
        }
    }

    private void setBatteryClickListener() {
        // A tap opens MainActivity with EXTRA_STATUS_FRAGMENT set, which asks it to show the
        // status screen. The listener is only installed at levels 1 and 2.
        battery_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent batteryInfoIntent = new Intent(getContext(), MainActivity.class);
                batteryInfoIntent.putExtra(MainActivity.EXTRA_STATUS_FRAGMENT, true);
                startActivity(batteryInfoIntent);
                Log.i(TAG,"StatusFragment");
            }
        });
    }

    //Update all view states with state of device.
    public void checkAppState() {
        // With no ComDex device or no current profile, the method returns without touching any
        // view, so the previous states remain.
        ComDexDevice comDexDevice = ComDexManager.getConnectedComDexDevice();
        if (comDexDevice != null && comDexDevice.getCurrentProfile() != null) {
            ProfileStatus status = comDexDevice.getCurrentProfile();
            switch (status) {
                // Demo mode enables everything except room, which stays off until streaming is
                // toggled on. The gain is drawn as Medium without any Bluetooth write.
                case DEMO:
                    room.setEnabled(false);
                    surroundings.setEnabled(false);
                    streaming.setEnabled(true);
                    play_pause.setEnabled(true);
                    microphone_high.setEnabled(true);
                    microphone_medium.setEnabled(true);
                    microphone_low.setEnabled(true);
                    high.setEnabled(true);
                    medium.setEnabled(true);
                    low.setEnabled(true);
                    updateMicrophoneGainLayout(MicrophoneGain.Medium);
                    break;
                // These three profiles disable every control and leave no gain button checked.
                case Idle:
                case HFP:
                case A2DP:
                    room.setEnabled(false);
                    surroundings.setEnabled(false);
                    streaming.setEnabled(false);
                    play_pause.setEnabled(false);
                    microphone_high.setEnabled(false);
                    microphone_medium.setEnabled(false);
                    microphone_low.setEnabled(false);
                    high.setEnabled(false);
                    medium.setEnabled(false);
                    low.setEnabled(false);
                    updateMicrophoneGainLayout(null);
                    break;
                case CDRM_Idle: {
                    // CDRM controls are usable only if a CDRM device is also connected; otherwise
                    // the branch disables everything, as for Idle.
                    final CDRMDevice cdrmDevice = CDRMManager.getConnectedCdrmDevice();
                    if (cdrmDevice != null) {
                        streaming.setEnabled(true);
                        play_pause.setEnabled(true);
                        room.setEnabled(false);
                        surroundings.setEnabled(false);
                        microphone_high.setEnabled(true);
                        microphone_medium.setEnabled(true);
                        microphone_low.setEnabled(true);
                        high.setEnabled(true);
                        medium.setEnabled(true);
                        low.setEnabled(true);
                        // The streaming listener is detached before unchecking, so that resetting
                        // the toggle to match the idle profile does not send a stream-disable
                        // write.
                        streaming.setOnCheckedChangeListener(null);
                        streaming.setChecked(false);
                        play_pause.setText(R.string.play);
                        streaming.setOnCheckedChangeListener(new StreamingCheckedChangeListener());
                        MicrophoneGain microphoneGain = cdrmDevice.getMicrophoneGain();
                        updateMicrophoneGainLayout(microphoneGain);

                    } else {
                        room.setEnabled(false);
                        surroundings.setEnabled(false);
                        streaming.setEnabled(false);
                        play_pause.setEnabled(false);
                        microphone_high.setEnabled(false);
                        microphone_medium.setEnabled(false);
                        microphone_low.setEnabled(false);
                        high.setEnabled(false);
                        medium.setEnabled(false);
                        low.setEnabled(false);
                        updateMicrophoneGainLayout(null);
                    }
                    break;
                }
                // Streaming profile: room is enabled, and its checked state mirrors the ComDex
                // microphone status with the listener detached.
                case CDRM_STREAMING: {
                    final CDRMDevice cdrmDevice = CDRMManager.getConnectedCdrmDevice();
                    if (cdrmDevice != null) {
                        streaming.setEnabled(true);
                        play_pause.setEnabled(true);
                        room.setEnabled(true);
                        surroundings.setEnabled(true);
                        microphone_high.setEnabled(true);
                        microphone_medium.setEnabled(true);
                        microphone_low.setEnabled(true);
                        high.setEnabled(true);
                        medium.setEnabled(true);
                        low.setEnabled(true);
                        room.setOnCheckedChangeListener(null);
                        MicrophoneStatus microphoneStatus = comDexDevice.getMicrophoneStatus();
                        if (microphoneStatus != null) {
                            // Inverted mapping: Enable unchecks room and Disable checks it,
                            // matching RoomCheckedChangeListener, where checked sends Disable. A
                            // null status is shown as unchecked.
                            switch (microphoneStatus) {
                                case Enable:
                                    room.setChecked(false);
                                    break;
                                case Disable:
                                    room.setChecked(true);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            room.setChecked(false);
                        }
                        room.setOnCheckedChangeListener(new RoomCheckedChangeListener());
                        // Same detach-set-reattach pattern as in CDRM_Idle, this time forcing
                        // streaming to checked and the label to pause.
                        streaming.setOnCheckedChangeListener(null);
                        streaming.setChecked(true);
                        play_pause.setText(R.string.pause);
                        streaming.setOnCheckedChangeListener(new StreamingCheckedChangeListener());
                        MicrophoneGain microphoneGain = cdrmDevice.getMicrophoneGain();
                        updateMicrophoneGainLayout(microphoneGain);
                    } else {
                        room.setEnabled(false);
                        surroundings.setEnabled(false);
                        streaming.setEnabled(false);
                        play_pause.setEnabled(false);
                        microphone_high.setEnabled(false);
                        microphone_medium.setEnabled(false);
                        microphone_low.setEnabled(false);
                        high.setEnabled(false);
                        medium.setEnabled(false);
                        low.setEnabled(false);
                        updateMicrophoneGainLayout(null);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Refreshes only the room toggle. It acts only in CDRM_STREAMING, where the checked state is
     * rebuilt as in checkAppState. Other profiles leave room as it is, and a missing device or
     * profile disables room and its label.
     */
    private void checkRoomStatus() {
        ComDexDevice comDexDevice = ComDexManager.getConnectedComDexDevice();
        if (comDexDevice != null && comDexDevice.getCurrentProfile() != null) {
            ProfileStatus status = comDexDevice.getCurrentProfile();
            switch (status) {
                case CDRM_STREAMING: {
                    room.setOnCheckedChangeListener(null);
                    MicrophoneStatus microphoneStatus = comDexDevice.getMicrophoneStatus();
                    room.setEnabled(true);
                    surroundings.setEnabled(true);
                    if (microphoneStatus != null) {
                        switch (microphoneStatus) {
                            case Enable:
                                room.setChecked(false);
                                break;
                            case Disable:
                                room.setChecked(true);
                                break;
                            default:
                                break;
                        }
                    } else {
                        room.setChecked(false);
                    }
                    room.setOnCheckedChangeListener(new RoomCheckedChangeListener());
                    break;
                }
                default:
                    break;
            }
        } else {
            room.setEnabled(false);
            surroundings.setEnabled(false);
        }
    }

    //Updates the checked and clickable states of the gain buttons without triggering their listeners.
    private void updateMicrophoneGainLayout(MicrophoneGain microphoneGain) {
        // Without detaching, each setChecked below could fire MicrophoneGainActionHandler. That
        // handler writes the gain to the CDRM device and calls back into this method.
        microphone_high.setOnCheckedChangeListener(null);
        microphone_medium.setOnCheckedChangeListener(null);
        microphone_low.setOnCheckedChangeListener(null);
        if (microphoneGain != null) {
            switch (microphoneGain) {
                case High:
                    microphone_high.setChecked(true);
                    microphone_medium.setChecked(false);
                    microphone_low.setChecked(false);
                    // The selected button is made non-clickable, so a tap cannot uncheck the
                    // current gain. The other two stay clickable so the user can switch.
                    microphone_high.setClickable(false);
                    microphone_medium.setClickable(true);
                    microphone_low.setClickable(true);
                    break;
                case Medium:
                    microphone_high.setChecked(false);
                    microphone_medium.setChecked(true);
                    microphone_low.setChecked(false);
                    microphone_high.setClickable(true);
                    microphone_medium.setClickable(false);
                    microphone_low.setClickable(true);
                    break;
                case Low:
                    microphone_high.setChecked(false);
                    microphone_medium.setChecked(false);
                    microphone_low.setChecked(true);
                    microphone_high.setClickable(true);
                    microphone_medium.setClickable(true);
                    microphone_low.setClickable(false);
                    break;
                default:
                    break;
            }
        } else {
            // A null gain leaves no button checked and all three clickable.
            microphone_high.setChecked(false);
            microphone_medium.setChecked(false);
            microphone_low.setChecked(false);
            microphone_high.setClickable(true);
            microphone_medium.setClickable(true);
            microphone_low.setClickable(true);
        }
        // New handler instances are attached. The handler holds no state of its own, so a new
        // instance behaves the same as the one removed.
        microphone_high.setOnCheckedChangeListener(new MicrophoneGainActionHandler());
        microphone_medium.setOnCheckedChangeListener(new MicrophoneGainActionHandler());
        microphone_low.setOnCheckedChangeListener(new MicrophoneGainActionHandler());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Clears any target fragment reference before state is saved. Nothing is written to
        // outState.
        setTargetFragment(null, -1);
    }


    /**
     * Sends a room on/off change to the ComDex device, but only while the profile is
     * CDRM_STREAMING. In any other profile, or with no device, the toggle changes only on screen.
     */
    private class RoomCheckedChangeListener implements FloatingActionButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(FloatingActionButton fabView, boolean isChecked) {
            ComDexDevice comDexDevice = ComDexManager.getConnectedComDexDevice();
            if (comDexDevice != null && comDexDevice.getCurrentProfile() != null) {
                ProfileStatus status = comDexDevice.getCurrentProfile();
                switch (status) {
                    case CDRM_STREAMING:
                        MicrophoneStatus microphoneStatus;
                        // Checked means room off: the microphone status becomes Disable. Unchecked
                        // means Enable. The model is updated before the Bluetooth write.
                        if (isChecked) {
                            microphoneStatus = MicrophoneStatus.Disable;
                            comDexDevice.setMicrophoneStatus(MicrophoneStatus.Disable);
                            Log.i(TAG, "ACTION GATT:MICROPONE DISABLE");
                        } else {
                            comDexDevice.setMicrophoneStatus(MicrophoneStatus.Enable);
                            microphoneStatus = MicrophoneStatus.Enable;
                            Log.i(TAG, "ACTION GATT:MICROPHONE ENABLE");
                        }
                        // Writes the status value to the MICROPHONE_CONTROL characteristic of the
                        // ComDex service, then logs one SELECT_CONTENT event for the room toggle.
                        BluetoothHelper.getInstance().invokeCharacteristic(ComDexServiceAttributes.DORNEVIA_COMDEX, ComDexCharacteristicAttributes.MICROPHONE_CONTROL, microphoneStatus.getValue());
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE,Constants.MICROPHONE);
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID,Constants.CDRM_ROOM_ON_OFF);
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME,Constants.CDRM_SELECT_ROOM_ON_OFF);
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,bundle);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles the play/pause toggle. In demo mode it updates only the screen. In either CDRM
     * profile it also updates the device models and writes the stream status to the CDRM.
     */
    private class StreamingCheckedChangeListener implements FloatingActionButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(FloatingActionButton fabView, boolean isChecked) {
            ComDexDevice comDexDevice = ComDexManager.getConnectedComDexDevice();
            if (comDexDevice != null && comDexDevice.getCurrentProfile() != null) {
                ProfileStatus status = comDexDevice.getCurrentProfile();
                switch (status) {
                    case DEMO:
                        // Demo play enables room in its unchecked state; demo pause disables room
                        // and its label again. No Bluetooth write is made.
                        if (isChecked) {
                            room.setChecked(false);
                            room.setEnabled(true);
                            play_pause.setText(R.string.pause);
                            surroundings.setEnabled(true);
                            Log.i(TAG, "ACTION GATT:STREAMING ENABLE");
                        } else {
                            room.setEnabled(false);
                            surroundings.setEnabled(false);
                            play_pause.setText(R.string.play);
                            Log.i(TAG, "ACTION GATT:STREAMING DISABLE");
                        }
                        break;
                    case CDRM_Idle:
                    case CDRM_STREAMING:
                        // The CDRM device is read here and used without a null check, so this
                        // branch relies on checkAppState having enabled streaming only when a CDRM
                        // device was present.
                        final CDRMDevice cdrmDevice = CDRMManager.getConnectedCdrmDevice();
                        StreamingStatus streamingStatus;
                        // Starting the stream also resets the ComDex microphone model to Enable
                        // and unchecks room, so a new stream always begins with room on.
                        if (isChecked) {
                            cdrmDevice.setStreamingStatus(StreamingStatus.Enable);
                            streamingStatus = StreamingStatus.Enable;
                            comDexDevice.setMicrophoneStatus(MicrophoneStatus.Enable);
                            room.setChecked(false);
                            room.setEnabled(true);
                            surroundings.setEnabled(true);
                            play_pause.setText(R.string.pause);
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE,Constants.MICROPHONE);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID,Constants.CDRM_STREAMING_ON);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME,Constants.SELECT_CDRM_STREAMING_ON);
                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,bundle);
                            Log.i(TAG, "ACTION GATT:STREAMING ENABLE");
                        } else {
                            // Stopping the stream disables room and its label, as in checkAppState
                            // for CDRM_Idle.
                            streamingStatus = StreamingStatus.Disable;
                            cdrmDevice.setStreamingStatus(StreamingStatus.Disable);
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE,Constants.MICROPHONE);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID,Constants.CDRM_STREAMING_OFF);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME,Constants.SELECT_CDRM_STREAMING_OFF);
                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,bundle);
                            room.setEnabled(false);
                            surroundings.setEnabled(false);
                            play_pause.setText(R.string.play);
                            Log.i(TAG, "ACTION GATT:STREAMING DISABLE");
                        }
                        // The stream value is written to the STREAM_STATUS characteristic of the
                        // CDRM service after both branches have updated the model.
                        BluetoothHelper.getInstance().invokeCDRMCharacteristic(CDRMServiceAttributes.DORNEVIA_CDRM, CDRMCharacteristicAttributes.STREAM_STATUS, streamingStatus.getValue());
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles a tap on a gain button. Only the newly checked button matters. Unchecked events are
     * ignored, and they also cannot come from the sibling buttons, because
     * updateMicrophoneGainLayout detaches listeners while it unchecks them.
     */
    private class MicrophoneGainActionHandler implements ComDexButtonView.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(ComDexButtonView imageView, boolean isChecked) {
            if (isChecked) {
                ComDexDevice comDexDevice = ComDexManager.getConnectedComDexDevice();
                if (comDexDevice == null || comDexDevice.getCurrentProfile() == null) {
                    return;
                }
                ProfileStatus status = comDexDevice.getCurrentProfile();
                switch (status) {
                    // In demo mode the tap only redraws the three buttons so that the tapped one
                    // is the single checked button.
                    case DEMO: {
                        MicrophoneGain gain = null;
                        // The button id selects the gain. An id not listed leaves gain null and no
                        // redraw happens.
                        switch (imageView.getId()) {
                            case R.id.btn_low:
                                gain = MicrophoneGain.Low;
                                break;
                            case R.id.btn_medium:
                                gain = MicrophoneGain.Medium;
                                break;
                            case R.id.btn_high:
                                gain = MicrophoneGain.High;
                                break;
                        }
                        if (gain != null)
                            updateMicrophoneGainLayout(gain);
                        break;
                    }
                    case CDRM_Idle:
                    case CDRM_STREAMING: {
                        MicrophoneGain gain = null;
                        switch (imageView.getId()) {
                            case R.id.btn_low:
                                gain = MicrophoneGain.Low;
                                break;
                            case R.id.btn_medium:
                                gain = MicrophoneGain.Medium;
                                break;
                            case R.id.btn_high:
                                gain = MicrophoneGain.High;
                                break;
                        }
                        // The order is: store the gain on the CDRM model, redraw the buttons, then
                        // write the value to the MICROPHONE_GAIN characteristic of the CDRM
                        // service.
                        if (gain != null) {
                            final CDRMDevice cdrmDevice = CDRMManager.getConnectedCdrmDevice();
                            cdrmDevice.setMicrophoneGain(gain);
                            updateMicrophoneGainLayout(gain);
                            BluetoothHelper.getInstance().invokeCDRMCharacteristic(CDRMServiceAttributes.DORNEVIA_CDRM, CDRMCharacteristicAttributes.MICROPHONE_GAIN, gain.getValue());
                        }
                        // Logs a separate SELECT_CONTENT event for each gain level, using its own
                        // item id and name constants.
                        switch (gain) {

                            case High:
                                    Bundle bundle = new Bundle();
                                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE,Constants.MICROPHONE);
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID,Constants.CDRM_HIGH_GAIN);
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME,Constants.SELECT_CDRM_HIGH_GAIN);
                                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,bundle);

                                break;

                            case Medium:
                                    Bundle bundle1 = new Bundle();
                                    bundle1.putString(FirebaseAnalytics.Param.CONTENT_TYPE,Constants.MICROPHONE);
                                    bundle1.putString(FirebaseAnalytics.Param.ITEM_ID,Constants.CDRM_MEDIUM_GAIN);
                                    bundle1.putString(FirebaseAnalytics.Param.ITEM_NAME,Constants.SELECT_CDRM_MEDIUM_GAIN);
                                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,bundle1);

                                break;

                            case Low:
                                    Bundle bundle2 = new Bundle();
                                    bundle2.putString(FirebaseAnalytics.Param.CONTENT_TYPE,Constants.MICROPHONE);
                                    bundle2.putString(FirebaseAnalytics.Param.ITEM_ID,Constants.CDRM_LOW_GAIN);
                                    bundle2.putString(FirebaseAnalytics.Param.ITEM_NAME,Constants.SELECT_CDRM_LOW_GAIN);
                                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,bundle2);
                                break;

                            default:
                                break;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }

        }
    }

}
