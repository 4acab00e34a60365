/*
 * Shows the program-selection screen for a connected ComDex device and sends its program commands
 * over Bluetooth GATT. onCreateView wires the button: a tap writes NEXT_PROGRAM and a long press
 * writes CHANGE_PROGRAM_MODE, each to the PI_COMMAND characteristic and each followed by a
 * Firebase event. The free-focus row swaps in a FreeFocusFragment. updateGui enables or greys out
 * the controls by the device's current audio profile. A battery warning icon reflects the lower of
 * the ComDex and CDRM levels. The broadcast receiver is registered in onResume and removed in
 * onPause, and it reruns these updates as GATT broadcasts arrive.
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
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
import com.dornevia.comdex.model.ProfileStatus;
import com.dornevia.comdex.ui.custom.ComDexButtonView;

public class ProgramFragment extends BaseFragment {
    private static final String TAG = "ProgramFragment";
    private ImageView battery_info_img;
    private LinearLayout battery_layout;
    /**
     * Package-private and assigned only in onCreateView; updateGui toggles its clickability, so
     * updateGui must not run before the view has been created.
     */
    LinearLayout freeFocusLayout;
    private ImageView item_free_focus;
    private ImageView item_arrow_right;
    private TextView hold_to_select_deselect_z_txt;
    private TextView next_program_txt;

    private TextView item_free_focus_title;
    private View top_line;
    private View bottom_line;
    private ComDexButtonView next_program_comdex_btn;
    /**
     * Set in onCreate, before any view exists, so both button handlers can log events with it.
     */
    private FirebaseAnalytics mFirebaseAnalytics;


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && getView() != null) {
            clearBackStack();
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            updateActionBar(activity);
            SharedPreferences settings = getActivity().getSharedPreferences( Constants.PREFS_NAME, Context.MODE_PRIVATE);
            boolean keep_help_text = settings.getBoolean( Constants.KEEP_HELP_TEXT, true);
            boolean show_zen_text = settings.getBoolean( Constants.ZEN_PROGRAM, false);

            if (!keep_help_text){
                next_program_txt.setEnabled(false);
                hold_to_select_deselect_z_txt.setEnabled(false);
            }
            else {
                next_program_txt.setEnabled(true);
                if (!show_zen_text)
                    hold_to_select_deselect_z_txt.setEnabled(false);
                else
                    hold_to_select_deselect_z_txt.setEnabled(true);
            }
        }
    }

    /**
     * A null activity (fragment detached) does nothing. Otherwise it relies on the activity's
     * custom action bar view containing title and wave_and_statusinfo_layout. It blanks the title,
     * shows the status area and broadcasts a full-width request to whoever listens for
     * ACTION_BAR_WIDTH_CHANGE.
     */
    public void updateActionBar(AppCompatActivity activity) {
        if (activity != null) {
            android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
            View v = actionBar.getCustomView();
            TextView title = (TextView) v.findViewById(R.id.title);
            title.setText(R.string.empty);
            RelativeLayout wave_and_statusinfo_layout = (RelativeLayout) v.findViewById(R.id.wave_and_statusinfo_layout);
            wave_and_statusinfo_layout.setVisibility(View.VISIBLE);
            // update actionbar width
            Intent intent = new Intent( ActionBarStatus.ACTION_BAR_WIDTH_CHANGE);
            // The cast picks the putExtra(String, Parcelable) overload, so WIDTH_FULL must be
            // Parcelable at runtime or this throws ClassCastException.
            intent.putExtra( ActionBarStatus.ACTION_BAR_WIDTH_EXTRA, (Parcelable) ActionBarStatus.WIDTH_FULL);
            activity.sendBroadcast(intent);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.program_layout, container, false);
        // Read once here and used only for the battery block further down, so a state change while
        // the view is being built is not seen until onResume.
        ApplicationState applicationState = ComDexManager.getApplicationState();

        battery_info_img = (ImageView) rootView.findViewById(R.id.battery_info_img);
        battery_layout = rootView.findViewById(R.id.comdex_battery_layout);

        next_program_comdex_btn = rootView.findViewById(R.id.next_program_comdex_btn);
        next_program_comdex_btn.setResources(R.drawable.next_program_btn_active, R.drawable.next_program_long_btn_alt, R.drawable.next_program_long_btn, R.drawable.next_program_icons);
        next_program_txt = (TextView) rootView.findViewById(R.id.next_program_txt);
        hold_to_select_deselect_z_txt = (TextView) rootView.findViewById(R.id.hold_to_select_deselect_z_txt);
        top_line = rootView.findViewById(R.id.top_line);
        bottom_line = rootView.findViewById(R.id.bottom_line);
        item_free_focus = rootView.findViewById(R.id.item_free_focus);
        item_arrow_right = rootView.findViewById(R.id.item_arrow_right);
        item_free_focus_title = rootView.findViewById(R.id.item_free_focus_title);

        // Next program ComDex button Click listener
        IComDexButtonActionHandler comDexButtonActionHandler = new IComDexButtonActionHandler() {
            @Override
            public void onLongClick(View v) {
                Log.i(TAG, "ACTION GATT:CHANGE PROGRAM MODE");
                ApplicationState applicationState = ComDexManager.getApplicationState();
                if (ApplicationState.REEDY_TO_USE == applicationState) {
                    ComDexDevice comDexDevice = ComDexManager.getConnectedComDexDevice();
                    if (comDexDevice != null) {
                        BluetoothHelper.getInstance().invokeCharacteristic(ComDexServiceAttributes.DORNEVIA_COMDEX, ComDexCharacteristicAttributes.PI_COMMAND, ComDexValues.CHANGE_PROGRAM_MODE);
                        // FIREBASE ANALYTICS
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.PROGRAM);
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.CHANGE_PROGRAM_MODE);
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.CHANGE_PROGRAM_NORMAL_ZEN);
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    }
                }
            }

            @Override
            public void onClick(View v) {
                Log.i(TAG, "ACTION GATT:SELECT PROGRAM");
                ApplicationState applicationState = ComDexManager.getApplicationState();
                if (ApplicationState.REEDY_TO_USE == applicationState) {
                    Log.i(TAG, "ACTION GATT:SELECT NEXT PROGRAM");
                    BluetoothHelper.getInstance().invokeCharacteristic(ComDexServiceAttributes.DORNEVIA_COMDEX, ComDexCharacteristicAttributes.PI_COMMAND, ComDexValues.NEXT_PROGRAM);
                    // FIREBASE ANALYTICS
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.PROGRAM);
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.NEXT_PROGRAM);
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_NEXT_PROGRAM);
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                }
            }
        };
        next_program_comdex_btn.setComDexButtonActionHandler(comDexButtonActionHandler);

        // Free Focus Layout Click
        freeFocusLayout = rootView.findViewById(R.id.free_focus_layout);
        freeFocusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the program frame's content with a fresh FreeFocusFragment, using this
                // fragment as its target with request code 1. No fragment-manager back stack entry
                // is added; instead MainActivity's own list records this fragment, and
                // clearBackStack empties that list whenever this page becomes visible.
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment targetFragment = new FreeFocusFragment();
                targetFragment.setTargetFragment(ProgramFragment.this, 1);
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                fragmentTransaction.replace(R.id.content_program_frame, targetFragment);
                fragmentTransaction.commit();
                ((MainActivity) getActivity()).addBackContentFragment(ProgramFragment.this);
            }
        });

        // Same help-text rule as in setUserVisibleHint; the two copies must stay identical or the
        // text state will differ between first display and later page switches.
        SharedPreferences settings = getActivity().getSharedPreferences( Constants.PREFS_NAME, Context.MODE_PRIVATE);
        boolean keep_help_text = settings.getBoolean( Constants.KEEP_HELP_TEXT, true);
        boolean show_zen_text = settings.getBoolean( Constants.ZEN_PROGRAM, false);

        if (!keep_help_text) {
            next_program_txt.setEnabled(false);
            hold_to_select_deselect_z_txt.setEnabled(false);
        } else {
            next_program_txt.setEnabled(true);
            if (!show_zen_text)
                hold_to_select_deselect_z_txt.setEnabled(false);
            else
                hold_to_select_deselect_z_txt.setEnabled(true);
        }

        // Profile-based enabling runs before the battery check, so the controls are set even when
        // no battery level is known.
        updateGui();

        ComDexDevice comDexDevice = ComDexManager.getConnectedComDexDevice();
        // The battery icon is evaluated only when the app is ready and a ComDex device is
        // connected; otherwise level 0 is shown, the same image as a level above 20, and the
        // battery row is not clickable.
        if (ApplicationState.REEDY_TO_USE == applicationState && comDexDevice != null) {
            CDRMDevice cdrmDevice = CDRMManager.getConnectedCdrmDevice();
            // The CDRM device is optional; a null level makes updateBatteryInfoStatus use the
            // ComDex level alone.
            Integer cdrmLevel = cdrmDevice!=null? cdrmDevice.getBatteryLevel():null;
            updateBatteryInfoStatus(comDexDevice.getBatteryLevel(), cdrmLevel);
        } else {
            battery_info_img.setImageLevel(0);
            battery_layout.setOnClickListener(null);
        }

        // Covers the case where the visibility hint arrived before the view existed and
        // setUserVisibleHint skipped its work.
        if (getUserVisibleHint()) {
            clearBackStack();
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            updateActionBar(activity);
        }

        return rootView;
    }


    /**
     * A2DP, HFP and CDRM_STREAMING disable the button and free-focus row and grey the lines and
     * title; every other profile re-enables them. With no device or no known profile, only the two
     * help texts are marked selected and all other views keep whatever state they last had.
     */
    private void updateGui() {
        ComDexDevice comDexDevice = ComDexManager.getConnectedComDexDevice();
        if (comDexDevice != null && comDexDevice.getCurrentProfile() != null) {
            ProfileStatus profileStatus = comDexDevice.getCurrentProfile();
            switch (profileStatus) {
                case A2DP:
                case HFP:
                case CDRM_STREAMING:
                    next_program_comdex_btn.setEnabled(false);
                    next_program_txt.setSelected(false);
                    hold_to_select_deselect_z_txt.setSelected(false);
                    top_line.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.disable_color));
                    bottom_line.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.disable_color));
                    item_free_focus.setEnabled(false);
                    item_arrow_right.setEnabled(false);
                    item_free_focus_title.setTextColor(ContextCompat.getColor(getContext(), R.color.disable_color));
                    freeFocusLayout.setClickable(false);
                    break;
                default:
                    next_program_txt.setSelected(true);
                    hold_to_select_deselect_z_txt.setSelected(true);
                    next_program_comdex_btn.setEnabled(true);
                    top_line.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.line_color));
                    bottom_line.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.line_color));
                    item_free_focus.setEnabled(true);
                    item_arrow_right.setEnabled(true);
                    item_free_focus_title.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
                    freeFocusLayout.setClickable(true);
                    break;
            }
        } else {
            next_program_txt.setSelected(true);
            hold_to_select_deselect_z_txt.setSelected(true);
        }
    }

    @Override
    public void onResume() {
        // Broadcasts sent while paused are missed because the receiver is unregistered, so the
        // screen is rebuilt from the managers' current state before listening again.
        updateGui();

        ComDexDevice comDexDevice = ComDexManager.getConnectedComDexDevice();
        ApplicationState applicationState = ComDexManager.getApplicationState();
        if (ApplicationState.REEDY_TO_USE == applicationState && comDexDevice != null) {
            CDRMDevice cdrmDevice = CDRMManager.getConnectedCdrmDevice();
            Integer cdrmLevel = cdrmDevice!=null? cdrmDevice.getBatteryLevel():null;
            updateBatteryInfoStatus(comDexDevice.getBatteryLevel(), cdrmLevel);
        } else {
            battery_info_img.setImageLevel(0);
            battery_layout.setOnClickListener(null);
        }

        // Registered on the application context; onPause must unregister from the same context, or
        // the next onResume would register the receiver a second time.
        ComDexApplication.getAppContext().registerReceiver(mGattProgramReceiver, makeGattProgramFilter());
        super.onResume();
    }

    @Override
    public void onPause() {
        ComDexApplication.getAppContext().unregisterReceiver(mGattProgramReceiver);
        super.onPause();
    }

    private void clearBackStack() {
        ((MainActivity) getActivity()).clearBackContentFragmentStack();
    }

    /**
     * The two battery actions carry one device's new level in EXTRA_DATA, which becomes 0 if the
     * extra is absent and then shows the lowest icon. It is paired with the other device's cached
     * level. A profile change reruns updateGui. The connected and disconnected actions in the
     * filter reach no branch here and change nothing.
     */
    private final BroadcastReceiver mGattProgramReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ( ComDexManager.ACTION_GATT_BATTERY_LEVEL.equals(action)) {
                // ComDex battery level
                int value = intent.getIntExtra( GattManagerCallbacks.EXTRA_DATA, 0);
                CDRMDevice cdrmDevice = CDRMManager.getConnectedCdrmDevice();
                updateBatteryInfoStatus(value, cdrmDevice!=null? cdrmDevice.getBatteryLevel():null);
            } else if ( CDRMManager.ACTION_GATT_BATTERY_LEVEL.equals(action)){
                // CDRM battery level
                int value = intent.getIntExtra( GattManagerCallbacks.EXTRA_DATA, 0);
                ComDexDevice comDexDevice = ComDexManager.getConnectedComDexDevice();
                updateBatteryInfoStatus(comDexDevice!=null? comDexDevice.getBatteryLevel():null, value);
            } else if ( ComDexManager.ACTION_GATT_CURRENT_PROFILE.equals(action)) {
                updateGui();
            }
        }
    };


    /**
     * Both null returns without touching the icon or listener. Otherwise the lower known level
     * picks the image: above 20 gives level 0 with no click; 6 to 20 gives level 1; 5 or less
     * gives level 2. Levels 1 and 2 make the row clickable. For example, ComDex 40 and CDRM 12
     * give 12, so image level 1 with a listener.
     */
    private void updateBatteryInfoStatus(Integer comdexLevel, Integer cdrmLevel) {
        if(cdrmLevel == null && comdexLevel == null){
            return;
        }
        // lowest of the known levels
        int batteryLevel = cdrmLevel==null?comdexLevel:(comdexLevel==null?cdrmLevel:(comdexLevel>=cdrmLevel?cdrmLevel:comdexLevel));
        // Battery info
        if (batteryLevel > 20) {
            battery_info_img.setImageLevel(0);
            battery_layout.setOnClickListener(null);
        } else if( (batteryLevel <= 20) && (batteryLevel > 5)) {
            battery_info_img.setImageLevel(1);
            setBatteryClickListener();
        } else if (batteryLevel <= 5){
            battery_info_img.setImageLevel(2);
            setBatteryClickListener();
        }
    }

    /**
     * Each call installs a new listener that replaces the previous one. Tapping starts
     * MainActivity with EXTRA_STATUS_FRAGMENT set to true.
     */
    private void setBatteryClickListener(){
        battery_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent batteryInfoIntent = new Intent(getContext(), MainActivity.class);
                batteryInfoIntent.putExtra(MainActivity.EXTRA_STATUS_FRAGMENT, true);
                startActivity(batteryInfoIntent);
                Log.i(TAG, "StatusFragment");
            }
        });
    }

    /**
     * Built fresh on each onResume; it lists the three actions the receiver handles plus ComDex
     * connect and disconnect.
     */
    private static IntentFilter makeGattProgramFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ComDexManager.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ComDexManager.ACTION_GATT_CONNECTED);
        intentFilter.addAction(ComDexManager.ACTION_GATT_CURRENT_PROFILE);
        intentFilter.addAction(ComDexManager.ACTION_GATT_BATTERY_LEVEL);
        intentFilter.addAction(CDRMManager.ACTION_GATT_BATTERY_LEVEL);

        return intentFilter;
    }
}
