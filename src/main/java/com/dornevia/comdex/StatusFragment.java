/*
 * Shows battery levels for the ComDex device and, while one is connected, a CDRM device. Each
 * device is shown as an image from a battery-level model plus a percent text. onCreateView builds
 * the views and both models, retitles the action bar's custom view, hides its wave/status block
 * and broadcasts a not-full-width action bar request. checkAppState fills the display from the
 * managers' current state, or from fixed demo values in START_DEMO, and runs at view creation and
 * again on every resume. Between onResume and onPause a receiver applies GATT battery, charging,
 * neckloop and CDRM disconnect broadcasts to the same models and views.
 */
package com.dornevia.comdex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dornevia.comdex.gatt.GattManagerCallbacks;
import com.dornevia.comdex.gatt.cdrm.CDRMManager;
import com.dornevia.comdex.gatt.comdex.ComDexManager;
import com.dornevia.comdex.model.ActionBarStatus;
import com.dornevia.comdex.model.ApplicationState;
import com.dornevia.comdex.model.CDRMDevice;
import com.dornevia.comdex.model.CdrmBatteryLevel;
import com.dornevia.comdex.model.ChargingStatus;
import com.dornevia.comdex.model.ComDexDevice;
import com.dornevia.comdex.model.ComdexBatteryLevel;
import com.dornevia.comdex.model.Constants;
import com.dornevia.comdex.model.NeckloopStatus;

public class StatusFragment extends BaseFragment {

    private static final String TAG = "StatusFragment";

    private ImageView comdex_battery_img;
    private ImageView cdrm_battery_img;
    private TextView comdex_battery_level;
    private TextView cdrm_battery_level;
    private RelativeLayout cdrm_battery_layout;
    /**
     * Models behind the two images: each image gets its model's bitmap once in onCreateView, and
     * later updates only call setLevel and then invalidate the image.
     */
    private ComdexBatteryLevel comdex_bl;
    private CdrmBatteryLevel cdrm_bl;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logs a select-content analytics event on every creation, with the battery status
        // constant as both content type and item id and the open-status constant as item name.
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.BATTERY_STATUS);
        params.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.BATTERY_STATUS);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.OPEN_BATTERY_STATUS);
        FirebaseAnalytics.getInstance(getContext()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The models are created before the views because the images take their bitmaps from them
        // and checkAppState at the end writes into them.
        comdex_bl = new ComdexBatteryLevel(getActivity());
        cdrm_bl = new CdrmBatteryLevel(getActivity());

        View rootView = inflater.inflate(R.layout.status, container, false);
        comdex_battery_img = (ImageView)rootView.findViewById(R.id.comdex_battery_img);
        comdex_battery_level = (TextView)rootView.findViewById(R.id.comdex_battery_level);
        comdex_battery_img.setImageBitmap(comdex_bl.getBitmap());

        cdrm_battery_layout = (RelativeLayout)rootView.findViewById(R.id.cdrm_battery_layout);
        cdrm_battery_img = (ImageView)rootView.findViewById(R.id.cdrm_battery_img);
        cdrm_battery_level = (TextView)rootView.findViewById(R.id.cdrm_battery_level);
        cdrm_battery_img.setImageBitmap(cdrm_bl.getBitmap());

        // Requires an AppCompatActivity whose support action bar has a custom view holding title
        // and wave_and_statusinfo_layout; otherwise the cast or a lookup throws.
        View v = ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView();
        TextView title = (TextView)v.findViewById(R.id.title);
        title.setText(R.string.status);
        RelativeLayout waveAndstatusinfoLayout = (RelativeLayout)v.findViewById(R.id.wave_and_statusinfo_layout);
        waveAndstatusinfoLayout.setVisibility(View.GONE);

        Intent intent = new Intent(ActionBarStatus.ACTION_BAR_WIDTH_CHANGE);
        // The cast to Parcelable selects the Parcelable overload of putExtra, so listeners for
        // ACTION_BAR_WIDTH_CHANGE read the value under ACTION_BAR_WIDTH_EXTRA.
        intent.putExtra(ActionBarStatus.ACTION_BAR_WIDTH_EXTRA, (Parcelable) ActionBarStatus.WIDTH_NOT_FULL);
        getActivity().sendBroadcast(intent);

        // Fills the views at once so they hold real or demo values before the first resume.
        checkAppState();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered on the application context, so onPause must unregister from that same
        // context; pairing it with onPause keeps registration balanced across resumes.
        ComDexApplication.getAppContext().registerReceiver(mGattBatteryLevelReceiver, makeGattBatteryLevelFilter());
        // Re-reads the state because broadcasts sent while paused never reached the receiver.
        checkAppState();
        comdex_battery_img.invalidate();
        cdrm_battery_img.invalidate();
    }

    @Override
    public void onPause() {
        super.onPause();

        ComDexApplication.getAppContext().unregisterReceiver(mGattBatteryLevelReceiver);
    }

    /**
     * Three cases: START_DEMO shows static text and level 100 for both devices with the CDRM row
     * visible; CONNECTION_CLOSED leaves the ComDex views untouched but still checks CDRM; any
     * other state reads the connected ComDex device, which must then be non-null. Example:
     * connected, ComDex at 80 and no CDRM gives "80%" and a hidden CDRM row.
     */
    public void checkAppState() {
        ApplicationState appState = ComDexManager.getApplicationState();

        if (ApplicationState.START_DEMO != appState) {
            if (ApplicationState.CONNECTION_CLOSED != appState) {  // if there is a connection
                ComDexDevice deviceInfo = ComDexManager.getConnectedComDexDevice();

                setComDexBatteryInfo(deviceInfo.getBatteryLevel() + "%");
                comdex_bl.setLevel(deviceInfo.getBatteryLevel(), deviceInfo.getNeckloopStatus(), deviceInfo.getChargingStatus());
            }

            // Check if CDRM is connected
            CDRMDevice cdrmDeviceInfo = CDRMManager.getConnectedCdrmDevice();
            if(cdrmDeviceInfo != null) {
                setCDRMBatteryInfo(cdrmDeviceInfo.getBatteryLevel() + "%");
                cdrm_bl.setLevel(cdrmDeviceInfo.getBatteryLevel());

                cdrm_battery_layout.setVisibility(View.VISIBLE);
            } else {
                cdrm_battery_layout.setVisibility(View.GONE);
            }
        } else {
            // Dummy Values
            comdex_battery_level.setText(R.string.battery_level_static);
            // Demo display: full level, neckloop open, not charging.
            comdex_bl.setLevel(100, NeckloopStatus.Open, ChargingStatus.NotCharging);
            cdrm_battery_level.setText(R.string.battery_level_static);
            cdrm_bl.setLevel(100);
            cdrm_battery_layout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        setTargetFragment(null, -1);
    }

    private void setComDexBatteryInfo(String msg) {
        comdex_battery_level.setText(msg);
    }

    private void setCDRMBatteryInfo(String msg) {
        cdrm_battery_level.setText(msg);
    }

    /**
     * Each ComDex branch takes the one value carried by the broadcast and the other two from the
     * stored connected device, so these branches need getConnectedComDexDevice to return a device.
     * A missing EXTRA_DATA reads as 0. Only the battery-level branches change the percent text.
     */
    private final BroadcastReceiver mGattBatteryLevelReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (ComDexManager.ACTION_GATT_BATTERY_LEVEL.equals(action)) {
                final int batteryLevel = intent.getIntExtra(GattManagerCallbacks.EXTRA_DATA, 0);
                ComDexDevice deviceInfo = ComDexManager.getConnectedComDexDevice();
                comdex_bl.setLevel(batteryLevel, deviceInfo.getNeckloopStatus(), deviceInfo.getChargingStatus());
                comdex_battery_img.invalidate();
                setComDexBatteryInfo(batteryLevel + "%");
            } else if (ComDexManager.ACTION_GATT_CHARGING_STATUS.equals(action)) {
                final int status = intent.getIntExtra(GattManagerCallbacks.EXTRA_DATA, 0);
                ChargingStatus chargeStatus = ChargingStatus.getStatusByValue(status);
                ComDexDevice deviceInfo = ComDexManager.getConnectedComDexDevice();
                comdex_bl.setLevel(deviceInfo.getBatteryLevel(), deviceInfo.getNeckloopStatus(), chargeStatus);
                comdex_battery_img.invalidate();
            } else if (ComDexManager.ACTION_GATT_NECKLOOP_STATUS.equals(action)) {
                final int status = intent.getIntExtra(GattManagerCallbacks.EXTRA_DATA, 0);
                NeckloopStatus neckloopStatus = NeckloopStatus.getStatusByValue(status);
                ComDexDevice deviceInfo = ComDexManager.getConnectedComDexDevice();
                comdex_bl.setLevel(deviceInfo.getBatteryLevel(), neckloopStatus, deviceInfo.getChargingStatus());
                comdex_battery_img.invalidate();
            } else if (CDRMManager.ACTION_GATT_BATTERY_LEVEL.equals(action)) {
                final int batteryLevel = intent.getIntExtra(GattManagerCallbacks.EXTRA_DATA, 0);
                cdrm_bl.setLevel(batteryLevel);
                cdrm_battery_img.invalidate();
                setCDRMBatteryInfo(batteryLevel + "%");

                // A CDRM battery report also shows the row, so a CDRM that connects after the
                // screen opened appears without waiting for checkAppState.
                cdrm_battery_layout.setVisibility(View.VISIBLE);
            }  else if (CDRMManager.ACTION_GATT_DISCONNECTED.equals(action)) {
                cdrm_battery_layout.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Only these five actions reach onReceive, so a new branch there needs its action added here
     * too.
     */
    private static IntentFilter makeGattBatteryLevelFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ComDexManager.ACTION_GATT_BATTERY_LEVEL);
        intentFilter.addAction(ComDexManager.ACTION_GATT_CHARGING_STATUS);
        intentFilter.addAction(ComDexManager.ACTION_GATT_NECKLOOP_STATUS);
        intentFilter.addAction(CDRMManager.ACTION_GATT_BATTERY_LEVEL);
        intentFilter.addAction(CDRMManager.ACTION_GATT_DISCONNECTED);
        return intentFilter;
    }
}
