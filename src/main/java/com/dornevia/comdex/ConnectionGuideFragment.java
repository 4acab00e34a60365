/*
 * Shows the ComDex connection guide and adapts its text and sections to the stored connection
 * mode, the caller's arguments and the connected device's firmware. onCreate logs a Firebase
 * SELECT_CONTENT event. onCreateView picks the switch-device text from the ConnectionMode saved in
 * shared preferences and scrolls to the change-mode section when asked. On Lollipop or later, with
 * firmware at or above the minimum version, it shows the reset section in place of the change-mode
 * one. showResetChapter compares the dotted versions part by part as integers.
 */
package com.dornevia.comdex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dornevia.comdex.gatt.comdex.ComDexManager;
import com.dornevia.comdex.model.ActionBarStatus;
import com.dornevia.comdex.model.ComDexDevice;
import com.dornevia.comdex.model.ConnectionMode;
import com.dornevia.comdex.model.Constants;

import java.util.StringTokenizer;

public class ConnectionGuideFragment extends BaseFragment {
    private static final String TAG = "ConnectionGuideFragment";
    /**
     * Compared numerically, one dot-separated part at a time, by showResetChapter, not as a
     * string.
     */
    private static final String MIN_FW_VERSION_FOR_RESSET_CHAPTER = "1.0.24";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.GUIDES);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.CONNECTION_GUIDE);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.OPEN_CONNECTION_GUIDE);
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.connection_guide, container, false);

        TextView switch_android_txt = (TextView) rootView.findViewById(R.id.switch_android_txt);
        SharedPreferences settings = getActivity().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to id 0 when nothing is saved; modes other than GREEN and BLUE keep the text
        // set in the layout.
        int connection_mode_id = settings.getInt(Constants.CONNECTION_MODE_ID, 0);
        final ConnectionMode connectionMode = ConnectionMode.getConnectionModeById(connection_mode_id);
        if (ConnectionMode.GREEN == connectionMode) {
            switch_android_txt.setText(R.string.switch_device_2);
        }
        else if (ConnectionMode.BLUE == connectionMode) {
            switch_android_txt.setText(R.string.switch_device_3);
        }

        View v = ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView();
        TextView titleTxtView = (TextView) v.findViewById(R.id.title);
        titleTxtView.setText(R.string.comdex_connection_guide);
        RelativeLayout sub_status_layout = (RelativeLayout) v.findViewById(R.id.wave_and_statusinfo_layout);
        sub_status_layout.setVisibility(View.GONE);

        // Arguments are optional, and without them, or without EXTRA_CHANGE_MODE set to true, the
        // scroll position is left alone.
        Bundle bundle = getArguments();
        if (bundle != null)  {
            boolean change_mode = bundle.getBoolean(Constants.EXTRA_CHANGE_MODE, false);
            if (change_mode) {
                ScrollView connection_guide_scroll = (ScrollView) rootView.findViewById(R.id.connection_guide_scroll);
                LinearLayout connection_guide_layout = (LinearLayout) rootView.findViewById(R.id.connection_guide_layout);
                LinearLayout change_mode_layout = (LinearLayout) rootView.findViewById(R.id.change_mode_layout);
                // Passing the change-mode section as the focused child makes the ScrollView scroll
                // it into view.
                connection_guide_scroll.requestChildFocus(connection_guide_layout, change_mode_layout);
            }
        }

        ComDexDevice comdexDevice =  ComDexManager.getConnectedComDexDevice();
        // With no connected device or no firmware version, both sections keep the visibility set
        // in the layout.
        if (comdexDevice != null && comdexDevice.getFirmwareVersionNumber() != null) {
            LinearLayout reset_device_layout = (LinearLayout) rootView.findViewById(R.id.reset_device);
            LinearLayout change_mode_layout = (LinearLayout) rootView.findViewById(R.id.change_mode_layout);
            // Both checks must pass; below Lollipop the reset section stays as in the layout even
            // with new firmware.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && showResetChapter(comdexDevice.getFirmwareVersionNumber())) {
                reset_device_layout.setVisibility(View.VISIBLE);
                change_mode_layout.setVisibility(View.GONE);
            }
        }

        Intent intent = new Intent(ActionBarStatus.ACTION_BAR_WIDTH_CHANGE);
        intent.putExtra(ActionBarStatus.ACTION_BAR_WIDTH_EXTRA, (Parcelable) ActionBarStatus.WIDTH_NOT_FULL);
        getActivity().sendBroadcast(intent);
        return rootView;
    }

    /**
     * This method detect if show Reset Device chapters, i.e. whether the
     * firmware version is not lower than the minimum version.
     */
    private boolean showResetChapter(String firmware_version) {
        StringTokenizer st_fw_version = new StringTokenizer(firmware_version, ".");
        StringTokenizer st_min_fw_version = new StringTokenizer(MIN_FW_VERSION_FOR_RESSET_CHAPTER, ".");
        // Stays true when every part of the minimum is matched, so "1.0.24" itself shows the chapter.
        boolean result = true;

        // Walks both versions part by part: the first greater part returns true, the first smaller
        // one ends as false, and equal parts continue. E.g. "1.0.30": 1=1, 0=0, 30>24, true;
        // "1.1": true at the second part; "0.9.99": false at the first.
        while (st_fw_version.hasMoreElements() && st_min_fw_version.hasMoreElements()) {
            int fw_version, min_fw_version;
            try {
                // A part that is not a plain integer, as in "1.0.beta", makes the method return
                // false.
                fw_version = Integer.valueOf((String) st_fw_version.nextElement());
                min_fw_version = Integer.valueOf((String) st_min_fw_version.nextElement());
            }
            catch (NumberFormatException nfe) {
                return false;
            }
            if (fw_version > min_fw_version) {
                // Any remaining parts are ignored once a part is greater, so "2" returns true here
                // despite having a single part.
                return true;
            }
            else if (fw_version < min_fw_version) {
                result = false;
                break;
            }
        }
        // A version with fewer parts than the minimum, such as "1.0" or "", is below it.
        return result && !st_min_fw_version.hasMoreElements();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Clears the target-fragment link before state is saved.
        setTargetFragment(null, -1);
    }
}
