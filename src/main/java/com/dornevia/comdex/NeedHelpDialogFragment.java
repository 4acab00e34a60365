/*
 * Builds a help dialog with no title and a transparent background from the connection guide
 * layout, tailored to saved preferences, arguments and the connected device. onCreateView sets the
 * device-switch text from the stored connection mode. When the arguments request it, the view
 * scrolls to the change-mode section, and on newer Android with recent enough firmware the reset
 * section is shown in place of that section. showResetChapter decides "recent enough" by comparing
 * version parts against a fixed minimum.
 */
package com.dornevia.comdex;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dornevia.comdex.gatt.comdex.ComDexManager;
import com.dornevia.comdex.model.ComDexDevice;
import com.dornevia.comdex.model.ConnectionMode;
import com.dornevia.comdex.model.Constants;

import java.util.StringTokenizer;

public class NeedHelpDialogFragment extends DialogFragment {

    /**
     * Minimum firmware, dot-separated integers, at which the reset section is shown and the
     * change-mode section hidden.
     */
    private static final String MIN_FW_VERSION_FOR_RESSET_CHAPTER = "1.0.24";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setting the style only takes effect before the dialog exists, hence here; no title
        // leaves just the inflated layout.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A transparent window background lets the layout's see-through area show rather than the
        // default dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.connection_guide_need_help, container, false);
        LinearLayout transparent_layout = (LinearLayout) rootView.findViewById(R.id.transparent_layout);
        // A tap on the transparent area outside the content dismisses the dialog.
        transparent_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        TextView switch_android_txt = (TextView) rootView.findViewById(R.id.switch_android_txt);
        SharedPreferences settings = getActivity().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        // The id falls back to 0 when nothing is saved; any mode besides GREEN and BLUE leaves the
        // layout's text in place.
        ConnectionMode connectionMode = ConnectionMode.getConnectionModeById(settings.getInt(Constants.CONNECTION_MODE_ID, 0));

        if (ConnectionMode.GREEN == connectionMode) {
            switch_android_txt.setText(R.string.switch_device_2);
        } else if (ConnectionMode.BLUE == connectionMode) {
            switch_android_txt.setText(R.string.switch_device_3);
        }
        Bundle bundle = getArguments();
        //scroll down to change mode layout
        if(bundle != null && bundle.getBoolean(Constants.EXTRA_CHANGE_MODE, false)) {
            ScrollView connection_guide_scroll = (ScrollView) rootView.findViewById(R.id.connection_guide_scroll);
            LinearLayout connection_guide_layout = (LinearLayout) rootView.findViewById(R.id.connection_guide_layout);
            LinearLayout change_mode_layout = (LinearLayout) rootView.findViewById(R.id.change_mode_layout);
            // Requesting focus for change_mode_layout makes the scroll view scroll it into view.
            connection_guide_scroll.requestChildFocus(connection_guide_layout, change_mode_layout);
        }

        ComDexDevice comDexDevice = ComDexManager.getConnectedComDexDevice();
        // Without a connected device or a firmware number, both sections keep the visibility set
        // in the layout.
        if(comDexDevice != null && comDexDevice.getFirmwareVersionNumber() != null) {
            LinearLayout reset_device_layout = (LinearLayout) rootView.findViewById(R.id.reset_device);
            LinearLayout change_mode_layout = (LinearLayout) rootView.findViewById(R.id.change_mode_layout);
            //reset chapter is shown only on android version >= 21 (lollipop) and firmware versions >= 1.0.24
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && showResetChapter(comDexDevice.getFirmwareVersionNumber())) {
                reset_device_layout.setVisibility(View.VISIBLE);
                // The reset section replaces the change-mode section rather than sitting beside
                // it.
                change_mode_layout.setVisibility(View.GONE);
            }
        }

        // Shifts the dialog window from its gravity position by 100 on x and 170 on y. This
        // already runs on the UI thread, so the runnable executes immediately.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
                params.x = 100;
                params.y = 170;
                getDialog().getWindow().setAttributes(params);
            }
        });

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Clearing the target before the superclass saves keeps any target reference out of the
        // saved state.
        setTargetFragment(null, -1);
        super.onSaveInstanceState(outState);
    }

    /**
     * Method checking if the firmware version is greater or equal to {@value MIN_FW_VERSION_FOR_RESSET_CHAPTER}
     */
    private boolean showResetChapter(String firmware_version) {
        //tokenize to compare
        StringTokenizer st_fw_version = new StringTokenizer(firmware_version, ".");
        StringTokenizer st_min_fw_version = new StringTokenizer(MIN_FW_VERSION_FOR_RESSET_CHAPTER, ".");
        // Compares part by part and stops at the shorter version. For example, "1.1.0" passes on
        // 1 > 0 and "1.0.9" fails on 9 < 24.
        while(st_fw_version.hasMoreElements() && st_min_fw_version.hasMoreElements()) {
            try{
                int fw_version = Integer.valueOf(st_fw_version.nextElement().toString());
                int min_fw_version = Integer.valueOf(st_min_fw_version.nextElement().toString());
                // Only the first differing pair matters; equal pairs continue to the next part.
                if(fw_version > min_fw_version) {
                    return true;
                } else if(fw_version < min_fw_version) {
                    return false;
                }
            } catch (NumberFormatException e) {
                //could not convert the version number to integers
                return false;
            }
        }
        //all compared parts are equal: a version with fewer parts than the minimum, such as "1.0"
        //or an empty string, is below it
        return !st_min_fw_version.hasMoreElements();
    }
}
