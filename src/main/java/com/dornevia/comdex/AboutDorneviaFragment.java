/*
 * Shows app and device details: application id, version and release date, plus the serial number
 * and firmware version of a connected ComDex device and of a CDRM device. onCreateView inflates
 * the layout, labels the rows, sets the action bar title and fills the values through
 * checkAppState. onResume repeats that fill and registers a receiver that patches single fields
 * from GATT broadcasts until onPause unregisters it. When ComDexManager does not report
 * REEDY_TO_USE, the four device values show the demo mode text instead.
 */
package com.dornevia.comdex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dornevia.comdex.gatt.GattManagerCallbacks;
import com.dornevia.comdex.gatt.cdrm.CDRMManager;
import com.dornevia.comdex.gatt.comdex.ComDexManager;
import com.dornevia.comdex.model.ActionBarStatus;
import com.dornevia.comdex.model.ApplicationState;
import com.dornevia.comdex.model.CDRMDevice;
import com.dornevia.comdex.model.ComDexDevice;

public class AboutDorneviaFragment extends BaseFragment {

    private static final String TAG = "AboutDorneviaFragment";

    private TextView app_id, app_version, app_release_date, serial_no, firmware_version, cdrm_firmware_version, cdrm_serial_no;
    private LinearLayout serial_no_layout, cdrm_firmware_version_layout, cdrm_serial_no_layout;

    /**
     * Runs on the main thread for each matching broadcast while the fragment is resumed. Serial
     * number and software revision intents carry their text in EXTRA_DATA. A ComDex disconnect
     * blanks serial, firmware, app version and release date. Both CDRM actions rebuild the CDRM
     * rows from the manager's current device, not from the intent.
     */
    private final BroadcastReceiver mGattAboutRemoteReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ComDexManager.ACTION_GATT_SERIAL_NUMBER.equals(action)) {
                final String data = intent.getStringExtra(GattManagerCallbacks.EXTRA_DATA);
                serial_no.setText(data);
            } else if (ComDexManager.ACTION_GATT_SOFTWARE_REVISION.equals(action)) {
                final String data = intent.getStringExtra(GattManagerCallbacks.EXTRA_DATA);
                firmware_version.setText(data);
            } else if (ComDexManager.ACTION_GATT_DISCONNECTED.equals(action)) {
                app_release_date.setText(new String());
                serial_no.setText(new String());
                firmware_version.setText(new String());
                app_version.setText(new String());
            } else if (CDRMManager.ACTION_GATT_DEVICE_READY.equals(action)) {
                checkCdrmState();
            } else if (CDRMManager.ACTION_GATT_DISCONNECTED.equals(action)) {
                checkCdrmState();
            }
        }
    };

    /**
     * Lists exactly the five actions that onReceive branches on. An action left out here never
     * reaches the receiver, and one added here without a branch is ignored.
     */
    private static IntentFilter makeGattAboutFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ComDexManager.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ComDexManager.ACTION_GATT_SERIAL_NUMBER);
        intentFilter.addAction(ComDexManager.ACTION_GATT_SOFTWARE_REVISION);
        intentFilter.addAction(CDRMManager.ACTION_GATT_DEVICE_READY);
        intentFilter.addAction(CDRMManager.ACTION_GATT_DISCONNECTED);
        return intentFilter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.about_dornevia, container, false);

        // Labels are built in code as the resource text plus ":". The value views beside them are
        // filled later.
        TextView legal_manufacturer_txt = (TextView) rootView.findViewById(R.id.legal_manufacturer_txt);
        legal_manufacturer_txt.setText(getString(R.string.legal_manufacturer) + ":");

        TextView app_id_text = (TextView) rootView.findViewById(R.id.app_id_txt);
        app_id_text.setText(getString(R.string.app_id) + ":");

        TextView app_version_txt = (TextView) rootView.findViewById(R.id.app_version_txt);
        app_version_txt.setText(getString(R.string.app_version) + ":");

        TextView app_release_date_txt = (TextView) rootView.findViewById(R.id.app_release_date_txt);
        app_release_date_txt.setText(getString(R.string.app_release_date) + ":");

        TextView serial_no_txt = (TextView) rootView.findViewById(R.id.serial_no_txt);
        serial_no_txt.setText(getString(R.string.com_dex_serial_no) + ":");

        TextView firmware_version_txt = (TextView) rootView.findViewById(R.id.firmware_version_txt);
        firmware_version_txt.setText(getString(R.string.com_dex_model_firmware_version) + ":");

        TextView cdrm_firmware_version_txt = (TextView) rootView.findViewById(R.id.cdrm_firmware_version_txt);
        cdrm_firmware_version_txt.setText(getString(R.string.cdrm_firmware_version) + ":");

        // Value views are kept in fields because the receiver, checkAppState and checkCdrmState
        // write to them after onCreateView returns.
        app_id = (TextView) rootView.findViewById(R.id.app_id);
        app_version = (TextView) rootView.findViewById(R.id.app_version);
        app_release_date = (TextView) rootView.findViewById(R.id.app_release_date);
        serial_no = (TextView) rootView.findViewById(R.id.serial_no);
        serial_no_layout = (LinearLayout) rootView.findViewById(R.id.serial_no_layout);
        firmware_version = (TextView) rootView.findViewById(R.id.firmware_version);

        cdrm_serial_no_layout = (LinearLayout) rootView.findViewById(R.id.cdrm_serial_number_layout);
        cdrm_serial_no = (TextView) rootView.findViewById(R.id.cdrm_serial_number);
        cdrm_firmware_version_layout = (LinearLayout) rootView.findViewById(R.id.cdrm_firmware_version_layout);
        cdrm_firmware_version = (TextView) rootView.findViewById(R.id.cdrm_firmware_version);

        // Expects the activity's support action bar to carry a custom view with title and
        // wave_and_statusinfo_layout. The status block is hidden while this page shows.
        View v = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();
        ((TextView) v.findViewById(R.id.title)).setText(R.string.about_dornevia);
        v.findViewById(R.id.wave_and_statusinfo_layout).setVisibility(View.GONE);

        // Tells listeners of ACTION_BAR_WIDTH_CHANGE that the bar is not full width. The cast
        // picks the Parcelable overload of putExtra.
        Intent intent = new Intent(ActionBarStatus.ACTION_BAR_WIDTH_CHANGE);
        intent.putExtra(ActionBarStatus.ACTION_BAR_WIDTH_EXTRA, (Parcelable) ActionBarStatus.WIDTH_NOT_FULL);
        getActivity().sendBroadcast(intent);

        checkAppState();
        return rootView;
    }

    @Override
    public void onResume() {
        // Registered on the application context and paired with unregisterReceiver in onPause.
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so the
        // two calls must stay balanced.
        ComDexApplication.getAppContext().registerReceiver(mGattAboutRemoteReceiver, makeGattAboutFilter());
        // Broadcasts sent while paused are not delivered, so the views are refreshed from the
        // managers' current state on each resume.
        checkAppState();
        super.onResume();
    }

    @Override
    public void onPause() {
        ComDexApplication.getAppContext().unregisterReceiver(mGattAboutRemoteReceiver);
        super.onPause();
    }

    /**
     * Reads the connected ComDex device only in the REEDY_TO_USE state and expects ComDexManager
     * to return one then. A serial of null or "0" hides the serial row; any other serial shows the
     * row with that text. In every other state the serial row is forced visible and all four
     * device values show demo mode, while CDRM row visibility is left as it was. Release date, id
     * and version are set in both cases.
     */
    private void checkAppState() {
        if (ApplicationState.REEDY_TO_USE == ComDexManager.getApplicationState()) {
            ComDexDevice connectedComDexDevice = ComDexManager.getConnectedComDexDevice();
            final String serialNoValue = connectedComDexDevice.getSerialNo();
            if (serialNoValue != null && !serialNoValue.equals("0")) {
                serial_no_layout.setVisibility(View.VISIBLE);
                serial_no.setText(connectedComDexDevice.getSerialNo());
            } else {
                serial_no_layout.setVisibility(View.GONE);
            }
            firmware_version.setText(connectedComDexDevice.getFirmwareVersion());
            checkCdrmState();
        } else {
            serial_no_layout.setVisibility(View.VISIBLE);
            serial_no.setText(R.string.demo_mode);
            firmware_version.setText(R.string.demo_mode);
            cdrm_serial_no.setText(R.string.demo_mode);
            cdrm_firmware_version.setText(R.string.demo_mode);
        }
        app_release_date.setText(R.string.application_realise_date);
        setApplicationIdAndVersion();
    }

    /**
     * Shows both CDRM rows when CDRMManager returns a device, and writes each value only if it is
     * non-null, so a missing value keeps the previous text. With no device, both rows are hidden.
     */
    private void checkCdrmState() {
        CDRMDevice connectedCdrmDevice = CDRMManager.getConnectedCdrmDevice();
        if (connectedCdrmDevice != null) {
            cdrm_serial_no_layout.setVisibility(View.VISIBLE);
            cdrm_firmware_version_layout.setVisibility(View.VISIBLE);
            if (connectedCdrmDevice.getFirmwareVersion() != null) cdrm_firmware_version.setText(connectedCdrmDevice.getFirmwareVersion());
            if (connectedCdrmDevice.getSerialNumber() != null) cdrm_serial_no.setText(connectedCdrmDevice.getSerialNumber());
        } else {
            cdrm_serial_no_layout.setVisibility(View.GONE);
            cdrm_firmware_version_layout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Drops any target fragment link, with request code -1, when state is saved.
        setTargetFragment(null, -1);
    }

    private static final String DELIMITER = ":";
    /**
     * Reads this package's PackageInfo. app_id shows the application_id_1 string followed by
     * versionName, and app_version shows versionName alone. If the lookup fails, the error is only
     * logged and both views keep their earlier text.
     */
    private void setApplicationIdAndVersion() {
        try {
            PackageManager manager = getActivity().getPackageManager();
            PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
            app_id.setText(getString(R.string.application_id_1) + info.versionName);
            app_version.setText(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, e.getMessage());
        }
    }
}
