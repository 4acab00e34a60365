/*
 * Shows a remote-control screen for a connected ComDex device: plus and minus volume buttons, a
 * room toggle for the microphone, help labels and a battery warning icon. Button and toggle
 * handlers check the device's current profile on each event. For A2DP and HFP they change phone
 * audio volume or the microphone setting; for the idle profiles they send commands to the device
 * over Bluetooth. Each action is logged as a Firebase event. A broadcast receiver, registered in
 * onResume and unregistered in onPause, refreshes the controls and the battery icon from GATT
 * broadcasts.
 */
package com.dornevia.comdex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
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
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dornevia.comdex.bluetooth.BluetoothHelper;
import com.dornevia.comdex.gatt.GattManagerCallbacks;
import com.dornevia.comdex.gatt.cdrm.CDRMManager;
import com.dornevia.comdex.gatt.comdex.ComDexCharacteristicAttributes;
import com.dornevia.comdex.gatt.comdex.ComDexManager;
import com.dornevia.comdex.gatt.comdex.ComDexServiceAttributes;
import com.dornevia.comdex.gatt.comdex.ComDexValues;
import com.dornevia.comdex.model.ActionBarStatus;
import com.dornevia.comdex.model.ApplicationState;
import com.dornevia.comdex.model.CDRMDevice;
import com.dornevia.comdex.model.ComDexDevice;
import com.dornevia.comdex.model.Constants;
import com.dornevia.comdex.model.IComDexButtonActionHandler;
import com.dornevia.comdex.model.MicrophoneStatus;
import com.dornevia.comdex.model.ProfileStatus;
import com.dornevia.comdex.ui.custom.ComDexButtonView;
import com.dornevia.comdex.ui.custom.FloatingActionButton;

public class RemoteFragment extends BaseFragment {

    private static final String TAG = "RemoteFragment";
    /**
     * Toggle whose checked state means the device microphone is disabled; checkAppState keeps it
     * in step with the device's MicrophoneStatus.
     */
    private FloatingActionButton room;
    /**
     * Volume-up button; short presses go to VolumeComDexButtonActionHandler.onClick, and long
     * presses do nothing in every profile.
     */
    private ComDexButtonView plus;
    /**
     * Volume-down button; it gets four drawables where plus gets two, and a long press on it
     * mutes, depending on the profile.
     */
    private ComDexButtonView minus;

    /**
     * Battery warning image whose drawable level is set to 0, 1 or 2 by updateBatteryInfoStatus.
     */
    private ImageView battery_info_img;
    /**
     * Container around the battery image; it only gets a click listener while the level is low (20
     * or below).
     */
    private LinearLayout battery_layout;

    /* HELPS */
    private TextView more_sound, less_sound, hold_to_mute, surroundings;

    /**
     * Stream type number passed directly to AudioManager in the HFP branches, in place of
     * STREAM_MUSIC used for A2DP.
     */
    private static final int STREAM_BLUETOOTH_SCO = 6;



    /**
     * Receives GATT broadcasts only between onResume and onPause. Profile, microphone and
     * disconnect events all re-run checkAppState; battery events redraw the warning icon.
     */
    private final BroadcastReceiver mGattRemoteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Profile and microphone changes take the same path, because checkAppState reads both
            // values from the connected device model.
            if (ComDexManager.ACTION_GATT_CURRENT_PROFILE.equals(action)) {
                checkAppState();
            } else if (ComDexManager.ACTION_GATT_MICROPHONE_STATUS.equals(action)) {
                checkAppState();
            } else if (ComDexManager.ACTION_GATT_BATTERY_LEVEL.equals(action)) {
                // comdex battery status
                int comdex_battery_level =
                        intent.getIntExtra(GattManagerCallbacks.EXTRA_DATA, 0);
                // The broadcast carries only one device's level, so the other device's last known
                // level is read from its manager to compute the minimum.
                CDRMDevice cdrmDevice = CDRMManager.getConnectedCdrmDevice();
                Integer cdrm_battery_level =
                        cdrmDevice != null ? cdrmDevice.getBatteryLevel() : null;

                updateBatteryInfoStatus(comdex_battery_level, cdrm_battery_level);

            } else if (CDRMManager.ACTION_GATT_BATTERY_LEVEL.equals(action)) {
                // Mirror of the branch above: the CDRM level comes from the intent and the ComDex
                // level from the connected device, or null if none is connected.
                int cdrm_battery_level =
                        intent.getIntExtra(GattManagerCallbacks.EXTRA_DATA, 0);
                ComDexDevice comDexDevice = ComDexManager.getConnectedComDexDevice();
                Integer comdex_battery_level =
                        comDexDevice != null ? comDexDevice.getBatteryLevel() : null;

                updateBatteryInfoStatus(comdex_battery_level, cdrm_battery_level);

            } else if (ComDexManager.ACTION_GATT_DISCONNECTED.equals(action)) {
                checkAppState();
            }
        }
    };

    /**
     * Builds the filter for mGattRemoteReceiver; it is created again on every onResume.
     */
    private static IntentFilter makeGattRemoteFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ComDexManager.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ComDexManager.ACTION_GATT_CURRENT_PROFILE);
        intentFilter.addAction(ComDexManager.ACTION_GATT_MICROPHONE_STATUS);
        intentFilter.addAction(ComDexManager.ACTION_GATT_BATTERY_LEVEL);
        intentFilter.addAction(CDRMManager.ACTION_GATT_BATTERY_LEVEL);
        intentFilter.addAction(CDRMManager.ACTION_GATT_STREAM_STATUS);
        intentFilter.addAction(CDRMManager.ACTION_GATT_MICROPHONE_GAIN);
        return intentFilter;
    }

    /**
     * Sets up the shared action bar when this page becomes visible. The getView() check skips the
     * setup before the view exists, which is why onCreateView repeats the same block.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && getView() != null) {
            clearBackStack();
            // Assumes the host activity is an AppCompatActivity with a custom action bar view
            // containing title and wave_and_statusinfo_layout.
            View v = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();
            ((TextView) v.findViewById(R.id.title)).setText(R.string.empty);
            v.findViewById(R.id.wave_and_statusinfo_layout).setVisibility(View.VISIBLE);
            Intent intent = new Intent(ActionBarStatus.ACTION_BAR_WIDTH_CHANGE);
            // The cast picks the Parcelable overload of putExtra for the width value.
            intent.putExtra(ActionBarStatus.ACTION_BAR_WIDTH_EXTRA, (Parcelable) ActionBarStatus.WIDTH_FULL);
            getActivity().sendBroadcast(intent);
        }

    }

    /**
     * Created in onCreate, which runs before onCreateView, so it is set before any button or
     * toggle handler can log an event.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    // --------------------------------------------------------------------
    // lifecycle methods
    // --------------------------------------------------------------------

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain the FirebaseAnalytics instance.
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.getContext());

    }

    /**
     * Inflates the layout, binds the views, applies the help-text preference, syncs the controls
     * with the device, draws the battery icon and, if the page is visible, sets up the action bar.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Initialize the view
        View rootView = inflater.inflate(R.layout.remote_layout, container, false);

        // Read before checkAppState runs; it is only used below to decide whether battery levels
        // are shown.
        ApplicationState applicationState = ComDexManager.getApplicationState();

        battery_info_img = (ImageView) rootView.findViewById(R.id.battery_info_img);

        battery_layout = (LinearLayout) rootView.findViewById(R.id.comdex_battery_layout);

        plus = (ComDexButtonView) rootView.findViewById(R.id.plus);
        // Plus gets an active and an idle drawable; minus gets four, which include the long-press
        // variants.
        plus.setResources(R.drawable.plus_icon_active, R.drawable.plus_icons);
        // Plus and minus each get their own handler instance; the handler tells the two apart by
        // view id.
        plus.setComDexButtonActionHandler(new VolumeComDexButtonActionHandler());
        minus = (ComDexButtonView) rootView.findViewById(R.id.minus);
        minus.setResources(R.drawable.minus_icon_active,R.drawable.minus_icon_long_alt, R.drawable.minus_icon_long, R.drawable.minus_icons);
        minus.setComDexButtonActionHandler(new VolumeComDexButtonActionHandler());

        room = (FloatingActionButton) rootView.findViewById(R.id.room);

        surroundings = (TextView) rootView.findViewById(R.id.surroundings);

        more_sound = (TextView) rootView.findViewById(R.id.more_sound);
        less_sound = (TextView) rootView.findViewById(R.id.less_sound);
        hold_to_mute = (TextView) rootView.findViewById(R.id.hold_to_mute);



        // KEEP_HELP_TEXT defaults to true, so the help labels are shown until the preference is
        // stored as false.
        SharedPreferences pref = getActivity().getSharedPreferences(
                Constants.PREFS_NAME, Context.MODE_PRIVATE);
        boolean keep_help_text = pref.getBoolean(Constants.KEEP_HELP_TEXT, true);
        // Both branches set visibility explicitly, so a re-created view always matches the current
        // preference.
        if (!keep_help_text) {
            more_sound.setVisibility(View.GONE);
            less_sound.setVisibility(View.GONE);
            hold_to_mute.setVisibility(View.GONE);
            surroundings.setVisibility(View.GONE);
        } else {
            more_sound.setVisibility(View.VISIBLE);
            less_sound.setVisibility(View.VISIBLE);
            hold_to_mute.setVisibility(View.VISIBLE);
            surroundings.setVisibility(View.VISIBLE);
        }

        // Must run after room, surroundings, plus and minus are bound, because checkAppState and
        // enablePlusMinusLayout use all of them.
        checkAppState();

        // Update the battery image
        ComDexDevice comDexDevice = ComDexManager.getConnectedComDexDevice();
        // The icon is only calculated in the REEDY_TO_USE state with a connected ComDex device.
        // Otherwise it is reset to level 0 and the click target removed, so no stale warning
        // remains.
        if (ApplicationState.REEDY_TO_USE == applicationState && comDexDevice != null) {
            CDRMDevice cdrmDevice = CDRMManager.getConnectedCdrmDevice();
            Integer cdrm_battery_level =
                    (cdrmDevice != null) ? cdrmDevice.getBatteryLevel() : null;
            updateBatteryInfoStatus(comDexDevice.getBatteryLevel(), cdrm_battery_level);
        }
        else {
            battery_info_img.setImageLevel(0);
            battery_layout.setOnClickListener(null);
        }

        // Covers the case where the page was marked visible before its view existed, when
        // setUserVisibleHint skipped the action bar setup.
        if (getUserVisibleHint()) {
            clearBackStack();
            View v = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();
            ((TextView) v.findViewById(R.id.title)).setText(R.string.empty);
            v.findViewById(R.id.wave_and_statusinfo_layout).setVisibility(View.VISIBLE);
            Intent intent = new Intent(ActionBarStatus.ACTION_BAR_WIDTH_CHANGE);
            intent.putExtra(ActionBarStatus.ACTION_BAR_WIDTH_EXTRA, (Parcelable) ActionBarStatus.WIDTH_FULL);
            getActivity().sendBroadcast(intent);
        }

        return rootView;
    }

    /**
     * Re-syncs controls and battery icon, then starts listening for broadcasts. Changes made while
     * paused were not received, so state is read again here.
     */
    @Override
    public void onResume() {

        super.onResume();

        checkAppState();

        // Update the view
        ComDexDevice comDexDevice = ComDexManager.getConnectedComDexDevice();
        // Stays null and serves as the fallback when no CDRM device is connected.
        Integer cdrm_battery_level = null;

        ApplicationState applicationState = ComDexManager.getApplicationState();
        if (ApplicationState.REEDY_TO_USE == applicationState  && comDexDevice != null) {
            CDRMDevice cdrmDevice = CDRMManager.getConnectedCdrmDevice();
            Integer battery_level =
                    (cdrmDevice != null) ? Integer.valueOf(cdrmDevice.getBatteryLevel()) : cdrm_battery_level;
            updateBatteryInfoStatus(comDexDevice.getBatteryLevel(), battery_level);
        }
        else {
            battery_info_img.setImageLevel(0);
            battery_layout.setOnClickListener(null);
        }

        // Registered on the application context, and onPause unregisters it from that same
        // context. The two calls must stay paired: unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        ComDexApplication.getAppContext().registerReceiver(mGattRemoteReceiver, makeGattRemoteFilter());
    }


    @Override
    public void onPause() {
        super.onPause();
        // Matches the registration in onResume; no broadcasts reach this fragment while paused.
        ComDexApplication.getAppContext().unregisterReceiver(mGattRemoteReceiver);
    }


    /**
     * This method updates the UI and the view based on the profile status activated(A2DP, HFP, HA).
     *
     */
    private void checkAppState() {
        // Maps the connected device's current profile onto which controls are enabled. With no
        // device or no profile, only room and surroundings are disabled and plus/minus keep their
        // earlier state.
        final ComDexDevice connectedComdex = ComDexManager.getConnectedComDexDevice();

        if (connectedComdex != null && connectedComdex.getCurrentProfile() != null) {

            // The listener is detached while setChecked runs and reattached at the end of the
            // switch. Any change notification from these programmatic updates then has no
            // RoomCheckedChangeListener to send a microphone command to the device.
            room.setOnCheckedChangeListener(null);
            switch (connectedComdex.getCurrentProfile()) {

                case A2DP:
                case HFP:
                    enablePlusMinusLayout(true);
                    minus.setLongClickable(true);
                    // In A2DP and HFP the toggle shows the stored microphone status. Enable maps
                    // to unchecked and Disable to checked; a null status also shows unchecked, and
                    // any other value leaves the toggle as it was.
                    MicrophoneStatus microphoneStatus = connectedComdex.getMicrophoneStatus();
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
                    break;
                // Volume buttons stay usable in these profiles, but the room toggle is disabled
                // because microphone control is only handled for A2DP and HFP.
                case NotConnected:
                case CDRM_Idle:
                case Idle:
                case DEMO:
                    enablePlusMinusLayout(true);
                    minus.setLongClickable(true);
                    room.setEnabled(false);
                    surroundings.setEnabled(false);
                    break;
                // During CDRM streaming the volume buttons, their help texts, long press and the
                // room toggle are all disabled.
                case CDRM_STREAMING:
                    minus.setLongClickable(false);
                    room.setEnabled(false);
                    surroundings.setEnabled(false);
                    enablePlusMinusLayout(false);
                    break;
                default:
                    break;
            }
            // Reattached after every profile, including the default branch, so user taps on the
            // toggle are handled again.
            room.setOnCheckedChangeListener(new RoomCheckedChangeListener());
        } else {
            room.setEnabled(false);
            surroundings.setEnabled(false);
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Lowers the given stream one step at a time, 16 times (i from 0 to 15), with the system
     * volume UI shown. A stream with fewer steps simply bottoms out at its minimum. Used by the
     * minus long press for A2DP and HFP.
     */
    private void setStreamSilent(int stream) {

        AudioManager am = (AudioManager) ComDexApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);

        for (int i = 0; i <= 15; i++) {
            am.adjustStreamVolume(stream, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        }
    }

    /**
     * Requires the host activity to be MainActivity; any other host makes the cast throw
     * ClassCastException.
     */
    private void clearBackStack() {
        ((MainActivity) getActivity()).clearBackContentFragmentStack();
    }

    /**
     * Shows the lower of the two battery levels. A null level means that device is unknown and the
     * other one is used; if both are null the icon is left unchanged.
     */
    private void updateBatteryInfoStatus(Integer comdex_battery_level, Integer cdrm_battery_level) {
        int battery_level;

        if (cdrm_battery_level == null && comdex_battery_level == null) {
            return;
        }
        // Get the lowest value of the battery
        if (cdrm_battery_level == null) {
            battery_level = comdex_battery_level;
        } else if (comdex_battery_level == null) {
            battery_level = cdrm_battery_level;
        } else {
            // Takes the minimum; for example, ComDex 30 and CDRM 10 gives 10.
            battery_level = (comdex_battery_level >= cdrm_battery_level) ?
                    cdrm_battery_level : comdex_battery_level;
        }

        // Levels above 20 show image level 0 with no click. From 6 to 20 they show level 1, and 5
        // or below show level 2; both low bands make the icon clickable. Tracing 10: it is not
        // above 20 but is above 5, so the image gets level 1 and the listener is attached.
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

    /**
     * Replaces any earlier listener on battery_layout, so calling it again on each low-battery
     * update does not stack listeners.
     */
    private void setBatteryClickListener() {
        battery_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts MainActivity with EXTRA_STATUS_FRAGMENT set to true from this fragment's
                // context.
                Intent batteryInfoIntent = new Intent(getContext(), MainActivity.class);
                batteryInfoIntent.putExtra(MainActivity.EXTRA_STATUS_FRAGMENT, true);
                startActivity(batteryInfoIntent);
                Log.i(TAG, "StatusFragment");
            }
        });
    }

    /**
     * Chooses the action for plus or minus from the connected device's current profile at the
     * moment of the press. Without a connected device or profile, presses do nothing, and profiles
     * without a branch fall to default and do nothing.
     */
    private class VolumeComDexButtonActionHandler implements IComDexButtonActionHandler {

        /**
         * Long press only acts on minus: it mutes the phone music stream in A2DP, the stream
         * number 6 in HFP, or sends the device mute commands in the idle profiles.
         */
        @Override
        public void onLongClick(View view) {
            ComDexDevice connectedDevice = ComDexManager.getConnectedComDexDevice();
            if (connectedDevice != null && connectedDevice.getCurrentProfile() != null) {

                switch (connectedDevice.getCurrentProfile()) {

                    case A2DP:
                        switch (view.getId()) {

                            case R.id.plus:
                                break;

                            case R.id.minus:
                                // Mutes the phone's music stream by stepping it down 16 times,
                                // then logs the phone-audio mute event.
                                setStreamSilent(AudioManager.STREAM_MUSIC);

                                Bundle bundleA2DP = new Bundle();
                                bundleA2DP.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.SOUND);
                                bundleA2DP.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.MUTE_PHONE_AUDIO_VOLUME);
                                bundleA2DP.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_MUTE_PHONE_AUDIO_VOLUME);
                                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundleA2DP);

                                break;
                        }
                        break;

                    case HFP:

                        switch (view.getId()) {

                            case R.id.plus:
                                break;

                            case R.id.minus:
                                // The call stream gets the same 16-step lowering as music in A2DP.
                                setStreamSilent(STREAM_BLUETOOTH_SCO);

                                Bundle bundleHFP = new Bundle();
                                bundleHFP.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.SOUND);
                                bundleHFP.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.MUTE_PHONE_CALL_VOLUME);
                                bundleHFP.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_MUTE_PHONE_CALL_VOLUME);
                                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundleHFP);

                                break;
                        }

                        break;

                    case CDRM_Idle:
                    case Idle:
                        switch (view.getId()) {

                            case R.id.plus:
                                break;

                            case R.id.minus:
                                // In the idle profiles muting goes to the device through
                                // BluetoothHelper instead of the phone's AudioManager.
                                BluetoothHelper.getInstance().invokeMuteCommands();

                                Bundle bundleHa = new Bundle();
                                bundleHa.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.SOUND);
                                bundleHa.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.MUTE_HA_VOLUME);
                                bundleHa.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_MUTE_HA_VOLUME);
                                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundleHa);

                                break;
                        }
                        break;

                    default:
                        break;
                }
            }
        }

        /**
         * A short press changes volume by exactly one step. A2DP and HFP adjust a phone audio
         * stream, and the idle profiles write a volume command to the device's PI_COMMAND
         * characteristic.
         */
        @Override
        public void onClick(View view) {

            ComDexDevice connectedDevice = ComDexManager.getConnectedComDexDevice();
            if (connectedDevice != null && connectedDevice.getCurrentProfile() != null) {

                switch (connectedDevice.getCurrentProfile()) {

                    case A2DP:
                        // Taken from the activity here, while setStreamSilent uses the application
                        // context; both give the audio system service.
                        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                        switch (view.getId()) {


                            case R.id.plus:
                                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);

                                Bundle plusParamsA2Dp = new Bundle();
                                plusParamsA2Dp.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.SOUND);
                                plusParamsA2Dp.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.INCREASE_PHONE_AUDIO_VOLUME);
                                plusParamsA2Dp.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_INCREASE_PHONE_AUDIO_VOLUME);
                                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, plusParamsA2Dp);

                                break;

                            case R.id.minus:
                                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);

                                Bundle minusParamsA2Dp = new Bundle();
                                minusParamsA2Dp.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.SOUND);
                                minusParamsA2Dp.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.DECREASE_PHONE_AUDIO_VOLUME);
                                minusParamsA2Dp.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_DECREASE_PHONE_AUDIO_VOLUME);
                                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, minusParamsA2Dp);

                                break;
                        }
                        break;

                    case HFP:
                        AudioManager audioManager2 = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                        switch (view.getId()) {


                            case R.id.plus:
                                audioManager2.adjustStreamVolume(STREAM_BLUETOOTH_SCO, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);

                                Bundle plusParamsHfp = new Bundle();
                                plusParamsHfp.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.SOUND);
                                plusParamsHfp.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.INCREASE_PHONE_CALL_VOLUME);
                                plusParamsHfp.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_INCREASE_PHONE_CALL_VOLUME);
                                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, plusParamsHfp);

                                break;

                            case R.id.minus:
                                audioManager2.adjustStreamVolume(STREAM_BLUETOOTH_SCO, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);

                                Bundle minusParamsHfp = new Bundle();
                                minusParamsHfp.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.SOUND);
                                minusParamsHfp.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.DECREASE_PHONE_CALL_VOLUME);
                                minusParamsHfp.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_DECREASE_PHONE_CALL_VOLUME);
                                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, minusParamsHfp);

                                break;
                        }
                        break;

                    case CDRM_Idle:
                    case Idle:
                        switch (view.getId()) {

                            case R.id.plus:
                                Log.d(TAG, "VOLUME UP");
                                // One press sends one VOL_UP_CMD write; the app does not track the
                                // device's volume level itself.
                                BluetoothHelper.getInstance().invokeCharacteristic(ComDexServiceAttributes.DORNEVIA_COMDEX, ComDexCharacteristicAttributes.PI_COMMAND, ComDexValues.VOL_UP_CMD);
                                Bundle params = new Bundle();
                                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.SOUND);
                                params.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.INCREASE_HA_VOLUME);
                                params.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_INCREASE_HA_VOLUME);
                                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                                break;

                            case R.id.minus:
                                Log.d(TAG, "VOLUME DOWN");
                                BluetoothHelper.getInstance().invokeCharacteristic(ComDexServiceAttributes.DORNEVIA_COMDEX, ComDexCharacteristicAttributes.PI_COMMAND, ComDexValues.VOL_DW_CMD);
                                Bundle minus_params = new Bundle();
                                minus_params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.SOUND);
                                minus_params.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.DECREASE_HA_VOLUME);
                                minus_params.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_DECREASE_HA_VOLUME);
                                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, minus_params);
                                break;
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Turns toggle changes into device commands by profile. Checked means the microphone is
     * disabled, the same mapping checkAppState uses to set the toggle.
     */
    private class RoomCheckedChangeListener implements com.dornevia.comdex.ui.custom.FloatingActionButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(FloatingActionButton view, boolean isChecked) {

            ComDexDevice connectedDevice = ComDexManager.getConnectedComDexDevice();
            // With no connected device the toggle change is dropped, and the toggle keeps its new
            // checked state.
            if (connectedDevice == null)
                return;

            ProfileStatus currentProfile = connectedDevice.getCurrentProfile();
            if (currentProfile != null) {

                switch (currentProfile) {

                    // In Idle the toggle acts as mute or unmute: checked sends mute commands,
                    // unchecked sends one volume-up command.
                    case Idle:
                        if (isChecked) {
                            BluetoothHelper.getInstance().invokeMuteCommands();
                        } else {
                            BluetoothHelper.getInstance().invokeCharacteristic(ComDexServiceAttributes.DORNEVIA_COMDEX, ComDexCharacteristicAttributes.PI_COMMAND, ComDexValues.VOL_UP_CMD);
                        }
                        break;

                    case A2DP:
                        MicrophoneStatus microphoneStatus = null;
                        if (isChecked) {
                            // The device model is updated before the characteristic write, so a
                            // later checkAppState call reads the new status even before the device
                            // reports back.
                            connectedDevice.setMicrophoneStatus(MicrophoneStatus.Disable);
                            microphoneStatus = MicrophoneStatus.Disable;
                            Log.i(TAG, "ACTION GATT:MICROPONE DISABLE");
                        } else {
                            connectedDevice.setMicrophoneStatus(MicrophoneStatus.Enable);
                            microphoneStatus = MicrophoneStatus.Enable;
                            Log.i(TAG, "ACTION GATT:MICROPHONE ENABLE");
                        }
                        // The status value is written to the MICROPHONE_CONTROL characteristic;
                        // microphoneStatus is always set by one of the two branches above.
                        BluetoothHelper.getInstance().invokeCharacteristic(ComDexServiceAttributes.DORNEVIA_COMDEX, ComDexCharacteristicAttributes.MICROPHONE_CONTROL, microphoneStatus.getValue());
                        Bundle params = new Bundle();
                        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.SOUND);
                        params.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.A2DP_ROOM_ON_OFF);
                        params.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.A2DP_SELECT_ROOM_ON_OFF);
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                        break;

                    case HFP:

                        // Same sequence as A2DP; only the Firebase item id and name differ.
                        MicrophoneStatus microphoneStatusHfp = null;
                        if (isChecked) {
                            connectedDevice.setMicrophoneStatus(MicrophoneStatus.Disable);
                            microphoneStatusHfp = MicrophoneStatus.Disable;
                            Log.i(TAG, "ACTION GATT:MICROPONE DISABLE");
                        } else {
                            connectedDevice.setMicrophoneStatus(MicrophoneStatus.Enable);
                            microphoneStatusHfp = MicrophoneStatus.Enable;
                            Log.i(TAG, "ACTION GATT:MICROPHONE ENABLE");
                        }
                        BluetoothHelper.getInstance().invokeCharacteristic(ComDexServiceAttributes.DORNEVIA_COMDEX, ComDexCharacteristicAttributes.MICROPHONE_CONTROL, microphoneStatusHfp.getValue());
                        Bundle params_hfp = new Bundle();
                        params_hfp.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.SOUND);
                        params_hfp.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.HFP_ROOM_ON_OFF);
                        params_hfp.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.HFP_SELECT_ROOM_ON_OFF);
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params_hfp);
                        break;
                }
            }
        }
    }

    /**
     * Enables or disables the volume buttons and, when help texts are on, their three labels. When
     * the preference is off the labels are GONE and their enabled state is left alone. The
     * surroundings label is handled by checkAppState instead.
     */
    private void enablePlusMinusLayout(boolean enable) {
        SharedPreferences pref = getActivity().getSharedPreferences(
                Constants.PREFS_NAME, Context.MODE_PRIVATE);
        // Read again on every call, so a change to the preference applies the next time
        // checkAppState runs.
        boolean helpTexts = pref.getBoolean(Constants.KEEP_HELP_TEXT, true);
        plus.setEnabled(enable);
        minus.setEnabled(enable);
        if (helpTexts) {
            more_sound.setEnabled(enable);
            less_sound.setEnabled(enable);
            hold_to_mute.setEnabled(enable);
        }
    }
}
