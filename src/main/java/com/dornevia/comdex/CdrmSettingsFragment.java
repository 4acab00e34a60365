/*
 * Shows two switches for settings on connected Bluetooth devices and writes each change to the
 * device as a GATT characteristic value. Tapping a row's layout flips its switch, and the switch's
 * listener sends the enable or disable value through BluetoothHelper and records the choice as a
 * Firebase user property. onResume reads the current values from the connected devices and sets
 * the switches with their listeners detached, so showing the state does not write it back. A
 * receiver is registered in onResume and removed in onPause, and it closes the screen when the
 * CDRM GATT connection drops.
 */
package com.dornevia.comdex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dornevia.comdex.bluetooth.BluetoothHelper;
import com.dornevia.comdex.gatt.cdrm.CDRMCharacteristicAttributes;
import com.dornevia.comdex.gatt.cdrm.CDRMManager;
import com.dornevia.comdex.gatt.cdrm.CDRMServiceAttributes;
import com.dornevia.comdex.gatt.comdex.ComDexCharacteristicAttributes;
import com.dornevia.comdex.gatt.comdex.ComDexManager;
import com.dornevia.comdex.gatt.comdex.ComDexServiceAttributes;
import com.dornevia.comdex.model.ActionBarStatus;
import com.dornevia.comdex.model.CDRMDevice;
import com.dornevia.comdex.model.ComDexDevice;
import com.dornevia.comdex.model.Constants;
import com.dornevia.comdex.model.EnhanceSpeechProgram;
import com.dornevia.comdex.model.LedStatus;

public class CdrmSettingsFragment extends BaseFragment {

    private static final String TAG = "SettingsFragment";
    /**
     * Kept as fields because onResume resets their checked state and listeners after the view is
     * built.
     */
    private Switch reduce_remote_mic_light_switch;
    private Switch enhance_speech_program_switch;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.cdrm_settings, container, false);

        enhance_speech_program_switch = (Switch) rootView.findViewById(R.id.enhance_speech_program);
        // The listener attached here is replaced by a new instance in onResume whenever the device
        // value is shown.
        enhance_speech_program_switch.setOnCheckedChangeListener(new EnhanceSpeechSwitchCheckedChangeListener());
        LinearLayout enhance_speech_program_layout = (LinearLayout) rootView.findViewById(R.id.enhance_speech_program_layout);
        // The whole row is clickable, and flipping the switch here fires its
        // OnCheckedChangeListener, so a row tap writes to the device just as a direct toggle does.
        enhance_speech_program_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (enhance_speech_program_switch.isChecked()) {
                    enhance_speech_program_switch.setChecked(false);
                }
                else {
                    enhance_speech_program_switch.setChecked(true);
                }
            }
        });

        // Set up the same way as the enhance-speech switch: the listener does the device write and
        // the row click only flips the switch.
        reduce_remote_mic_light_switch = (Switch) rootView.findViewById(R.id.reduce_remote_mic_light);
        reduce_remote_mic_light_switch.setOnCheckedChangeListener(new LedSwitchCheckedChangeListener());
        LinearLayout reduce_remote_mic_light_layout = (LinearLayout) rootView.findViewById(R.id.reduce_remote_mic_light_layout);
        reduce_remote_mic_light_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reduce_remote_mic_light_switch.isChecked()) {
                    reduce_remote_mic_light_switch.setChecked(false);
                }
                else {
                    reduce_remote_mic_light_switch.setChecked(true);
                }
            }
        });

        // Reuses the activity's custom action bar view, so the activity must have a support action
        // bar whose custom view contains the title and wave_and_statusinfo_layout ids.
        View v = ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView();
        TextView titleTxtView = (TextView) v.findViewById(R.id.title);
        titleTxtView.setText(R.string.cdrm_settings);
        RelativeLayout sub_status_layout = (RelativeLayout) v.findViewById(R.id.wave_and_statusinfo_layout);
        sub_status_layout.setVisibility(View.GONE);
        // Broadcasts ACTION_BAR_WIDTH_CHANGE with WIDTH_NOT_FULL so a receiver of that action can
        // resize the bar; the cast selects the Parcelable overload of putExtra.
        Intent intent = new Intent(ActionBarStatus.ACTION_BAR_WIDTH_CHANGE);
        intent.putExtra(ActionBarStatus.ACTION_BAR_WIDTH_EXTRA, (Parcelable) ActionBarStatus.WIDTH_NOT_FULL);
        getActivity().sendBroadcast(intent);
        return rootView;
    }

    /**
     * Its filter holds only ACTION_GATT_DISCONNECTED, and on that action it navigates back,
     * leaving a screen whose CDRM setting can no longer be written.
     */
    private final BroadcastReceiver mGattCdrmConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (CDRMManager.ACTION_GATT_DISCONNECTED.equals(action)) {
                getActivity().onBackPressed();
            }
        }
    };

    @Override
    public void onResume() {
        // Registered on the application context, so onPause must unregister with that same
        // context; pairing register and unregister across resume and pause keeps one registration
        // live while the screen is shown.
        ComDexApplication.getAppContext().registerReceiver(mGattCdrmConnectionReceiver, makeGattCdrmConnectionFilter());

        CDRMDevice cdrmDevice =  CDRMManager.getConnectedCdrmDevice();
        // Skipped when no CDRM device is connected or its LED status is unknown, which leaves the
        // switch as it was.
        if (cdrmDevice != null && cdrmDevice.getLedStatus() != null) {
            // The listener is removed before setChecked and reattached after, because setChecked
            // fires onCheckedChanged and would otherwise resend the current value to the device
            // and log it to analytics.
            reduce_remote_mic_light_switch.setOnCheckedChangeListener(null);
            // Checked exactly when the device's LED status value equals LedStatus.Enable's value;
            // any other status shows unchecked.
            reduce_remote_mic_light_switch.setChecked(LedStatus.Enable.getValue() == cdrmDevice.getLedStatus().getValue() ? true : false);
            reduce_remote_mic_light_switch.setOnCheckedChangeListener(new LedSwitchCheckedChangeListener());
        }

        ComDexDevice dorneviaDevice =  ComDexManager.getConnectedComDexDevice();
        // Same detach, set and reattach order as above, here for the enhance-speech program of the
        // connected ComDex device.
        if (dorneviaDevice != null && dorneviaDevice.getEnhanceSpeechProgram() != null) {
            enhance_speech_program_switch.setOnCheckedChangeListener(null);
            enhance_speech_program_switch.setChecked(EnhanceSpeechProgram.Enable.getValue() == dorneviaDevice.getEnhanceSpeechProgram().getValue() ? true : false);
            enhance_speech_program_switch.setOnCheckedChangeListener(new EnhanceSpeechSwitchCheckedChangeListener());
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Matches the registration in onResume; unregistering a receiver that was not registered
        // throws, so the two must stay paired.
        ComDexApplication.getAppContext().unregisterReceiver(mGattCdrmConnectionReceiver);
        super.onPause();
    }

    /**
     * Only the disconnect action is listened for; connection or data updates do not refresh the
     * switches while the screen is shown.
     */
    private static IntentFilter makeGattCdrmConnectionFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CDRMManager.ACTION_GATT_DISCONNECTED);
        return intentFilter;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Clears the target-fragment link before state is saved, so the saved state holds no
        // reference to another fragment.
        setTargetFragment(null, -1);
    }

    /**
     * Writes the LED_STATUS characteristic of the CDRM service; when no CDRM device is connected,
     * nothing is written or logged and the switch simply moves.
     */
    private class LedSwitchCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            CDRMDevice device =  CDRMManager.getConnectedCdrmDevice();
            if (device != null) {
                if (isChecked) {
                    BluetoothHelper.getInstance().invokeCDRMCharacteristic(CDRMServiceAttributes.DORNEVIA_CDRM, CDRMCharacteristicAttributes.LED_STATUS, LedStatus.Enable.getValue());
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                    // The user property holds only the latest choice as YES or NO, so each toggle
                    // overwrites it.
                    mFirebaseAnalytics.setUserProperty(Constants.REDUCE_REMOTE_MIC_LIGHT, Constants.YES);
                }
                else {
                    BluetoothHelper.getInstance().invokeCDRMCharacteristic(CDRMServiceAttributes.DORNEVIA_CDRM, CDRMCharacteristicAttributes.LED_STATUS, LedStatus.Disable.getValue());
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                    mFirebaseAnalytics.setUserProperty(Constants.REDUCE_REMOTE_MIC_LIGHT, Constants.NO);
                }
            }
        }
    }

    /**
     * Same pattern as the LED listener, but it writes through invokeCharacteristic on the ComDex
     * service instead of invokeCDRMCharacteristic.
     */
    private class EnhanceSpeechSwitchCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The setting is written to the ComDex device, so that is the one that must be
            // connected.
            ComDexDevice device =  ComDexManager.getConnectedComDexDevice();
            if (device != null) {
                if (isChecked) {
                    BluetoothHelper.getInstance().invokeCharacteristic(ComDexServiceAttributes.DORNEVIA_COMDEX, ComDexCharacteristicAttributes.ENHANCE_SPEECH_PROGRAM, EnhanceSpeechProgram.Enable.getValue());
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                    // Records the choice as a user property that the next toggle overwrites.
                    mFirebaseAnalytics.setUserProperty(Constants.ENHANCE_SPEECH_PROGRAM, Constants.YES);
                }
                else {
                    BluetoothHelper.getInstance().invokeCharacteristic(ComDexServiceAttributes.DORNEVIA_COMDEX, ComDexCharacteristicAttributes.ENHANCE_SPEECH_PROGRAM, EnhanceSpeechProgram.Disable.getValue());
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                    mFirebaseAnalytics.setUserProperty(Constants.ENHANCE_SPEECH_PROGRAM, Constants.NO);
                }
            }
        }
    }

}
