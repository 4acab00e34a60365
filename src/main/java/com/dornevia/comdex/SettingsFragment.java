/*
 * Builds the settings screen and keeps its rows in step with the connected ComDex device, the
 * optional CDRM device and the application state held by ComDexManager. onCreateView inflates the
 * layout, reads the Zen and help-text switches from shared preferences and wires every row, while
 * onResume and onPause register and unregister two broadcast receivers on the application context.
 * The boost-media-volume switch is fed from three places: the cached device value in onResume,
 * GATT broadcasts in mGattBoostMediaVolumeReceiver, and user taps handled by
 * BoostMediaVolumeSwitchCheckedChangeListener, which writes the value to the device. Opening the
 * theme or CDRM settings replaces this fragment in the content frame and passes it to MainActivity
 * for back navigation.
 */
package com.dornevia.comdex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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
import com.dornevia.comdex.gatt.GattManagerCallbacks;
import com.dornevia.comdex.gatt.cdrm.CDRMManager;
import com.dornevia.comdex.gatt.comdex.ComDexCharacteristicAttributes;
import com.dornevia.comdex.gatt.comdex.ComDexManager;
import com.dornevia.comdex.gatt.comdex.ComDexServiceAttributes;
import com.dornevia.comdex.model.ActionBarStatus;
import com.dornevia.comdex.model.ApplicationState;
import com.dornevia.comdex.model.BoostMediaGain;
import com.dornevia.comdex.model.CDRMDevice;
import com.dornevia.comdex.model.ComDexDevice;
import com.dornevia.comdex.model.Constants;
import com.dornevia.comdex.model.ProfileStatus;
import com.dornevia.comdex.model.ZenPlusStatus;

import java.util.StringTokenizer;

/**
 * Fragment whose view must be created before onResume runs, because onResume and the receivers use
 * the switch and layout fields that onCreateView assigns.
 */
public class SettingsFragment extends BaseFragment {

    private static final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Assigned in onCreateView and shown or hidden by checkCDState whenever a CDRM or ComDex
     * connection event arrives.
     */
    private LinearLayout cdrm_settings_layout;
    /**
     * Dotted firmware version compared part by part in showBoostItem; devices reporting an older
     * version get the boost row hidden.
     */
    private static final String MIN_FW_VERSION_FOR_BOOST = "1.2.51";

    /**
     * Shared by onCreateView, onResume and the boost receiver; each of the last two detaches its
     * listener before changing the checked state.
     */
    private Switch boost_media_volume_switch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.settings, container, false);

        // Read once at view creation, so the demo and disconnect rows reflect the state at that
        // moment only.
        ApplicationState applicationState = ComDexManager.getApplicationState();

        LinearLayout device_demo_layout = (LinearLayout) rootView.findViewById(R.id.device_demo_layout);

        // The demo row is made visible only in START_DEMO; in any other state it keeps the
        // visibility set in the layout.
        if (ApplicationState.START_DEMO == applicationState) {
            device_demo_layout.setVisibility(View.VISIBLE);
        }

        device_demo_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaving the demo sets the shared state to CONNECTION_CLOSED and announces it so
                // other components can react.
                ComDexManager.setApplicationState(ApplicationState.CONNECTION_CLOSED);
                sendAppStatusBroadcast(ApplicationState.CONNECTION_CLOSED);
            }
        });

        LinearLayout disconnect_layout = (LinearLayout) rootView.findViewById(R.id.disconnect_layout);

        // The disconnect row is made visible only once the device is REEDY_TO_USE.
        if (ApplicationState.REEDY_TO_USE == applicationState) {
            disconnect_layout.setVisibility(View.VISIBLE);
        }

        disconnect_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Drops the Bluetooth link first, then overwrites the saved device address and
                // name so they no longer hold the old device.
                BluetoothHelper.getInstance().disconnect();

                SharedPreferences settings = getActivity().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(Constants.DEVICE_ADDRESS, new String());
                editor.putString(Constants.DEVICE_NAME, new String());
                // commit writes synchronously, so the cleared values are on disk before the
                // analytics event is logged.
                editor.commit();

                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.DISCONNECT_DEVICE);
                params.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.DISCONNECT_DEVICE);
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_DISCONNECT_DEVICE);
                FirebaseAnalytics.getInstance(getContext()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

            }
        });

        LinearLayout app_colour_layout = (LinearLayout) rootView.findViewById(R.id.app_colour_layout);
        app_colour_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment fragment = new ThemeChooserFragment();
                // Request code 1 with this fragment as target lets the theme chooser refer back to
                // the settings screen.
                fragment.setTargetFragment(SettingsFragment.this, 1);

                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);

                transaction.replace(R.id.content_frame, fragment);
                transaction.commit();

                ((MainActivity) getActivity()).addBackContentFragment(SettingsFragment.this);
            }
        });

        Switch have_zen_switch = (Switch) rootView.findViewById(R.id.have_zen_switch);

        SharedPreferences settings = getActivity().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);

        // Defaults to false when the preference was never written.
        boolean zen_program = settings.getBoolean(Constants.ZEN_PROGRAM, false);

        // The stored state is applied before the listener is attached, so this initial setChecked
        // does not write the preference or send a broadcast.
        if (true == zen_program) {
            have_zen_switch.setChecked(true);
        } else {
            have_zen_switch.setChecked(false);
        }

        have_zen_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                SharedPreferences settings = getActivity().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                // Receivers of HAVE_ZEN_PLUS_CHANGE get HAVE_ZEN_PLUS or NOT_HAVE_ZEN_PLUS as a
                // Parcelable extra, matching the saved flag.
                Intent intent = new Intent(ZenPlusStatus.HAVE_ZEN_PLUS_CHANGE);

                if (true == isChecked) {
                    editor.putBoolean(Constants.ZEN_PROGRAM, true);

                    intent.putExtra(ZenPlusStatus.HAVE_ZEN_PLUS_EXTRA, (Parcelable) ZenPlusStatus.HAVE_ZEN_PLUS);
                    FirebaseAnalytics.getInstance(getContext()).setUserProperty(Constants.HAVE_ZEN_PLUS, Constants.YES);
                } else {
                    editor.putBoolean(Constants.ZEN_PROGRAM, false);

                    intent.putExtra(ZenPlusStatus.HAVE_ZEN_PLUS_EXTRA, (Parcelable) ZenPlusStatus.NOT_HAVE_ZEN_PLUS);
                    FirebaseAnalytics.getInstance(getContext()).setUserProperty(Constants.HAVE_ZEN_PLUS, Constants.NO);
                }

                getActivity().sendBroadcast(intent);

                editor.commit();
            }
        });

        LinearLayout have_zen_layout = (LinearLayout) rootView.findViewById(R.id.have_zen_layout);

        have_zen_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Tapping anywhere on the row flips the switch, which fires the switch listener
                // and so saves and broadcasts the change.
                if (true == have_zen_switch.isChecked()) {
                    have_zen_switch.setChecked(false);
                } else {
                    have_zen_switch.setChecked(true);
                }
            }
        });

        Switch keep_help_text_switch = (Switch) rootView.findViewById(R.id.keep_help_text_switch);

        // Defaults to true, so help text is kept until the user turns it off.
        boolean keep_help_text = settings.getBoolean(Constants.KEEP_HELP_TEXT, true);

        if (true == keep_help_text) {
            keep_help_text_switch.setChecked(true);
        } else {
            keep_help_text_switch.setChecked(false);
        }

        // Attached after the initial setChecked above, for the same reason as the Zen switch.
        keep_help_text_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                SharedPreferences settings = getActivity().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                if (true == isChecked) {
                    editor.putBoolean(Constants.KEEP_HELP_TEXT, true);
                    FirebaseAnalytics.getInstance(getContext()).setUserProperty(Constants.KEEP_TEXT_HELP, Constants.YES);
                } else {
                    editor.putBoolean(Constants.KEEP_HELP_TEXT, false);
                    FirebaseAnalytics.getInstance(getContext()).setUserProperty(Constants.KEEP_TEXT_HELP, Constants.NO);
                }

                // apply writes in the background, unlike the commit used for the Zen flag.
                editor.apply();
            }
        });

        LinearLayout keep_help_text_layout = (LinearLayout) rootView.findViewById(R.id.keep_help_text_layout);

        keep_help_text_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (true == keep_help_text_switch.isChecked()) {
                    keep_help_text_switch.setChecked(false);
                } else {
                    keep_help_text_switch.setChecked(true);
                }
            }
        });


        boost_media_volume_switch = (Switch) rootView.findViewById(R.id.boost_media_volume_switch);

        // The switch's initial checked state is not set here; onResume restores it from the
        // connected device's cached boost value.
        final BoostMediaVolumeSwitchCheckedChangeListener boost_media_volume_listener = new BoostMediaVolumeSwitchCheckedChangeListener();

        boost_media_volume_switch.setOnCheckedChangeListener(boost_media_volume_listener);

        LinearLayout boost_media_volume_layout = (LinearLayout) rootView.findViewById(R.id.boost_media_volume_layout);

        boost_media_volume_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Flipping the switch here goes through
                // BoostMediaVolumeSwitchCheckedChangeListener, so a row tap sends the value to the
                // device just as a direct switch toggle does.
                if (true == boost_media_volume_switch.isChecked()) {
                    boost_media_volume_switch.setChecked(false);
                } else {
                    boost_media_volume_switch.setChecked(true);
                }
            }
        });

        ComDexDevice connected_comdex_device = ComDexManager.getConnectedComDexDevice();

        // The row is hidden only when a device is connected, reports a firmware version and that
        // version is older than the minimum; with no device or no version the layout's own
        // visibility stays.
        if (connected_comdex_device != null) {
            if ((connected_comdex_device.getFirmwareVersionNumber() != null) &&
                    false == showBoostItem(connected_comdex_device.getFirmwareVersionNumber())) {
                boost_media_volume_layout.setVisibility(View.GONE);
            }
        }

        cdrm_settings_layout = (LinearLayout) rootView.findViewById(R.id.cdrm_settings_layout);

        cdrm_settings_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment fragment = new CdrmSettingsFragment();
                fragment.setTargetFragment(SettingsFragment.this, 1);

                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);

                transaction.replace(R.id.content_frame, fragment);
                transaction.commit();

                ((MainActivity) getActivity()).addBackContentFragment(SettingsFragment.this);
            }
        });

        // Assumes the hosting activity is an AppCompatActivity with a custom action bar view
        // holding a title and the wave/status layout.
        View v = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();

        TextView titleTxtView = (TextView) v.findViewById(R.id.title);
        titleTxtView.setText(R.string.settings);

        RelativeLayout r = (RelativeLayout) v.findViewById(R.id.wave_and_statusinfo_layout);
        // The wave and status area is hidden on this screen, and the width broadcast tells
        // listeners the bar is not shown at full width.
        r.setVisibility(View.GONE);

        Intent intent = new Intent(ActionBarStatus.ACTION_BAR_WIDTH_CHANGE);
        intent.putExtra(ActionBarStatus.ACTION_BAR_WIDTH_EXTRA, (Parcelable) ActionBarStatus.WIDTH_NOT_FULL);
        getActivity().sendBroadcast(intent);

        return rootView;
    }

    @Override
    public void onResume() {

        // Receivers are registered on the application context, so they must be unregistered on
        // that same context in onPause; unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        ComDexApplication.getAppContext().registerReceiver(mGattCDConnectionReceiver, makeGattCDConnectionFilter());
        ComDexApplication.getAppContext().registerReceiver(mGattBoostMediaVolumeReceiver, makeGattBoostMediaVolumeFilter());

        // Runs after registration so the CDRM row reflects the current connection state even if no
        // event arrives while the screen is open.
        checkCDState();

        ComDexDevice connected_comdex_device = ComDexManager.getConnectedComDexDevice();

        if ((connected_comdex_device != null) &&
                (connected_comdex_device.getBoostMediaGain() != null)) {

            // Detach the listener so restoring the state does not write it back to the device
            boost_media_volume_switch.setOnCheckedChangeListener(null);

            // Checked only when the cached gain equals BoostMediaGain.Enable; any other cached
            // value leaves the switch unchecked.
            boost_media_volume_switch.setChecked(BoostMediaGain.Enable.getValue() == connected_comdex_device.getBoostMediaGain().getValue());

            final BoostMediaVolumeSwitchCheckedChangeListener boost_media_volume_listener = new BoostMediaVolumeSwitchCheckedChangeListener();

            boost_media_volume_switch.setOnCheckedChangeListener(boost_media_volume_listener);
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        // Balances the two registrations made in onResume; the lifecycle keeps each onPause paired
        // with a preceding onResume.
        ComDexApplication.getAppContext().unregisterReceiver(mGattCDConnectionReceiver);
        ComDexApplication.getAppContext().unregisterReceiver(mGattBoostMediaVolumeReceiver);

        super.onPause();
    }

    private void checkCDState() {

        // Shows the CDRM settings row when a CDRM device is connected or the app is in demo mode,
        // and hides it otherwise.
        CDRMDevice cdrm_device = CDRMManager.getConnectedCdrmDevice();
        ApplicationState applicationState = ComDexManager.getApplicationState();

        // Example: no CDRM device while REEDY_TO_USE hides the row; no CDRM device during
        // START_DEMO still shows it.
        if ((cdrm_device == null) && ApplicationState.START_DEMO != applicationState) {
            cdrm_settings_layout.setVisibility(View.GONE);
        } else {
            cdrm_settings_layout.setVisibility(View.VISIBLE);
        }
    }

    private final BroadcastReceiver mGattCDConnectionReceiver = new BroadcastReceiver() {

        // Each of the four connection actions leads to the same recheck, so connecting or
        // disconnecting either device type refreshes the CDRM row.
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (ComDexManager.ACTION_GATT_DEVICE_READY.equals(action)) {
                checkCDState();
            }
            else if (ComDexManager.ACTION_GATT_DISCONNECTED.equals(action)) {
                checkCDState();
            }
            else if (CDRMManager.ACTION_GATT_DEVICE_READY.equals(action)) {
                checkCDState();
            }
            else if (CDRMManager.ACTION_GATT_DISCONNECTED.equals(action)) {
                checkCDState();
            }
        }
    };

    private static IntentFilter makeGattCDConnectionFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // Combines ready and disconnected actions from both the CDRM and the ComDex manager into
        // one filter for mGattCDConnectionReceiver.
        intentFilter.addAction(CDRMManager.ACTION_GATT_DEVICE_READY);
        intentFilter.addAction(CDRMManager.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ComDexManager.ACTION_GATT_DEVICE_READY);
        intentFilter.addAction(ComDexManager.ACTION_GATT_DISCONNECTED);

        return intentFilter;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Clears this fragment's own target with request code -1 before its state is saved.
        setTargetFragment(null, -1);
    }

    private void sendAppStatusBroadcast(
            ApplicationState application_state) {

        // Carries the new state as a Parcelable extra under EXTRA_APPLICATION_STATE.
        Intent intent = new Intent(ComDexManager.ACTION_APPLICATION_STATE_CHANGED);

        intent.putExtra(GattManagerCallbacks.EXTRA_APPLICATION_STATE, (Parcelable) application_state);
        getActivity().sendBroadcast(intent);
    }

    // True when the firmware version is not older than MIN_FW_VERSION_FOR_BOOST
    private boolean showBoostItem(String firmware_version) {

        // Both versions are split on dots and compared as integers, most significant part first;
        // the first unequal part decides.
        StringTokenizer st_fw_version = new StringTokenizer(firmware_version, ".");
        StringTokenizer st_min_fw_version = new StringTokenizer(MIN_FW_VERSION_FOR_BOOST, ".");

        boolean boost_supported = true;

        while ((st_fw_version.hasMoreElements()) && (st_min_fw_version.hasMoreElements())) {

            int fw_version = 0, min_fw_version = 0;

            try {
                // A part that is not a plain integer, such as in "1.x", makes the method return
                // false and the boost row is hidden.
                fw_version = Integer.valueOf(st_fw_version.nextElement().toString());
                min_fw_version = Integer.valueOf(st_min_fw_version.nextElement().toString());
            } catch(NumberFormatException e) {
                return false;
            }

            // Example: "1.3.0" gives 1 = 1, then 3 > 2 and breaks with true; "1.2.50" gives 1 = 1,
            // 2 = 2, then 50 < 51 and returns false.
            if (fw_version > min_fw_version) {
                break;
            } else if (fw_version < min_fw_version) {
                boost_supported = false;
                break;
            }
        }

        return boost_supported;
    }

    private static IntentFilter makeGattBoostMediaVolumeFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ComDexManager.ACTION_GATT_BOOST_MEDIA_VOLUME);

        return intentFilter;
    }

    private final BroadcastReceiver mGattBoostMediaVolumeReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (ComDexManager.ACTION_GATT_BOOST_MEDIA_VOLUME.equals(action)) {

                // A missing extra reads as 0; values that BoostMediaGain.getStatusByValue does not
                // map give null, and the broadcast is then ignored.
                int boost_media_volume_status_number = intent.getIntExtra(GattManagerCallbacks.EXTRA_DATA, 0);
                BoostMediaGain boost_media_volume_status = BoostMediaGain.getStatusByValue(boost_media_volume_status_number);

                if (boost_media_volume_status == null) {
                    return;
                }

                ComDexDevice connectedComDexDevice = ComDexManager.getConnectedComDexDevice();
                if (connectedComDexDevice != null) {
                    // Caches the reported gain on the connected device so onResume can restore the
                    // switch later.
                    connectedComDexDevice.setBoostMediaGain(boost_media_volume_status);
                }

                // The listener is removed first so setChecked below only mirrors the device state
                // and does not write it back.
                boost_media_volume_switch.setOnCheckedChangeListener(null);

                switch (boost_media_volume_status) {

                    case Enable:{
                        boost_media_volume_switch.setChecked(true);
                        break;
                    }
                    case Disable:{
                        boost_media_volume_switch.setChecked(false);
                        break;
                    }
                    // Any other BoostMediaGain value leaves the switch as it was.
                    default:
                        break;
                }

                final BoostMediaVolumeSwitchCheckedChangeListener boost_media_volume_listener = new BoostMediaVolumeSwitchCheckedChangeListener();

                // A fresh listener is attached so later user toggles are sent to the device again.
                boost_media_volume_switch.setOnCheckedChangeListener(boost_media_volume_listener);

            }
        }
    };

    /**
     * Handles a user change of the boost switch according to the application state: in demo it
     * only updates the cached device value, and when ready it writes to the device.
     */
    private class BoostMediaVolumeSwitchCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ApplicationState applicationState = ComDexManager.getApplicationState();
            ComDexDevice connected_comdex_device = ComDexManager.getConnectedComDexDevice();

            // In demo mode the change is kept locally only when the connected device's current
            // profile is DEMO; nothing is sent over Bluetooth.
            if ((ApplicationState.START_DEMO == applicationState) &&
                    (connected_comdex_device != null) &&
                    (ProfileStatus.DEMO == connected_comdex_device.getCurrentProfile())) {

                if (true == isChecked) {
                    connected_comdex_device.setBoostMediaGain(BoostMediaGain.Enable);
                } else {
                    connected_comdex_device.setBoostMediaGain(BoostMediaGain.Disable);
                }
            }

            // Writes happen only in REEDY_TO_USE; in any other state, apart from the demo case
            // above, the toggle changes only the switch.
            if (ApplicationState.REEDY_TO_USE == applicationState) {

                if (true == isChecked) {
                    // Writes the Enable value to the boost characteristic of the ComDex service
                    // and records the choice as a user property.
                    BluetoothHelper.getInstance().
                            invokeCharacteristic(ComDexServiceAttributes.DORNEVIA_COMDEX,
                                    ComDexCharacteristicAttributes.BOOST_MEDIA_VOLUME,
                                    BoostMediaGain.Enable.getValue());

                    FirebaseAnalytics.getInstance(getContext()).setUserProperty(Constants.BOOST_MEDIA_VOLUME, Constants.YES);
                } else {
                    BluetoothHelper.getInstance().
                            invokeCharacteristic(ComDexServiceAttributes.DORNEVIA_COMDEX,
                                    ComDexCharacteristicAttributes.BOOST_MEDIA_VOLUME,
                                    BoostMediaGain.Disable.getValue());

                    FirebaseAnalytics.getInstance(getContext()).setUserProperty(Constants.BOOST_MEDIA_VOLUME, Constants.NO);
                }

                // After the write, the same characteristic is invoked again without a value.
                BluetoothHelper.getInstance().
                        invokeCharacteristic(ComDexServiceAttributes.DORNEVIA_COMDEX,
                                ComDexCharacteristicAttributes.BOOST_MEDIA_VOLUME);
            }
        }
    }
}
