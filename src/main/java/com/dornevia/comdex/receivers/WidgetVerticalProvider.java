/*
 * Implements a home-screen widget that shows a vertical strip of controls for the connected device
 * and turns taps into audio-volume changes or Bluetooth characteristic writes. Each button's
 * PendingIntent broadcasts a private action back to this same class; onReceive maps that action to
 * a ButtonType, and onClick acts according to the device's current profile and then logs an
 * analytics select-content event. Other broadcasts it handles, such as Bluetooth turning off,
 * profile, microphone, battery, application-state and Zen Plus changes, rebuild the whole
 * RemoteViews and push it to every placed instance. setViewsVisibility builds the view state from
 * a shared-preferences flag and the static connected device and application state held by
 * ComDexManager, and always finishes by binding the click intents. Placing the first instance and
 * removing the last one set an analytics user property.
 */
package com.dornevia.comdex.receivers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dornevia.comdex.MainActivity;
import com.dornevia.comdex.R;
import com.dornevia.comdex.bluetooth.BluetoothHelper;
import com.dornevia.comdex.gatt.GattManagerCallbacks;
import com.dornevia.comdex.gatt.comdex.ComDexCharacteristicAttributes;
import com.dornevia.comdex.gatt.comdex.ComDexManager;
import com.dornevia.comdex.gatt.comdex.ComDexServiceAttributes;
import com.dornevia.comdex.gatt.comdex.ComDexValues;
import com.dornevia.comdex.model.ApplicationState;
import com.dornevia.comdex.model.ComDexDevice;
import com.dornevia.comdex.model.Constants;
import com.dornevia.comdex.model.MicrophoneStatus;
import com.dornevia.comdex.model.ProfileStatus;
import com.dornevia.comdex.model.ZenPlusStatus;

public class WidgetVerticalProvider extends AppWidgetProvider {

    private static final String EXTRA_DEVICE = "com.dornevia.comdex.receivers.widget.EXTRA_DEVICE";
    /**
     * Private actions carried by the button PendingIntents; onReceive compares them with equals,
     * so each string must stay distinct and match the one bound in setClickPendingIntents.
     */
    private static final String ACTION_ROOM_OF_ON_CLICK = "com.dornevia.comdex.receivers.widget.ACTION_ROOM_OF_ON_CLICK";
    private static final String ACTION_CHANGE_PROGRAM_MODE_CLICK = "com.dornevia.comdex.receivers.widget.ACTION_CHANGE_PROGRAM_MODE_CLICK";
    private static final String ACTION_VOLUME_UP_CLICK = "com.dornevia.comdex.receivers.widget.ACTION_VOLUME_UP_CLICK";
    private static final String ACTION_VOLUME_DOWN_CLICK = "com.dornevia.comdex.receivers.widget.ACTION_VOLUME_DOWN_CLICK";
    private static final String ACTION_NEXT_PROGRAM_UP_CLICK = "com.dornevia.comdex.receivers.widget.ACTION_NEXT_PROGRAM_UP_CLICK";

    private static final String COM_DEX = "COM-DEX";

    /**
     * Raw stream type passed to adjustStreamVolume for HFP volume taps; changing this value
     * changes which audio stream the HFP plus and minus buttons adjust.
     */
    private static final int STREAM_BLUETOOTH_SCO = 6;

    /**
     * Logical buttons that onClick dispatches on; onReceive turns each click action string into
     * one of these values.
     */
    private enum ButtonType {
        ROOM_OF_ON,
        CHANGE_PROGRAM_MODE,
        VOLUME_UP,
        VOLUME_DOWN,
        NEXT_PROGRAM_UP,
        NEXT_PROGRAM_DOWN,
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Called when the first instance of this provider is placed, so the analytics user is
        // marked as having the vertical widget.
        FirebaseAnalytics.getInstance(context).setUserProperty(Constants.HAVE_VERTICAL_WIDGET, Constants.YES);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // Called when the last instance is removed; the property flips back so analytics reflects
        // whether any instance is still placed.
        FirebaseAnalytics.getInstance(context).setUserProperty(Constants.HAVE_VERTICAL_WIDGET, Constants.NO);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Click actions are checked first and never fall into the refresh branch below; every
        // other action refreshes only when at least one instance is placed.
        final String action = intent.getAction();
        if (ACTION_VOLUME_UP_CLICK.equals(action)) {
            onClick(context, ButtonType.VOLUME_UP);
        } else if (ACTION_VOLUME_DOWN_CLICK.equals(action)) {
            onClick(context, ButtonType.VOLUME_DOWN);
        } else if (ACTION_ROOM_OF_ON_CLICK.equals(action)) {
            onClick(context, ButtonType.ROOM_OF_ON);
        } else if (ACTION_CHANGE_PROGRAM_MODE_CLICK.equals(action)) {
            onClick(context, ButtonType.CHANGE_PROGRAM_MODE);
        } else if (ACTION_NEXT_PROGRAM_UP_CLICK.equals(action)) {
            onClick(context, ButtonType.NEXT_PROGRAM_UP);
        } else {
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            final ComponentName cn = new ComponentName(context, WidgetVerticalProvider.class);
            // Ids are fetched only to test whether any instance exists; the updates below use the
            // ComponentName, which replaces the views of every instance of this provider at once.
            final int[] idList = appWidgetManager.getAppWidgetIds(cn);
            // only refresh when at least one widget is placed
            if (idList.length != 0) {
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // A missing extra reads as -1; only STATE_OFF triggers a redraw, so other
                    // states such as turning on leave the widget as it is.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    if (state == BluetoothAdapter.STATE_OFF) {
                        final RemoteViews views = getRemoteViews(context);
                        setViewsVisibility(context, views);
                        final ComponentName thisWidget = new ComponentName(context,
                                WidgetVerticalProvider.class);
                        appWidgetManager.updateAppWidget(thisWidget, views);
                    }
                } else if (ComDexManager.ACTION_GATT_CURRENT_PROFILE.equals(action)) {
                    final RemoteViews views = getRemoteViews(context);
                    setViewsVisibility(context, views);
                    final ComponentName thisWidget = new ComponentName(context,
                            WidgetVerticalProvider.class);
                    appWidgetManager.updateAppWidget(thisWidget, views);
                } else if (ComDexManager.ACTION_GATT_MICROPHONE_STATUS.equals(action)) {
                    final RemoteViews views = getRemoteViews(context);
                    setViewsVisibility(context, views);
                    final ComponentName thisWidget = new ComponentName(context,
                            WidgetVerticalProvider.class);
                    appWidgetManager.updateAppWidget(thisWidget, views);
                } else if (ComDexManager.ACTION_GATT_WRITE_VALUE_CHARACTERISTIC.equals(action)) {
                    // Only a write to the microphone control characteristic changes what the
                    // widget shows (the room icon), so writes to any other characteristic are
                    // ignored.
                    if(ComDexCharacteristicAttributes.MICROPHONE_CONTROL.equals(intent.getStringExtra(GattManagerCallbacks.EXTRA_CHARACTERISTIC_UUID))) {
                        final RemoteViews views = getRemoteViews(context);
                        setViewsVisibility(context, views);
                        final ComponentName thisWidget = new ComponentName(context,
                                WidgetVerticalProvider.class);
                        appWidgetManager.updateAppWidget(thisWidget, views);
                    }
                } else if (ComDexManager.ACTION_GATT_BATTERY_LEVEL.equals(action)) {
                    final RemoteViews views = getRemoteViews(context);
                    setViewsVisibility(context, views);
                    final ComponentName thisWidget = new ComponentName(context,
                            WidgetVerticalProvider.class);
                    appWidgetManager.updateAppWidget(thisWidget, views);
                } else if (ComDexManager.ACTION_APPLICATION_STATE_CHANGED.equals(action)) {
                    final ApplicationState applicationState =
                            intent.getParcelableExtra(GattManagerCallbacks.EXTRA_APPLICATION_STATE);
                    // ALLOW_ONLY_STATUS, CONNECTION_CLOSED and REEDY_TO_USE all rebuild the views
                    // the same way, because setViewsVisibility reads the state from ComDexManager
                    // itself rather than from this extra; the extra only decides whether a redraw
                    // happens, and any other state causes none.
                    switch (applicationState) {
                        case ALLOW_ONLY_STATUS:
                        case CONNECTION_CLOSED: {
                            final RemoteViews views = getRemoteViews(context);
                            setViewsVisibility(context, views);
                            final ComponentName thisWidget = new ComponentName(context,
                                    WidgetVerticalProvider.class);
                            appWidgetManager.updateAppWidget(thisWidget, views);
                            break;
                        }
                        case REEDY_TO_USE: {
                            final RemoteViews views = getRemoteViews(context);
                            setViewsVisibility(context, views);
                            final ComponentName thisWidget = new ComponentName(context,
                                    WidgetVerticalProvider.class);
                            appWidgetManager.updateAppWidget(thisWidget, views);
                            break;
                        }
                    }
                } else if (ZenPlusStatus.HAVE_ZEN_PLUS_CHANGE.equals(action)) {
                    final RemoteViews views = getRemoteViews(context);
                    setViewsVisibility(context, views);
                    final ComponentName thisWidget = new ComponentName(context,
                            WidgetVerticalProvider.class);
                    appWidgetManager.updateAppWidget(thisWidget, views);
                }
            }
        }
        // The base class runs last for every action, so the system widget broadcasts still reach
        // onUpdate, onEnabled and onDisabled; the private click actions match none of them.
        super.onReceive(context, intent);
    }

    @NonNull
    private RemoteViews getRemoteViews(Context context) {
        // Returns a new, empty RemoteViews each time. updateAppWidget replaces the previous views
        // entirely, so callers must run setViewsVisibility on it before pushing it, or the
        // visibility state and click intents would be lost.
        return new RemoteViews(context.getPackageName(),
                R.layout.widget_vertical_layout);
    }

    @Override
    public void onUpdate (Context context, AppWidgetManager appWidgetManager, int[]
            appWidgetIds) {

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i<appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];

            // Every id receives the same freshly built views, because the content depends only on
            // shared preferences and static device state, not on the widget id.
            RemoteViews views = getRemoteViews(context);
            setViewsVisibility(context, views);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    private PendingIntent getPendingSelfIntent(Context context, String action) {
        final Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        // Request code 0 and no flags are shared by all button intents; they still produce
        // distinct PendingIntents because the action takes part in Intent.filterEquals, while
        // extras would not.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * Does nothing unless a device is connected and its current profile is known. For A2DP and
     * HFP, plus and minus change phone stream volume and the room button toggles the device
     * microphone; for Idle and CDRM_Idle, each button writes a command to the device. Each handled
     * combination fills an analytics bundle, and any other leaves it null so logging is skipped.
     * Example: plus tapped while the profile is HFP gives VOLUME_UP, then
     * adjustStreamVolume(STREAM_BLUETOOTH_SCO, ADJUST_RAISE, FLAG_SHOW_UI), then an
     * INCREASE_PHONE_CALL_VOLUME event.
     */
    public void onClick(Context context, ButtonType buttonType) {
        final ComDexDevice connectedComDexDevice = ComDexManager.getConnectedComDexDevice();
        if (connectedComDexDevice != null && connectedComDexDevice.getCurrentProfile() != null) {
            Bundle bundle;
            // The profile is read again from the device here rather than stored after the null
            // check, so it is assumed not to change between the check and this switch.
            switch (connectedComDexDevice.getCurrentProfile()) {
                case A2DP: {
                    final AudioManager audioManager = (AudioManager) context
                            .getSystemService(Context.AUDIO_SERVICE);
                    switch(buttonType) {
                        case VOLUME_DOWN: {
                            // FLAG_SHOW_UI makes the system show its volume panel, which is the
                            // only visual feedback, since the widget is not redrawn for volume
                            // taps.
                            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                    AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                            bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.VERTICAL_WIDGET);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.DECREASE_PHONE_AUDIO_VOLUME);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_DECREASE_PHONE_AUDIO_VOLUME);
                            break;
                        }
                        case VOLUME_UP: {
                            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                    AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                            bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.VERTICAL_WIDGET);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.INCREASE_PHONE_AUDIO_VOLUME);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_INCREASE_PHONE_AUDIO_VOLUME);
                            break;
                        }
                        case ROOM_OF_ON: {
                            // Anything other than Enable, including null, becomes Enable, so the
                            // first tap with an unknown status turns the microphone on. The local
                            // model is updated before the write so the redraw below already shows
                            // the new icon.
                            MicrophoneStatus microphoneStatus =
                                    connectedComDexDevice.getMicrophoneStatus();
                            if (MicrophoneStatus.Enable == microphoneStatus) {
                                microphoneStatus = MicrophoneStatus.Disable;
                                connectedComDexDevice.setMicrophoneStatus(microphoneStatus);
                            } else {
                                microphoneStatus = MicrophoneStatus.Enable;
                                connectedComDexDevice.setMicrophoneStatus(microphoneStatus);
                            }
                            // Sends the new status value to the microphone control characteristic;
                            // the write broadcast that follows triggers a second redraw in
                            // onReceive.
                            BluetoothHelper.getInstance().invokeCharacteristic(
                                    ComDexServiceAttributes.DORNEVIA_COMDEX,
                                    ComDexCharacteristicAttributes.MICROPHONE_CONTROL,
                                    microphoneStatus.getValue());

                            bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.VERTICAL_WIDGET);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.A2DP_ROOM_ON_OFF);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.A2DP_SELECT_ROOM_ON_OFF);

                            // Redraws at once from the locally toggled status instead of waiting
                            // for the device's reply.
                            final RemoteViews views = getRemoteViews(context);
                            setViewsVisibility(context, views);
                            final ComponentName thisWidget = new ComponentName(context,
                                    WidgetVerticalProvider.class);
                            AppWidgetManager.getInstance(context).updateAppWidget(thisWidget, views);
                            break;
                        }
                        // CHANGE_PROGRAM_MODE and the next-program buttons do nothing in A2DP, and
                        // they are shown disabled for this profile anyway.
                        default: {
                            bundle = null;
                        }
                    }
                    break;
                }
                case HFP: {
                    final AudioManager audioManager = (AudioManager) context
                            .getSystemService(Context.AUDIO_SERVICE);
                    switch(buttonType) {
                        case VOLUME_DOWN: {
                            // HFP adjusts the call stream through the raw stream constant rather
                            // than the music stream used for A2DP.
                            audioManager.adjustStreamVolume(STREAM_BLUETOOTH_SCO,
                                    AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                            bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.VERTICAL_WIDGET);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.DECREASE_PHONE_CALL_VOLUME);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_DECREASE_PHONE_CALL_VOLUME);
                            break;
                        }
                        case VOLUME_UP: {
                            audioManager.adjustStreamVolume(STREAM_BLUETOOTH_SCO,
                                    AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                            bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.VERTICAL_WIDGET);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.INCREASE_PHONE_CALL_VOLUME);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_INCREASE_PHONE_CALL_VOLUME);
                            break;
                        }
                        case ROOM_OF_ON: {
                            // Same toggle as in the A2DP case; only the analytics ids differ, so
                            // the two blocks have to be changed together.
                            MicrophoneStatus microphoneStatus =
                                    connectedComDexDevice.getMicrophoneStatus();
                            if (MicrophoneStatus.Enable == microphoneStatus) {
                                microphoneStatus = MicrophoneStatus.Disable;
                                connectedComDexDevice.setMicrophoneStatus(microphoneStatus);
                            } else {
                                microphoneStatus = MicrophoneStatus.Enable;
                                connectedComDexDevice.setMicrophoneStatus(microphoneStatus);
                            }
                            BluetoothHelper.getInstance().invokeCharacteristic(
                                    ComDexServiceAttributes.DORNEVIA_COMDEX,
                                    ComDexCharacteristicAttributes.MICROPHONE_CONTROL,
                                    microphoneStatus.getValue());
                            bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.VERTICAL_WIDGET);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.HFP_ROOM_ON_OFF);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.HFP_SELECT_ROOM_ON_OFF);
                            final RemoteViews views = getRemoteViews(context);
                            setViewsVisibility(context, views);
                            final ComponentName thisWidget = new ComponentName(context,
                                    WidgetVerticalProvider.class);
                            AppWidgetManager.getInstance(context).updateAppWidget(thisWidget, views);
                            break;
                        }
                        default: {
                            bundle = null;
                        }
                    }
                    break;
                }
                // Both idle profiles send commands to the device itself through the PI_COMMAND
                // characteristic instead of touching phone audio streams.
                case CDRM_Idle:
                case Idle: {
                    switch(buttonType) {
                        case ROOM_OF_ON:
                            // In these profiles the room button maps to the helper's mute command
                            // sequence instead of the microphone toggle.
                            BluetoothHelper.getInstance().invokeMuteCommands();
                            bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.VERTICAL_WIDGET);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.MUTE_HA_VOLUME);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_MUTE_HA_VOLUME);
                            break;
                        case VOLUME_DOWN:
                            BluetoothHelper.getInstance().invokeCharacteristic(
                                    ComDexServiceAttributes.DORNEVIA_COMDEX,
                                    ComDexCharacteristicAttributes.PI_COMMAND,
                                    ComDexValues.VOL_DW_CMD);
                            bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.VERTICAL_WIDGET);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.DECREASE_HA_VOLUME);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_DECREASE_HA_VOLUME);
                            break;
                        case VOLUME_UP:
                            BluetoothHelper.getInstance().invokeCharacteristic(
                                    ComDexServiceAttributes.DORNEVIA_COMDEX,
                                    ComDexCharacteristicAttributes.PI_COMMAND,
                                    ComDexValues.VOL_UP_CMD);
                            bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.VERTICAL_WIDGET);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.INCREASE_HA_VOLUME);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_INCREASE_HA_VOLUME);
                            break;
                        case CHANGE_PROGRAM_MODE:
                            BluetoothHelper.getInstance().invokeCharacteristic(
                                    ComDexServiceAttributes.DORNEVIA_COMDEX,
                                    ComDexCharacteristicAttributes.PI_COMMAND,
                                    ComDexValues.CHANGE_PROGRAM_MODE);
                            bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.VERTICAL_WIDGET);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.CHANGE_PROGRAM_MODE);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.CHANGE_PROGRAM_NORMAL_ZEN);
                            break;
                        case NEXT_PROGRAM_UP: {
                            BluetoothHelper.getInstance().invokeCharacteristic(
                                    ComDexServiceAttributes.DORNEVIA_COMDEX,
                                    ComDexCharacteristicAttributes.PI_COMMAND,
                                    ComDexValues.NEXT_PROGRAM);
                            bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.VERTICAL_WIDGET);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.NEXT_PROGRAM);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_NEXT_PROGRAM);
                            break;
                        }
                        case NEXT_PROGRAM_DOWN: {
                            BluetoothHelper.getInstance().invokeCharacteristic(
                                    ComDexServiceAttributes.DORNEVIA_COMDEX,
                                    ComDexCharacteristicAttributes.PI_COMMAND,
                                    ComDexValues.NEXT_PROGRAM);
                            bundle = null;
                            break;
                        }
                        default: {
                            bundle = null;
                        }
                    }
                    break;
                }
                // Any other profile, such as CDRM_STREAMING, sends nothing and logs nothing;
                // setViewsVisibility shows every button disabled for that profile.
                default: {
                    bundle = null;
                }
            }
            // A null bundle marks an action that was not handled or is not logged.
            if(bundle != null) {
                FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        }
    }

    private void setViewsVisibility(Context context, RemoteViews views) {
        // The Zen Plus flag comes from app-wide preferences and defaults to false, so until it is
        // stored the change-program-mode row is hidden.
        boolean isHaveZenPlus = context.getApplicationContext().getSharedPreferences(
                Constants.PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(Constants.ZEN_PROGRAM, false);
        if (isHaveZenPlus) {
            views.setViewVisibility(R.id.widget_change_program_mode_layout, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widget_change_program_mode_layout, View.GONE);
        }

        ComDexDevice connectedComDexDevice = ComDexManager.getConnectedComDexDevice();
        // Buttons are enabled only while a device is connected and the application state is
        // REEDY_TO_USE; otherwise the last branch shows the disabled twin of every button and
        // hides the battery badge. Each button has a _disable twin, and each branch makes exactly
        // one of the pair visible.
        if (connectedComDexDevice != null &&
                ApplicationState.REEDY_TO_USE == ComDexManager.getApplicationState()) {
            final ProfileStatus profileStatus = connectedComDexDevice.getCurrentProfile();
            // A connected, ready device with no known profile gets every button disabled, but the
            // battery check below still runs for it.
            if (profileStatus == null) {
                views.setViewVisibility(R.id.widget_next_pr_up_btn, View.GONE);
                views.setViewVisibility(R.id.widget_next_pr_up_btn_disable, View.VISIBLE);
                // The change-mode pair is only touched when Zen Plus is on; otherwise its whole
                // row is already GONE.
                if (isHaveZenPlus) {
                    views.setViewVisibility(R.id.widget_change_program_mode_btn, View.GONE);
                    views.setViewVisibility(R.id.widget_change_program_mode_btn_disable, View.VISIBLE);
                }
                views.setViewVisibility(R.id.widget_plus_btn, View.GONE);
                views.setViewVisibility(R.id.widget_plus_btn_disable, View.VISIBLE);
                views.setViewVisibility(R.id.widget_minus_btn, View.GONE);
                views.setViewVisibility(R.id.widget_minus_btn_disable, View.VISIBLE);
                views.setViewVisibility(R.id.widget_mute_btn, View.GONE);
                views.setViewVisibility(R.id.widget_mute_btn_disable, View.VISIBLE);
            } else {
                switch (profileStatus) {
                    // Java matches cases regardless of order, so this default covers only the
                    // profiles not listed below, such as Idle and CDRM_Idle: every button is
                    // enabled and the mute button shows the speaker icon.
                    default: {
                        views.setViewVisibility(R.id.widget_next_pr_up_btn, View.VISIBLE);
                        views.setViewVisibility(R.id.widget_next_pr_up_btn_disable, View.GONE);
                        views.setImageViewResource(R.id.widget_mute_btn, R.drawable.speaker_widget_icons);
                        if (isHaveZenPlus) {
                            views.setViewVisibility(R.id.widget_change_program_mode_btn, View.VISIBLE);
                            views.setViewVisibility(R.id.widget_change_program_mode_btn_disable, View.GONE);
                        }
                        views.setViewVisibility(R.id.widget_plus_btn, View.VISIBLE);
                        views.setViewVisibility(R.id.widget_plus_btn_disable, View.GONE);
                        views.setViewVisibility(R.id.widget_minus_btn, View.VISIBLE);
                        views.setViewVisibility(R.id.widget_minus_btn_disable, View.GONE);
                        views.setViewVisibility(R.id.widget_mute_btn, View.VISIBLE);
                        views.setViewVisibility(R.id.widget_mute_btn_disable, View.GONE);
                        break;
                    }
                    // In the audio profiles, next-program and change-mode are disabled, and the
                    // mute button becomes the room toggle, whose icon follows the microphone
                    // status.
                    case A2DP:
                    case HFP: {
                        views.setViewVisibility(R.id.widget_next_pr_up_btn, View.GONE);
                        views.setViewVisibility(R.id.widget_next_pr_up_btn_disable, View.VISIBLE);
                        MicrophoneStatus microphoneStatus =
                                connectedComDexDevice.getMicrophoneStatus();
                        if (microphoneStatus != null) {
                            switch (microphoneStatus) {
                                case Enable:
                                    views.setImageViewResource(R.id.widget_mute_btn,
                                            R.drawable.room_on_widget);
                                    break;
                                case Disable:
                                    views.setImageViewResource(R.id.widget_mute_btn,
                                            R.drawable.room_off_widget);
                                    break;
                            }
                        } else {
                            // An unknown microphone status shows the room-on icon, which fits
                            // onClick, where a tap from an unknown status turns the microphone on.
                            views.setImageViewResource(R.id.widget_mute_btn,
                                    R.drawable.room_on_widget);
                        }
                        if (isHaveZenPlus) {
                            views.setViewVisibility(R.id.widget_change_program_mode_btn, View.GONE);
                            views.setViewVisibility(R.id.widget_change_program_mode_btn_disable, View.VISIBLE);
                        }
                        views.setViewVisibility(R.id.widget_plus_btn, View.VISIBLE);
                        views.setViewVisibility(R.id.widget_plus_btn_disable, View.GONE);
                        views.setViewVisibility(R.id.widget_minus_btn, View.VISIBLE);
                        views.setViewVisibility(R.id.widget_minus_btn_disable, View.GONE);
                        views.setViewVisibility(R.id.widget_mute_btn, View.VISIBLE);
                        views.setViewVisibility(R.id.widget_mute_btn_disable, View.GONE);
                        break;
                    }
                    // Everything is disabled while streaming. The battery check that follows also
                    // runs for this profile and decides the badge's final visibility.
                    case CDRM_STREAMING: {
                        views.setViewVisibility(R.id.widget_next_pr_up_btn, View.GONE);
                        views.setViewVisibility(R.id.widget_next_pr_up_btn_disable, View.VISIBLE);
                        if (isHaveZenPlus) {
                            views.setViewVisibility(R.id.widget_change_program_mode_btn, View.GONE);
                            views.setViewVisibility(R.id.widget_change_program_mode_btn_disable, View.VISIBLE);
                        }
                        views.setViewVisibility(R.id.widget_battery_info_layout, View.GONE);
                        views.setViewVisibility(R.id.widget_plus_btn, View.GONE);
                        views.setViewVisibility(R.id.widget_plus_btn_disable, View.VISIBLE);
                        views.setViewVisibility(R.id.widget_minus_btn, View.GONE);
                        views.setViewVisibility(R.id.widget_minus_btn_disable, View.VISIBLE);
                        views.setViewVisibility(R.id.widget_mute_btn, View.GONE);
                        views.setViewVisibility(R.id.widget_mute_btn_disable, View.VISIBLE);
                        break;
                    }
                }
            }

            // battery warning: level 1 at 20% or less, level 2 at 5% or less
            final int batteryLevel = connectedComDexDevice.getBatteryLevel();
            // Examples: a level of 12 selects drawable level 1, 5 or less selects level 2, and 21
            // or more hides the badge.
            if (batteryLevel <= 20 &&
                    ApplicationState.REEDY_TO_USE == ComDexManager.getApplicationState()) {
                final Drawable batteryDrawable = ContextCompat.getDrawable(context,
                        R.drawable.battery_notification_levels);
                if (batteryLevel <= 20 &&
                        batteryLevel > 5) {
                    batteryDrawable.setLevel(1);
                } else if (batteryLevel <= 5) {
                    batteryDrawable.setLevel(2);
                }
                // RemoteViews cannot take a Drawable, so the bitmap for the selected level is
                // extracted; getCurrent must return a BitmapDrawable for this cast to hold.
                Bitmap bitmap = ((BitmapDrawable) batteryDrawable.getCurrent()).getBitmap();
                views.setImageViewBitmap(R.id.widget_battery_info_img, bitmap);
                views.setViewVisibility(R.id.widget_battery_info_layout, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.widget_battery_info_layout, View.GONE);
            }
        } else {
            // No device, or a device that is not ready: every button shows its disabled twin and
            // the battery badge is hidden, whatever the profile is.
            views.setViewVisibility(R.id.widget_next_pr_up_btn, View.GONE);
            views.setViewVisibility(R.id.widget_next_pr_up_btn_disable, View.VISIBLE);
            if (isHaveZenPlus) {
                views.setViewVisibility(R.id.widget_change_program_mode_btn, View.GONE);
                views.setViewVisibility(R.id.widget_change_program_mode_btn_disable, View.VISIBLE);
            }
            views.setViewVisibility(R.id.widget_battery_info_layout, View.GONE);
            views.setViewVisibility(R.id.widget_plus_btn, View.GONE);
            views.setViewVisibility(R.id.widget_plus_btn_disable, View.VISIBLE);
            views.setViewVisibility(R.id.widget_minus_btn, View.GONE);
            views.setViewVisibility(R.id.widget_minus_btn_disable, View.VISIBLE);
            views.setViewVisibility(R.id.widget_mute_btn, View.GONE);
            views.setViewVisibility(R.id.widget_mute_btn_disable, View.VISIBLE);
        }
        // Runs on every path, because each update ships a new RemoteViews and the click intents
        // would otherwise be missing.
        setClickPendingIntents(context, views);
    }

    /**
     * Intents are bound only to the enabled view ids; the _disable twins have none, so tapping a
     * disabled button does nothing.
     */
    private void setClickPendingIntents(Context context, RemoteViews views) {
        views.setOnClickPendingIntent(R.id.widget_mute_btn,
                getPendingSelfIntent(context, ACTION_ROOM_OF_ON_CLICK));
        views.setOnClickPendingIntent(R.id.widget_plus_btn,
                getPendingSelfIntent(context, ACTION_VOLUME_UP_CLICK));
        views.setOnClickPendingIntent(R.id.widget_minus_btn,
                getPendingSelfIntent(context, ACTION_VOLUME_DOWN_CLICK));
        views.setOnClickPendingIntent(R.id.widget_change_program_mode_btn,
                getPendingSelfIntent(context, ACTION_CHANGE_PROGRAM_MODE_CLICK));
        views.setOnClickPendingIntent(R.id.widget_next_pr_up_btn,
                getPendingSelfIntent(context, ACTION_NEXT_PROGRAM_UP_CLICK));

        Intent configIntent = new Intent(context, MainActivity.class);
        // Logo and title share one PendingIntent that simply opens the main screen.
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, 0);
        views.setOnClickPendingIntent(R.id.widget_comdex_logo_layout, configPendingIntent);
        views.setOnClickPendingIntent(R.id.widget_title_layout, configPendingIntent);
        // open MainActivity on the status screen
        Intent batteryInfoConfigIntent = new Intent(context, MainActivity.class);
        batteryInfoConfigIntent.putExtra(MainActivity.EXTRA_STATUS_FRAGMENT, true);
        // Request code 1 keeps this distinct from the plain launch intent above: both target the
        // same activity with no action, and extras are ignored when matching, so with code 0 the
        // earlier PendingIntent would be reused and the status-screen extra lost.
        PendingIntent batteryInfoConfigPendingIntent = PendingIntent.getActivity(context, 1,
                batteryInfoConfigIntent, 0);
        views.setOnClickPendingIntent(R.id.widget_battery_info_layout, batteryInfoConfigPendingIntent);
    }

}
