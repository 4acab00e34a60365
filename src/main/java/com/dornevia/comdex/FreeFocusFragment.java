/*
 * Shows a screen of five direction buttons (omni, left, right, front, back) for a connected ComDex
 * device and sends the chosen direction over Bluetooth GATT. A press reaches onCheckedChanged,
 * which writes the command through writeValue, marks the pick through setGui and logs a Firebase
 * event. updateGui enables or greys out every control from the device's current profile, and
 * updateBatteryInfoStatus sets a battery warning icon from the lower of the ComDex and CDRM
 * levels. Both run when the view is built and again in onResume, and mGattProgramReceiver re-runs
 * them on profile and battery broadcasts only between onResume and onPause, the window in which it
 * is registered.
 */
package com.dornevia.comdex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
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
import com.dornevia.comdex.model.ProfileStatus;
import com.dornevia.comdex.ui.custom.FloatingActionButton;

public class FreeFocusFragment extends BaseFragment implements FloatingActionButton.OnCheckedChangeListener {
    private static final String TAG = FreeFocusFragment.class.getSimpleName();
    /**
     * The five direction buttons; this fragment listens to each one, and setGui keeps at most one
     * of them marked selected.
     */
    private FloatingActionButton focus_omni, focus_right, focus_left, focus_back, focus_front;
    /**
     * Labels beside the buttons; each is selected and enabled together with its button.
     */
    private TextView select_direction_txt, left_txt, right_txt, front_txt, back_txt;
    private ImageView battery_info_img,info_Img;
    private LinearLayout battery_layout;
    /**
     * The label paired with focus_omni; it is looked up from R.id.omni_txt, and setGui and
     * updateGui handle it as the omni label.
     */
    private ImageView home_img;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before any view exists, so onCheckedChanged can log through it.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        View inflatedView = pInflater.inflate(R.layout.free_focus_layout, pContainer, false);
        ApplicationState applicationState = ComDexManager.getApplicationState();
        battery_info_img = inflatedView.findViewById(R.id.battery_info_img);
        battery_layout = inflatedView.findViewById(R.id.comdex_battery_layout);
        focus_omni = inflatedView.findViewById(R.id.focus_omni);
        focus_omni.setOnCheckedChangeListener(this);
        focus_right = inflatedView.findViewById(R.id.focus_right);
        focus_right.setOnCheckedChangeListener(this);
        focus_left = inflatedView.findViewById(R.id.focus_left);
        focus_left.setOnCheckedChangeListener(this);
        focus_back = inflatedView.findViewById(R.id.focus_back);
        focus_back.setOnCheckedChangeListener(this);
        focus_front = inflatedView.findViewById(R.id.focus_front);
        focus_front.setOnCheckedChangeListener(this);
        select_direction_txt = inflatedView.findViewById(R.id.select_direction_txt);
        home_img = inflatedView.findViewById(R.id.omni_txt);
        left_txt = inflatedView.findViewById(R.id.left_txt);
        right_txt = inflatedView.findViewById(R.id.right_txt);
        front_txt = inflatedView.findViewById(R.id.front_txt);
        back_txt = inflatedView.findViewById(R.id.back_txt);
        info_Img=inflatedView.findViewById(R.id.info_image);
        info_Img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment newFragment = new InfoDialogFragment();
                newFragment.show(getActivity().getSupportFragmentManager(), "FreeFocusFragment");
            }
        });
        // Assumes the host is an AppCompatActivity with a custom action bar view holding title and
        // wave_and_statusinfo_layout; otherwise the cast or the findViewById results fail.
        View actionBarView = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();
        TextView mainTitleView = actionBarView.findViewById(R.id.title);
        mainTitleView.setText(R.string.choose_direction);
        RelativeLayout wave_statusLayout=actionBarView.findViewById(R.id.wave_and_statusinfo_layout);
        wave_statusLayout.setVisibility(View.GONE);
        // Broadcasts that the action bar should not take full width; WIDTH_NOT_FULL is cast to
        // Parcelable so the Parcelable overload of putExtra is chosen.
        Intent changeActionIntent = new Intent(ActionBarStatus.ACTION_BAR_WIDTH_CHANGE);
        changeActionIntent.putExtra(ActionBarStatus.ACTION_BAR_WIDTH_EXTRA, (Parcelable) ActionBarStatus.WIDTH_NOT_FULL);
        getActivity().sendBroadcast(changeActionIntent);
        // Must run after every button and label field above is bound, since updateGui touches all
        // of them.
        updateGui();
        ComDexDevice connectedComDexDevice = ComDexManager.getConnectedComDexDevice();
        // Same battery setup as in onResume: the icon is only computed when the device is ready
        // and connected; otherwise it is reset to level 0 with no click action.
        if (ApplicationState.REEDY_TO_USE == applicationState && connectedComDexDevice != null) {
            CDRMDevice connectedCdrmDevice = CDRMManager.getConnectedCdrmDevice();
            updateBatteryInfoStatus(connectedComDexDevice.getBatteryLevel(), connectedCdrmDevice != null ? connectedCdrmDevice.getBatteryLevel() : null);
        } else {
            battery_info_img.setImageLevel(0);
            battery_layout.setOnClickListener(null);
        }
        return inflatedView;
    }

    /**
     * Reads the connected device's current profile. A2DP, HFP and CDRM_STREAMING clear every
     * selection and disable all controls, so no direction can be picked during those profiles. Any
     * other profile re-enables everything but does not restore a selection. With no connected
     * device or a null profile nothing is changed, so the controls keep their previous state.
     */
    private void updateGui() {
        ComDexDevice connectedComDexDevice = ComDexManager.getConnectedComDexDevice();
        if (connectedComDexDevice != null && connectedComDexDevice.getCurrentProfile() != null) {
            ProfileStatus currentProfile = connectedComDexDevice.getCurrentProfile();
            switch (currentProfile) {
                case A2DP:
                case HFP:
                case CDRM_STREAMING:
                    // Unselect all
                    focus_omni.setSelected(false);
                    focus_left.setSelected(false);
                    focus_right.setSelected(false);
                    focus_front.setSelected(false);
                    focus_back.setSelected(false);

                    // Disable
                    focus_omni.setEnabled(false);
                    focus_left.setEnabled(false);
                    focus_right.setEnabled(false);
                    focus_front.setEnabled(false);
                    focus_back.setEnabled(false);
                    home_img.setSelected(false);
                    front_txt.setSelected(false);
                    back_txt.setSelected(false);
                    left_txt.setSelected(false);
                    right_txt.setSelected(false);
                    home_img.setEnabled(false);
                    front_txt.setEnabled(false);
                    back_txt.setEnabled(false);
                    left_txt.setEnabled(false);
                    right_txt.setEnabled(false);
                    select_direction_txt.setEnabled(false);
                    info_Img.setEnabled(false);
                    break;
                default:
                    // Enable
                    focus_omni.setEnabled(true);
                    focus_left.setEnabled(true);
                    focus_right.setEnabled(true);
                    focus_front.setEnabled(true);
                    focus_back.setEnabled(true);
                    home_img.setEnabled(true);
                    front_txt.setEnabled(true);
                    back_txt.setEnabled(true);
                    left_txt.setEnabled(true);
                    right_txt.setEnabled(true);
                    select_direction_txt.setEnabled(true);
                    info_Img.setEnabled(true);
                    break;
            }
        }
    }

    /**
     * Does nothing unless the application state is REEDY_TO_USE, so a press made at any other time
     * sends nothing and gives no feedback. Otherwise it makes two writes to the PI_COMMAND
     * characteristic of the DORNEVIA_COMDEX service.
     */
    private void writeValue(byte[] value) {

        ApplicationState applicationState = ComDexManager.getApplicationState();
        if (ApplicationState.REEDY_TO_USE == applicationState) {
            // Room ON
            BluetoothHelper.getInstance().invokeCharacteristic(ComDexServiceAttributes.DORNEVIA_COMDEX,
                    ComDexCharacteristicAttributes.PI_COMMAND, ComDexValues.ROOM_ON);
            // The direction command comes second, after ROOM_ON, on every call.
            BluetoothHelper.getInstance().invokeCharacteristic(ComDexServiceAttributes.DORNEVIA_COMDEX,
                    ComDexCharacteristicAttributes.PI_COMMAND, value);
        }
    }

    @Override
    public void onResume() {
        // Refreshes controls and battery on each resume, since profile or battery broadcasts sent
        // while paused were not received.
        updateGui();
        ComDexDevice connectedComDexDevice = ComDexManager.getConnectedComDexDevice();
        // The battery indicator here is gated on the current application state.
        ApplicationState applicationState = ComDexManager.getApplicationState();
        if (ApplicationState.REEDY_TO_USE == applicationState && connectedComDexDevice != null) {
            CDRMDevice connectedCdrmDevice = CDRMManager.getConnectedCdrmDevice();
            updateBatteryInfoStatus(connectedComDexDevice.getBatteryLevel(), connectedCdrmDevice != null ? connectedCdrmDevice.getBatteryLevel() : null);
        } else {
            battery_info_img.setImageLevel(0);
            battery_layout.setOnClickListener(null);
        }
        // Registered on the application context, not the activity, so it must be unregistered on
        // the same context in onPause; the resume/pause pairing keeps one registration at a time.
        ComDexApplication.getAppContext().registerReceiver(mGattProgramReceiver, makeGattProgramFilter());
        super.onResume();
    }

    @Override
    public void onPause() {
        // Must pair with the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        ComDexApplication.getAppContext().unregisterReceiver(mGattProgramReceiver);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Clears any target fragment before the state is saved, so no reference to a target
        // fragment is written into the saved state.
        setTargetFragment(null, -1);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCheckedChanged(FloatingActionButton fabView, boolean isChecked) {
        // Only the newly checked button acts. The unchecks that setGui makes on the other buttons
        // arrive with isChecked false and are ignored here, so each press writes exactly one
        // direction command.
        if (isChecked) {
            switch (fabView.getId()) {
                case R.id.focus_omni:
                    writeValue(ComDexValues.FREE_FOCUS_OMNI);
                    // First button and first label become selected, the other four pairs are
                    // cleared; for omni that clears left, right, front and back.
                    setGui(focus_omni, focus_left, focus_right, focus_front, focus_back, home_img, left_txt, right_txt, front_txt, back_txt);
                    // Google Analytics
                    Bundle omnibundle = new Bundle();
                    // Every case logs SELECT_CONTENT with CONTENT_TYPE FREE_FOCUS, and only
                    // ITEM_ID and ITEM_NAME name the direction.
                    omnibundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.FREE_FOCUS);
                    omnibundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.FOCUS_MASTER);
                    omnibundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_FOCUS_MASTER);
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, omnibundle);
                    break;

                case R.id.focus_right:
                    writeValue(ComDexValues.FREE_FOCUS_RIGHT);
                    setGui(focus_right, focus_omni, focus_left, focus_front, focus_back, right_txt, home_img, left_txt, front_txt, back_txt);
                    // Google Analytics
                    Bundle rightbundle = new Bundle();
                    rightbundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.FREE_FOCUS);
                    rightbundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.FOCUS_RIGHT);
                    rightbundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_FOCUS_RIGHT);
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, rightbundle);
                    break;

                case R.id.focus_left:
                    writeValue(ComDexValues.FREE_FOCUS_LEFT);
                    setGui(focus_left, focus_omni, focus_right, focus_front, focus_back, left_txt, home_img, right_txt, front_txt, back_txt);
                    // Google Analytics
                    Bundle leftbundle = new Bundle();
                    leftbundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.FREE_FOCUS);
                    leftbundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.FOCUS_LEFT);
                    leftbundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_FOCUS_LEFT);
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, leftbundle);
                    break;

                case R.id.focus_back:
                    // The back button sends the REAR command and logs the REVERSE constants.
                    writeValue(ComDexValues.FREE_FOCUS_REAR);
                    setGui(focus_back, focus_omni, focus_left, focus_right, focus_front, back_txt, home_img, left_txt, right_txt, front_txt);
                    // Google Analytics
                    Bundle rearbundle = new Bundle();
                    rearbundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.FREE_FOCUS);
                    rearbundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.FOCUS_REVERSE);
                    rearbundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_FOCUS_REVERSE);
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, rearbundle);
                    break;

                case R.id.focus_front:
                    writeValue(ComDexValues.FREE_FOCUS_FRONT);
                    setGui(focus_front, focus_back, focus_omni, focus_left, focus_right, front_txt, home_img, left_txt, right_txt, back_txt);
                    // Google Analytics
                    Bundle frontbundle = new Bundle();
                    frontbundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.FREE_FOCUS);
                    frontbundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.FOCUS_FRONT);
                    frontbundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_FOCUS_FRONT);
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, frontbundle);
                    break;
            }
        }
    }

    /**
     * Marks one button and its label as selected and clears the other four of each. The selected
     * button's checked state is left as the user set it, while the others are also unchecked so
     * they can fire again on the next press. The order of the four deselect arguments does not
     * matter, but the first button must be paired with the first label.
     */
    private void setGui(FloatingActionButton select, FloatingActionButton deselect_1, FloatingActionButton deselect_2, FloatingActionButton deselect_3, FloatingActionButton deselect_4, View select_txt, View deselect_txt_1, View deselect_txt_2, View deselect_txt_3, View deselect_txt_4) {
        select.setSelected(true);
        deselect_1.setSelected(false);
        deselect_1.setChecked(false);
        deselect_2.setSelected(false);
        deselect_2.setChecked(false);
        deselect_3.setSelected(false);
        deselect_3.setChecked(false);
        deselect_4.setSelected(false);
        deselect_4.setChecked(false);
        select_txt.setSelected(true);
        deselect_txt_1.setSelected(false);
        deselect_txt_2.setSelected(false);
        deselect_txt_3.setSelected(false);
        deselect_txt_4.setSelected(false);

    }

    /**
     * Handles three broadcasts: a profile change re-runs updateGui, and each battery broadcast
     * supplies one fresh level while the other device's last known level is read from its manager.
     */
    private final BroadcastReceiver mGattProgramReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ComDexManager.ACTION_GATT_CURRENT_PROFILE.equals(action)) {
                updateGui();
            } else if (ComDexManager.ACTION_GATT_BATTERY_LEVEL.equals(action)) {
                // A missing extra reads as 0, which updateBatteryInfoStatus treats as critical
                // (level 2).
                final int batterylevel = intent.getIntExtra(GattManagerCallbacks.EXTRA_DATA, 0);
                CDRMDevice connectedCdrmDevice = CDRMManager.getConnectedCdrmDevice();
                updateBatteryInfoStatus(batterylevel, connectedCdrmDevice != null ? connectedCdrmDevice.getBatteryLevel() : null);
            } else if (CDRMManager.ACTION_GATT_BATTERY_LEVEL.equals(action)) {
                final int batterylevel = intent.getIntExtra(GattManagerCallbacks.EXTRA_DATA, 0);
                ComDexDevice connectedComDexDevice = ComDexManager.getConnectedComDexDevice();
                // When no ComDex device is connected, null is passed so only the CDRM level
                // counts.
                updateBatteryInfoStatus(connectedComDexDevice != null ? connectedComDexDevice.getBatteryLevel() : null, batterylevel);
            }
        }
    };

    /**
     * Both null leaves the icon and listener unchanged. Otherwise the lower level wins: ComDex 15
     * and CDRM 40 give 15. Above 20 shows image level 0 and removes the click action. 6 to 20
     * shows level 1, and 5 or below shows level 2; both of these make the battery area open the
     * status screen.
     */
    private void updateBatteryInfoStatus(Integer comdex_battery_level, Integer cdrm_battery_level) {
        if (cdrm_battery_level != null || comdex_battery_level != null) {
            int battery_level;
            if (cdrm_battery_level == null) {
                battery_level = comdex_battery_level;
            } else if (comdex_battery_level == null) {
                battery_level = cdrm_battery_level;
            } else {
                // Picks the minimum; when both are equal the CDRM value is used, which is the same
                // number.
                battery_level = comdex_battery_level >= cdrm_battery_level ? cdrm_battery_level : comdex_battery_level;
            }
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

    /**
     * A new listener is set on each low-battery update and replaces the previous one. Tapping
     * starts MainActivity with EXTRA_STATUS_FRAGMENT set to true.
     */
    private void setBatteryClickListener() {
        battery_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent statusIntent = new Intent(getContext(), MainActivity.class);
                statusIntent.putExtra(MainActivity.EXTRA_STATUS_FRAGMENT, true);
                startActivity(statusIntent);
                Log.i(TAG, "StatusFragment");
            }
        });
    }

    /**
     * The ComDex and CDRM battery actions are separate constants, and onReceive tells them apart;
     * dropping either from this filter stops updates from that device.
     */
    private static IntentFilter makeGattProgramFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ComDexManager.ACTION_GATT_CURRENT_PROFILE);
        intentFilter.addAction(ComDexManager.ACTION_GATT_BATTERY_LEVEL);
        intentFilter.addAction(CDRMManager.ACTION_GATT_BATTERY_LEVEL);
        return intentFilter;
    }

    /**
     * Public and static so the fragment manager can recreate it from its class after a
     * configuration change without a reference to the outer fragment.
     */
    public static class InfoDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final TextView message = new TextView(getActivity());
            final SpannableString s;
            s = new SpannableString(getString(R.string.info_freefocus_default));
            // Turns web addresses in the info text into link spans, and the LinkMovementMethod set
            // below makes those spans respond to taps.
            Linkify.addLinks(s, Linkify.WEB_URLS);
            message.setText(s);
            message.setMovementMethod(LinkMovementMethod.getInstance());
            // The OK listener is empty because pressing a dialog button already dismisses the
            // AlertDialog; setCancelable(true) also lets back or an outside tap close it.
            builder.setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            // Create the AlertDialog object and return it
            AlertDialog freeDialog = builder.create();
            // Sets the text view as content with 80 pixels of padding on every side; this must
            // happen on the created dialog before it is shown.
            freeDialog.setView(message, 80, 80, 80, 80);
            return freeDialog;
        }
    }
}
