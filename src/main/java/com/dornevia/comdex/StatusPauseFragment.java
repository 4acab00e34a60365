/*
 * Shows only the ComDex battery on the shared status layout, with the CDRM row hidden, an empty
 * title and a full-width action bar request. onCreateView builds the single battery model and
 * views, then checkAppState fills them from the connected device or, in demo and closed states,
 * from static text and a half level. checkAppState runs again on every resume. Between onResume
 * and onPause a receiver applies ComDex battery, charging and neckloop broadcasts to the model and
 * the image.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dornevia.comdex.gatt.GattManagerCallbacks;
import com.dornevia.comdex.gatt.comdex.ComDexManager;
import com.dornevia.comdex.model.ActionBarStatus;
import com.dornevia.comdex.model.ApplicationState;
import com.dornevia.comdex.model.ChargingStatus;
import com.dornevia.comdex.model.ComDexDevice;
import com.dornevia.comdex.model.ComdexBatteryLevel;
import com.dornevia.comdex.model.NeckloopStatus;

public class StatusPauseFragment extends BaseFragment {

    private static final String TAG = "StatusFragment";

    private ImageView battery_img;
    private TextView batteryLevel;
    /**
     * The image is given this model's bitmap once; later changes go through setLevel followed by
     * an invalidate of battery_img.
     */
    private ComdexBatteryLevel bl;
    private RelativeLayout cdrm_battery_layout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        bl = new ComdexBatteryLevel(getActivity());
        View rootView = inflater.inflate(R.layout.status, container, false);
        cdrm_battery_layout = (RelativeLayout)rootView.findViewById(R.id.cdrm_battery_layout);
        // Hidden at creation; nothing below shows it again.
        cdrm_battery_layout.setVisibility(View.GONE);
        battery_img = (ImageView)rootView.findViewById(R.id.comdex_battery_img);
        batteryLevel = (TextView)rootView.findViewById(R.id.comdex_battery_level);
        battery_img.setImageBitmap(bl.getBitmap());

        View v = ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView();
        TextView title = (TextView)v.findViewById(R.id.title);
        title.setText(R.string.empty);
        RelativeLayout waveAndstatusinfoLayout = (RelativeLayout)v.findViewById(R.id.wave_and_statusinfo_layout);
        waveAndstatusinfoLayout.setVisibility(View.GONE);

        Intent intent = new Intent(ActionBarStatus.ACTION_BAR_WIDTH_CHANGE);
        // Asks listeners for a full-width action bar, where StatusFragment asks for not-full.
        intent.putExtra(ActionBarStatus.ACTION_BAR_WIDTH_EXTRA, (Parcelable) ActionBarStatus.WIDTH_FULL);
        getActivity().sendBroadcast(intent);

        checkAppState();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered on the application context to match the unregister in onPause; state is
        // re-read because broadcasts sent while paused were missed.
        ComDexApplication.getAppContext().registerReceiver(mGattBatteryLevelReceiver, makeGattBatteryLevelFilter());
        checkAppState();
        battery_img.invalidate();
    }

    @Override
    public void onPause() {
        super.onPause();

        ComDexApplication.getAppContext().unregisterReceiver(mGattBatteryLevelReceiver);
    }

    public void checkAppState() {
        ApplicationState appState = ComDexManager.getApplicationState();

        // CONNECTION_CLOSED falls back together with START_DEMO, so the views are always set.
        // Example: a closed connection shows the static text and level 50, neckloop open, not
        // charging.
        if (ApplicationState.START_DEMO != appState && ApplicationState.CONNECTION_CLOSED != appState) {  // if there is a connection
            ComDexDevice deviceInfo = ComDexManager.getConnectedComDexDevice();
            setBatteryInfo(deviceInfo.getChargingStatus(), deviceInfo.getBatteryLevel() + "%");
            bl.setLevel(deviceInfo.getBatteryLevel(), deviceInfo.getNeckloopStatus(), deviceInfo.getChargingStatus());
        } else {
            batteryLevel.setText(R.string.battery_level_static);
            batteryLevel.setVisibility(View.VISIBLE);
            bl.setLevel(50, NeckloopStatus.Open, ChargingStatus.NotCharging);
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

    /**
     * Writes the percent text and makes it visible each time.
     */
    private void setBatteryInfo(ChargingStatus chargingStatus, String msg) {
        batteryLevel.setText(msg);
        batteryLevel.setVisibility(View.VISIBLE);
    }

    /**
     * Each branch keeps two of level, neckloop and charging from the stored connected device and
     * takes the third from the broadcast, so it needs a connected device. EXTRA_DATA defaults to
     * 0, and only a battery-level broadcast changes the text.
     */
    private final BroadcastReceiver mGattBatteryLevelReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (ComDexManager.ACTION_GATT_BATTERY_LEVEL.equals(action)) {
                final int batteryLevel = intent.getIntExtra(GattManagerCallbacks.EXTRA_DATA, 0);
                ComDexDevice deviceInfo = ComDexManager.getConnectedComDexDevice();
                bl.setLevel(batteryLevel, deviceInfo.getNeckloopStatus(), deviceInfo.getChargingStatus());
                battery_img.invalidate();
                setBatteryInfo(deviceInfo.getChargingStatus(), batteryLevel + "%");
            } else if (ComDexManager.ACTION_GATT_CHARGING_STATUS.equals(action)) {
                final int status = intent.getIntExtra(GattManagerCallbacks.EXTRA_DATA, 0);
                ChargingStatus chargeStatus = ChargingStatus.getStatusByValue(status);
                ComDexDevice deviceInfo = ComDexManager.getConnectedComDexDevice();
                bl.setLevel(deviceInfo.getBatteryLevel(), deviceInfo.getNeckloopStatus(), chargeStatus);
                battery_img.invalidate();
            } else if (ComDexManager.ACTION_GATT_NECKLOOP_STATUS.equals(action)) {
                final int status = intent.getIntExtra(GattManagerCallbacks.EXTRA_DATA, 0);
                NeckloopStatus neckloopStatus = NeckloopStatus.getStatusByValue(status);
                ComDexDevice deviceInfo = ComDexManager.getConnectedComDexDevice();
                bl.setLevel(deviceInfo.getBatteryLevel(), neckloopStatus, deviceInfo.getChargingStatus());
                battery_img.invalidate();
            }
        }
    };

    /**
     * No CDRM actions are listed, so CDRM broadcasts never reach this receiver.
     */
    private static IntentFilter makeGattBatteryLevelFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ComDexManager.ACTION_GATT_BATTERY_LEVEL);
        intentFilter.addAction(ComDexManager.ACTION_GATT_CHARGING_STATUS);
        intentFilter.addAction(ComDexManager.ACTION_GATT_NECKLOOP_STATUS);
        return intentFilter;
    }
}
