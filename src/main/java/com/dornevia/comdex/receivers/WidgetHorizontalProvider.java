/*
 * Drives a horizontal home-screen widget that mirrors the state of the connected ComDex device and
 * turns button taps into volume, microphone and program commands. Taps come back to this same
 * receiver as broadcasts carrying one of the private action strings; onReceive maps each to a
 * ButtonType, and onClick picks what to do from the device's current profile. Every other
 * broadcast it handles (Bluetooth off, GATT profile, microphone, write, battery, application
 * state, zen-plus change) triggers a full rebuild of the layout. Each rebuild starts from a fresh
 * RemoteViews. setViewsVisibility then chooses enabled and disabled controls from ComDexManager's
 * static state and a shared-preferences flag, and reattaches all click intents before the views
 * are pushed to the widget.
 */
package com.dornevia.comdex.receivers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

/**
 * Keeps no instance state: every decision reads ComDexManager, the device model and shared
 * preferences at the moment a broadcast arrives, because the system may create a fresh receiver
 * object for each broadcast.
 */
public class WidgetHorizontalProvider extends AppWidgetProvider
{
    /**
     * Stream type passed to adjustStreamVolume for taps while the profile is HFP; taps under A2DP
     * use STREAM_MUSIC instead.
     */
    private static final int   STREAM_BLUETOOTH_SCO    = 6;
    /**
     * The five click actions are stamped on the PendingIntents in setClickPendingIntents and
     * matched again in onReceive, so each string must stay identical in both places; distinct
     * actions also keep the PendingIntents apart even though all share request code 0.
     */
    private static final String ACTION_ROOM_OF_ON_CLICK = "com.dornevia.comdex.receivers.widget.ACTION_ROOM_OF_ON_CLICK";
    private static final String ACTION_CHANGE_PROGRAM_MODE_CLICK = "com.dornevia.comdex.receivers.widget.ACTION_CHANGE_PROGRAM_MODE_CLICK";
    private static final String ACTION_VOLUME_UP_CLICK  = "com.dornevia.comdex.receivers.widget.ACTION_VOLUME_UP_CLICK";
    private static final String ACTION_VOLUME_DOWN_CLICK  = "com.dornevia.comdex.receivers.widget.ACTION_VOLUME_DOWN_CLICK";
    private static final String ACTION_NEXT_PROGRAM_UP_CLICK  = "com.dornevia.comdex.receivers.widget.ACTION_NEXT_PROGRAM_UP_CLICK";
    private static final String EXTRA_DEVICE = "com.dornevia.comdex.receivers.widget.EXTRA_DEVICE";
    private static final String COM_DEX = "COM-DEX";

    /**
     * Called when the first instance of this widget is placed; sets a yes user property so
     * analytics can tell which users have the widget.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.setUserProperty(Constants.HAVE_HORIZONTAL_WIDGET, Constants.YES);
    }

    /**
     * Called after the last instance is removed, flipping the same user property back to no.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.setUserProperty(Constants.HAVE_HORIZONTAL_WIDGET, Constants.NO);
    }

    /**
     * Click actions are dispatched before the widget-id lookup, so a tap is acted on straight
     * away; every other action is ignored (apart from the base dispatch) when no instance is on
     * the home screen.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String actionType = intent.getAction();
        if (ACTION_VOLUME_UP_CLICK.equals(actionType))
        {
            onClick(context, ButtonType.VOLUME_UP);
        }
        else if (ACTION_VOLUME_DOWN_CLICK.equals(actionType))
        {
            onClick(context, ButtonType.VOLUME_DOWN);
        }
        else if (ACTION_ROOM_OF_ON_CLICK.equals(actionType))
        {
            onClick(context, ButtonType.ROOM_OF_ON);
        }
        else if (ACTION_CHANGE_PROGRAM_MODE_CLICK.equals(actionType))
        {
            onClick(context, ButtonType.CHANGE_PROGRAM_MODE);
        }
        else if (ACTION_NEXT_PROGRAM_UP_CLICK.equals(actionType))
        {
            onClick(context, ButtonType.NEXT_PROGRAM_UP);
        }
        else
        {
            // Counts placed instances of this provider; with zero there is nothing to redraw, so
            // control passes straight to the base class.
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetHorizontalProvider.class));
            if (appWidgetIds.length == 0)
            {
                super.onReceive(context, intent);
                return;
            }
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(actionType))
            {
                // Only the transition to STATE_OFF redraws; a missing extra yields -1, which falls
                // into the default branch and does nothing.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state)
                {
                    case BluetoothAdapter.STATE_OFF:
                    {
                        // If ComDexManager no longer reports a connected device, this rebuild
                        // lands in the all-disabled branch of setViewsVisibility.
                        RemoteViews views = getRemoteViews(context);
                        setViewsVisibility(context, views);
                        // Updating by ComponentName rather than by id pushes the same views to
                        // every placed instance at once.
                        ComponentName itemName = new ComponentName(context, WidgetHorizontalProvider.class);
                        appWidgetManager.updateAppWidget(itemName, views);
                        break;
                    }
                    case BluetoothAdapter.STATE_ON:
                    case BluetoothAdapter.STATE_TURNING_ON:
                    case BluetoothAdapter.STATE_TURNING_OFF:
                    default:
                        break;
                }
            }
            else if (ComDexManager.ACTION_GATT_CURRENT_PROFILE.equals(actionType))
            {
                // A profile change switches which control set is enabled (call or media audio,
                // streaming, or device commands), so the whole layout is redrawn.
                RemoteViews views = getRemoteViews(context);
                setViewsVisibility(context, views);
                ComponentName itemName = new ComponentName(context, WidgetHorizontalProvider.class);
                appWidgetManager.updateAppWidget(itemName, views);
            }
            else if (ComDexManager.ACTION_GATT_MICROPHONE_STATUS.equals(actionType))
            {
                // Redraw so the mute button shows the room-on or room-off icon for the new
                // microphone status.
                RemoteViews views = getRemoteViews(context);
                setViewsVisibility(context, views);
                ComponentName itemName = new ComponentName(context, WidgetHorizontalProvider.class);
                appWidgetManager.updateAppWidget(itemName, views);
            }
            else if (ComDexManager.ACTION_GATT_WRITE_VALUE_CHARACTERISTIC.equals(actionType))
            {
                // Only writes to the microphone control characteristic affect the widget; writes
                // to other characteristics, and a missing UUID extra (null never equals the
                // constant), leave it as it is.
                String charUUID = intent.getStringExtra(GattManagerCallbacks.EXTRA_CHARACTERISTIC_UUID);
                if (ComDexCharacteristicAttributes.MICROPHONE_CONTROL.equals(charUUID))
                {
                    RemoteViews views = getRemoteViews(context);
                    setViewsVisibility(context, views);
                    ComponentName itemName = new ComponentName(context, WidgetHorizontalProvider.class);
                    appWidgetManager.updateAppWidget(itemName, views);
                }
            }
            else if (ComDexManager.ACTION_GATT_BATTERY_LEVEL.equals(actionType))
            {
                // A new battery level can cross the 20 or 5 thresholds that show the warning image
                // or change which image it shows.
                RemoteViews views = getRemoteViews(context);
                setViewsVisibility(context, views);
                ComponentName itemName = new ComponentName(context, WidgetHorizontalProvider.class);
                appWidgetManager.updateAppWidget(itemName, views);
            }
            else if (ComDexManager.ACTION_APPLICATION_STATE_CHANGED.equals(actionType))
            {
                // A missing extra gives null, and a switch on a null enum would throw, so the
                // method hands off to the base class and returns early.
                ApplicationState applicationState = intent.getParcelableExtra(GattManagerCallbacks.EXTRA_APPLICATION_STATE);
                if (applicationState == null)
                {
                    super.onReceive(context, intent);
                    return;
                }
                switch (applicationState)
                {
                    // Closed, status-only and ready states all redraw; setViewsVisibility itself
                    // treats any state other than REEDY_TO_USE as not usable and disables the
                    // controls.
                    case ALLOW_ONLY_STATUS:
                    case CONNECTION_CLOSED:
                    {
                        RemoteViews views = getRemoteViews(context);
                        setViewsVisibility(context, views);
                        ComponentName itemName = new ComponentName(context, WidgetHorizontalProvider.class);
                        appWidgetManager.updateAppWidget(itemName, views);
                        break;
                    }
                    case REEDY_TO_USE:
                    {
                        RemoteViews views = getRemoteViews(context);
                        setViewsVisibility(context, views);
                        ComponentName itemName = new ComponentName(context, WidgetHorizontalProvider.class);
                        appWidgetManager.updateAppWidget(itemName, views);
                        break;
                    }
                    default:
                        break;
                }

            }
            else if(ZenPlusStatus.HAVE_ZEN_PLUS_CHANGE.equals(actionType))
            {
                // setViewsVisibility rereads the zen flag from shared preferences, so this redraw
                // picks up its new value.
                RemoteViews views = getRemoteViews(context);
                setViewsVisibility(context, views);
                ComponentName itemName = new ComponentName(context, WidgetHorizontalProvider.class);
                appWidgetManager.updateAppWidget(itemName, views);
            }
        }

        // Always forwarded so AppWidgetProvider can dispatch the standard widget broadcasts, such
        // as the update that reaches onUpdate.
        super.onReceive(context, intent);
    }

    /**
     * Each call builds a brand-new RemoteViews, so every update must set all visibilities and
     * click intents again instead of relying on earlier ones.
     */
    @NonNull
    private RemoteViews getRemoteViews(Context context)
    {
        return new RemoteViews(context.getPackageName(), R.layout.widget_horizontal_layout);
    }

    /**
     * Runs for system-driven updates; each id gets its own fresh views, built by the same rules as
     * the broadcast-driven redraws.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        for (int appWidgetId : appWidgetIds)
        {
            RemoteViews views = getRemoteViews(context);
            setViewsVisibility(context, views);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
    /**
     * Builds a broadcast aimed back at this provider class, so the tap reaches onReceive. The
     * request code and flags are the same for all five buttons, and only the action string keeps
     * their PendingIntents distinct.
     */
    private PendingIntent getPendingSelfIntent(Context context, String action)
    {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * Does nothing when no device is connected or its profile is still unknown. Otherwise the
     * profile picks the action: HFP and A2DP adjust the phone's own audio stream or toggle the
     * microphone, while Idle and CDRM_Idle send command values to the device. Any profile or
     * button without a case leaves bundle null, so nothing is logged.
     */
    public void onClick(Context context, ButtonType buttonType)
    {
        // The device comes from a static lookup at tap time, so a tap acts on live state and not
        // on whatever was shown when the widget was last drawn.
        final ComDexDevice comDexDevice = ComDexManager.getConnectedComDexDevice();
        if (comDexDevice != null && comDexDevice.getCurrentProfile() != null)
        {
            Bundle bundle = null;
            ProfileStatus profileStatus = comDexDevice.getCurrentProfile();
            switch (profileStatus)
            {
                case HFP:
                {
                    // FLAG_SHOW_UI makes the system volume panel appear, which is the only visible
                    // feedback for a volume tap since the widget shows no volume level.
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    switch (buttonType)
                    {
                        // HFP volume taps step STREAM_BLUETOOTH_SCO through the phone's
                        // AudioManager; nothing is sent to the device.
                        case VOLUME_UP:
                        {
                            audioManager.adjustStreamVolume(STREAM_BLUETOOTH_SCO, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);

                            //add firebase
                            bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.HORIZONTAL_WIDGET);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.INCREASE_PHONE_CALL_VOLUME);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_INCREASE_PHONE_CALL_VOLUME);
                            break;
                        }
                        case VOLUME_DOWN:
                        {
                            audioManager.adjustStreamVolume(STREAM_BLUETOOTH_SCO, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                            //add firebase
                            bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.HORIZONTAL_WIDGET);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.DECREASE_PHONE_CALL_VOLUME);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_DECREASE_PHONE_CALL_VOLUME);
                            break;
                        }
                        case ROOM_OF_ON:
                        {
                            MicrophoneStatus microphoneStatus = comDexDevice.getMicrophoneStatus();
                            // Toggle: Enable becomes Disable, and Disable or a null status becomes
                            // Enable, which fits setViewsVisibility drawing a null status as
                            // room-on.
                            MicrophoneStatus value = (microphoneStatus == MicrophoneStatus.Enable) ? MicrophoneStatus.Disable : MicrophoneStatus.Enable;
                            // The model is updated before the write so that the redraw just below
                            // already shows the new icon.
                            comDexDevice.setMicrophoneStatus(value);
                            // Sends the new status's value to the microphone control
                            // characteristic of the ComDex service.
                            BluetoothHelper.getInstance().invokeCharacteristic(ComDexServiceAttributes.DORNEVIA_COMDEX, ComDexCharacteristicAttributes.MICROPHONE_CONTROL, value.getValue());

                            //add firebase
                            bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.HORIZONTAL_WIDGET);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.HFP_ROOM_ON_OFF);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.HFP_SELECT_ROOM_ON_OFF);

                            //Update UI
                            RemoteViews views = getRemoteViews(context);
                            setViewsVisibility(context, views);
                            ComponentName itemName = new ComponentName(context, WidgetHorizontalProvider.class);
                            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                            appWidgetManager.updateAppWidget(itemName, views);
                            break;
                        }
                    }
                    break;
                }
                case A2DP:
                {
                    // Same pattern as HFP, but media volume lives on STREAM_MUSIC and the
                    // analytics ids are the A2DP ones.
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    switch (buttonType)
                    {
                        case VOLUME_UP:
                        {
                            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                            //add firebase
                            bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.HORIZONTAL_WIDGET);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.INCREASE_PHONE_AUDIO_VOLUME);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_INCREASE_PHONE_AUDIO_VOLUME);
                            break;
                        }
                        case VOLUME_DOWN:
                        {
                            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                            //add firebase
                            bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.HORIZONTAL_WIDGET);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.DECREASE_PHONE_AUDIO_VOLUME);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_DECREASE_PHONE_AUDIO_VOLUME);
                            break;
                        }
                        case ROOM_OF_ON:
                        {
                            MicrophoneStatus microphoneStatus = comDexDevice.getMicrophoneStatus();
                            // Same toggle and immediate redraw as the HFP branch; only the logged
                            // item ids differ.
                            MicrophoneStatus value = (microphoneStatus == MicrophoneStatus.Enable) ? MicrophoneStatus.Disable : MicrophoneStatus.Enable;
                            comDexDevice.setMicrophoneStatus(value);
                            BluetoothHelper.getInstance().invokeCharacteristic(ComDexServiceAttributes.DORNEVIA_COMDEX, ComDexCharacteristicAttributes.MICROPHONE_CONTROL, value.getValue());

                            //add firebase
                            bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.HORIZONTAL_WIDGET);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.A2DP_ROOM_ON_OFF);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.A2DP_SELECT_ROOM_ON_OFF);

                            //Update UI
                            RemoteViews views = getRemoteViews(context);
                            setViewsVisibility(context, views);
                            ComponentName itemName = new ComponentName(context, WidgetHorizontalProvider.class);
                            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                            appWidgetManager.updateAppWidget(itemName, views);
                            break;
                        }
                    }
                    break;
                }
                // With no phone audio routed, the buttons act on the device itself: each sends a
                // fixed command value to the PI_COMMAND characteristic instead of touching
                // AudioManager.
                case Idle:
                case CDRM_Idle:
                {
                    switch (buttonType)
                    {
                        case VOLUME_UP:
                        {
                            BluetoothHelper.getInstance().invokeCharacteristic(ComDexServiceAttributes.DORNEVIA_COMDEX, ComDexCharacteristicAttributes.PI_COMMAND, ComDexValues.VOL_UP_CMD);
                            //add firebase
                            bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.HORIZONTAL_WIDGET);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.INCREASE_HA_VOLUME);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_INCREASE_HA_VOLUME);
                            break;
                        }
                        case VOLUME_DOWN:
                        {
                            BluetoothHelper.getInstance().invokeCharacteristic(ComDexServiceAttributes.DORNEVIA_COMDEX, ComDexCharacteristicAttributes.PI_COMMAND, ComDexValues.VOL_DW_CMD);
                            //add firebase
                            bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.HORIZONTAL_WIDGET);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.DECREASE_HA_VOLUME);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_DECREASE_HA_VOLUME);
                            break;
                        }
                        case ROOM_OF_ON:
                        {
                            // Muting goes through invokeMuteCommands instead of a single
                            // characteristic write, and the widget is not redrawn here.
                            BluetoothHelper.getInstance().invokeMuteCommands();
                            //add firebase
                            bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.HORIZONTAL_WIDGET);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.MUTE_HA_VOLUME);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_MUTE_HA_VOLUME);
                            break;
                        }
                        // From the widget this tap is possible only when the zen flag is set and
                        // setViewsVisibility took its default branch, since otherwise the
                        // program-mode button is gone or shows its disabled twin.
                        case CHANGE_PROGRAM_MODE:
                        {
                            BluetoothHelper.getInstance().invokeCharacteristic(ComDexServiceAttributes.DORNEVIA_COMDEX, ComDexCharacteristicAttributes.PI_COMMAND, ComDexValues.CHANGE_PROGRAM_MODE);
                            //add firebase
                            bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.HORIZONTAL_WIDGET);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.CHANGE_PROGRAM_MODE);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.CHANGE_PROGRAM_NORMAL_ZEN);
                            break;
                        }
                        case NEXT_PROGRAM_UP:
                        {
                            BluetoothHelper.getInstance().invokeCharacteristic(ComDexServiceAttributes.DORNEVIA_COMDEX, ComDexCharacteristicAttributes.PI_COMMAND, ComDexValues.NEXT_PROGRAM);
                            //add firebase
                            bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.HORIZONTAL_WIDGET);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.NEXT_PROGRAM);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_NEXT_PROGRAM);
                            break;
                        }
                        case NEXT_PROGRAM_DOWN:
                        {
                            // Sends the same NEXT_PROGRAM value as NEXT_PROGRAM_UP but fills no
                            // bundle, so nothing is logged for it.
                            BluetoothHelper.getInstance().invokeCharacteristic(ComDexServiceAttributes.DORNEVIA_COMDEX, ComDexCharacteristicAttributes.PI_COMMAND, ComDexValues.NEXT_PROGRAM);
                            break;
                        }
                    }
                    break;
                }
            }

            // A null bundle means no action ran for this profile and button pair, or the button
            // was NEXT_PROGRAM_DOWN; in both cases no event is logged.
            if (bundle != null)
            {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }

        }
    }

    /**
     * The volume, mute and next-program controls each have an active view and a _disable twin, and
     * each branch below shows one of each pair. Click intents sit only on the active ids, so
     * showing the twin makes a control inert. Not connected or not ready disables everything; HFP
     * and A2DP enable volume and mute only; CDRM_STREAMING and a null profile disable everything;
     * any other profile enables all. The method always ends by reattaching the click intents.
     */
    private void setViewsVisibility(Context context, RemoteViews views) {
        // have zen support
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        // The flag is false when never stored, which hides the program-mode container; the inner
        // program-mode pair is set only when the flag is true, because a gone container hides both
        // views anyway.
        boolean isHaveZenPlus = pref.getBoolean(Constants.ZEN_PROGRAM, false);
        if(isHaveZenPlus)
        {
            views.setViewVisibility(R.id.widget_change_program_mode_layout, View.VISIBLE);
        }
        else
        {
            views.setViewVisibility(R.id.widget_change_program_mode_layout, View.GONE);
        }

        ComDexDevice connectedDevice = ComDexManager.getConnectedComDexDevice();
        // Connected alone is not enough: until the application state is REEDY_TO_USE, the final
        // else branch keeps every control disabled and hides the battery warning.
        if (connectedDevice != null && ApplicationState.REEDY_TO_USE == ComDexManager.getApplicationState())
        {
            ProfileStatus currentProfile = connectedDevice.getCurrentProfile();
            if (currentProfile != null)
            {
                switch (currentProfile)
                {
                    case HFP:
                    case A2DP:
                    {
                        // Program switching is not offered while phone audio is routed to the
                        // device, so next-program shows its disabled twin.
                        views.setViewVisibility(R.id.widget_next_pr_up_btn, View.GONE);
                        views.setViewVisibility(R.id.widget_next_pr_up_btn_disable, View.VISIBLE);

                        // The mute image follows the microphone: room_on for Enable or a null
                        // status, room_off for Disable.
                        MicrophoneStatus microphoneStatus = connectedDevice.getMicrophoneStatus();
                        if (microphoneStatus != null)
                        {
                            switch (microphoneStatus)
                            {
                                case Enable:
                                    views.setImageViewResource(R.id.widget_mute_btn, R.drawable.room_on_widget);
                                    break;
                                case Disable:
                                    views.setImageViewResource(R.id.widget_mute_btn, R.drawable.room_off_widget);
                                    break;
                            }
                        }
                        else
                        {
                            views.setImageViewResource(R.id.widget_mute_btn, R.drawable.room_on_widget);
                        }

                        // have zen support
                        if(isHaveZenPlus)
                        {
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
                    case CDRM_STREAMING:
                    {
                        views.setViewVisibility(R.id.widget_next_pr_up_btn, View.GONE);
                        views.setViewVisibility(R.id.widget_next_pr_up_btn_disable, View.VISIBLE);

                        // have zen support
                        if(isHaveZenPlus)
                        {
                            views.setViewVisibility(R.id.widget_change_program_mode_btn, View.GONE);
                            views.setViewVisibility(R.id.widget_change_program_mode_btn_disable, View.VISIBLE);
                        }

                        // Hidden here, but the battery check below runs afterwards and shows the
                        // warning again when the level is 20 or lower, so that later step wins.
                        views.setViewVisibility(R.id.widget_battery_info_layout, View.GONE);

                        views.setViewVisibility(R.id.widget_plus_btn, View.GONE);
                        views.setViewVisibility(R.id.widget_plus_btn_disable, View.VISIBLE);
                        views.setViewVisibility(R.id.widget_minus_btn, View.GONE);
                        views.setViewVisibility(R.id.widget_minus_btn_disable, View.VISIBLE);
                        views.setViewVisibility(R.id.widget_mute_btn, View.GONE);
                        views.setViewVisibility(R.id.widget_mute_btn_disable, View.VISIBLE);

                        break;
                    }
                    default:
                    {
                        // Any other profile, such as Idle or CDRM_Idle, is where onClick sends
                        // device commands, so every control is enabled and the mute button shows
                        // the speaker icon.
                        views.setViewVisibility(R.id.widget_next_pr_up_btn, View.VISIBLE);
                        views.setViewVisibility(R.id.widget_next_pr_up_btn_disable, View.GONE);

                        views.setImageViewResource(R.id.widget_mute_btn, R.drawable.speaker_widget_icons);
                        // have zen support
                        if(isHaveZenPlus)
                        {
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
                }
            }
            else
            {
                // Ready but no profile yet: everything is disabled, matching onClick, which
                // ignores taps while the profile is null; the battery check below still runs.
                views.setViewVisibility(R.id.widget_next_pr_up_btn, View.GONE);
                views.setViewVisibility(R.id.widget_next_pr_up_btn_disable, View.VISIBLE);

                // have zen support
                if(isHaveZenPlus)
                {
                    views.setViewVisibility(R.id.widget_change_program_mode_btn, View.GONE);
                    views.setViewVisibility(R.id.widget_change_program_mode_btn_disable, View.VISIBLE);
                }

                views.setViewVisibility(R.id.widget_plus_btn, View.GONE);
                views.setViewVisibility(R.id.widget_plus_btn_disable, View.VISIBLE);
                views.setViewVisibility(R.id.widget_minus_btn, View.GONE);
                views.setViewVisibility(R.id.widget_minus_btn_disable, View.VISIBLE);
                views.setViewVisibility(R.id.widget_mute_btn, View.GONE);
                views.setViewVisibility(R.id.widget_mute_btn_disable, View.VISIBLE);
            }

            // Example: a level of 12 is at most 20 and above 5, so drawable level 1 is chosen; 5
            // picks level 2; 21 hides the warning. Zero and negative values also pick level 2.
            int batteryLevel = connectedDevice.getBatteryLevel();
            if (batteryLevel <= 20 && ApplicationState.REEDY_TO_USE == ComDexManager.getApplicationState())
            {

                Drawable batteryDrawable = ContextCompat.getDrawable(context, R.drawable.battery_notification_widget_levels);
                if ((batteryLevel <= 20) && (batteryLevel > 5))
                {
                    batteryDrawable.setLevel(1);
                }
                else if (batteryLevel <= 5)
                {
                    batteryDrawable.setLevel(2);
                }
                // getCurrent() gives the drawable chosen for the level just set; it is cast to
                // BitmapDrawable so its bitmap can be sent through RemoteViews, which cannot carry
                // a Drawable object.
                Bitmap bitmap = ((BitmapDrawable)batteryDrawable.getCurrent()).getBitmap();

                views.setImageViewBitmap(R.id.widget_battery_info_img, bitmap);
                views.setViewVisibility(R.id.widget_battery_info_layout, View.VISIBLE);
            }
            else
            {
                views.setViewVisibility(R.id.widget_battery_info_layout, View.GONE);
            }
        }
        else
        {
            // Disconnected or not ready: every pair shows its disabled twin and the battery
            // warning is hidden, whatever the last known level was.
            views.setViewVisibility(R.id.widget_next_pr_up_btn, View.GONE);
            views.setViewVisibility(R.id.widget_next_pr_up_btn_disable, View.VISIBLE);
            // have zen support
            if(isHaveZenPlus)
            {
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

        // Must run on every rebuild, because the views object is new and carries no intents from
        // earlier updates.
        setClickPendingIntents(context, views);
    }

    /**
     * Intents go only on the active view of each pair; the _disable twins get none, which is what
     * makes them inert. The logo and title open MainActivity, while the battery warning opens it
     * with EXTRA_STATUS_FRAGMENT set.
     */
    private void setClickPendingIntents(Context context, RemoteViews views)
    {
        views.setOnClickPendingIntent(R.id.widget_mute_btn, getPendingSelfIntent(context, ACTION_ROOM_OF_ON_CLICK));

        views.setOnClickPendingIntent(R.id.widget_plus_btn, getPendingSelfIntent(context, ACTION_VOLUME_UP_CLICK));
        views.setOnClickPendingIntent(R.id.widget_minus_btn, getPendingSelfIntent(context, ACTION_VOLUME_DOWN_CLICK));
        views.setOnClickPendingIntent(R.id.widget_change_program_mode_btn, getPendingSelfIntent(context, ACTION_CHANGE_PROGRAM_MODE_CLICK));
        views.setOnClickPendingIntent(R.id.widget_next_pr_up_btn, getPendingSelfIntent(context, ACTION_NEXT_PROGRAM_UP_CLICK));

        //All main layouts
        Intent configIntent = new Intent(context, MainActivity.class);
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, 0);

        views.setOnClickPendingIntent(R.id.widget_comdex_logo_layout, configPendingIntent);
        views.setOnClickPendingIntent(R.id.widget_title_layout, configPendingIntent);

        // The two MainActivity intents differ only in an extra, which PendingIntent matching
        // ignores, so the separate request codes 0 and 1 keep the battery intent from replacing
        // the plain one.
        Intent batteryInfoIntent = new Intent(context, MainActivity.class);
        batteryInfoIntent.putExtra(MainActivity.EXTRA_STATUS_FRAGMENT, true);
        PendingIntent batteryInfoPendingIntent = PendingIntent.getActivity(context, 1, batteryInfoIntent, 0);

        views.setOnClickPendingIntent(R.id.widget_battery_info_layout, batteryInfoPendingIntent);
    }

    /**
     * Internal button ids kept apart from the broadcast action strings; onReceive turns each
     * action into one of these before calling onClick.
     */
    private enum ButtonType
    {
        ROOM_OF_ON, CHANGE_PROGRAM_MODE, VOLUME_UP, VOLUME_DOWN, NEXT_PROGRAM_UP, NEXT_PROGRAM_DOWN
    }

}
