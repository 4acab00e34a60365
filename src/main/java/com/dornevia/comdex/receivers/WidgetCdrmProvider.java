/*
 * Drives a home-screen widget that shows and toggles the microphone, streaming and gain settings
 * of a connected ComDex device and CDRM device, and warns about low battery. Device state is read
 * on every pass from the static ComDexManager and CDRMManager accessors, so the widget keeps no
 * state of its own. Bluetooth power-off, GATT value changes and application-state broadcasts each
 * rebuild a fresh RemoteViews through setViewsVisibility and push it to every placed instance.
 * Button taps come back to this same receiver as self-addressed broadcasts. onClick then flips the
 * model value, writes it to the device through BluetoothHelper, redraws the widget and logs an
 * analytics event.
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
import com.dornevia.comdex.gatt.cdrm.CDRMCharacteristicAttributes;
import com.dornevia.comdex.gatt.cdrm.CDRMManager;
import com.dornevia.comdex.gatt.cdrm.CDRMServiceAttributes;
import com.dornevia.comdex.gatt.comdex.ComDexCharacteristicAttributes;
import com.dornevia.comdex.gatt.comdex.ComDexManager;
import com.dornevia.comdex.gatt.comdex.ComDexServiceAttributes;
import com.dornevia.comdex.model.ApplicationState;
import com.dornevia.comdex.model.CDRMDevice;
import com.dornevia.comdex.model.ComDexDevice;
import com.dornevia.comdex.model.Constants;
import com.dornevia.comdex.model.MicrophoneGain;
import com.dornevia.comdex.model.MicrophoneStatus;
import com.dornevia.comdex.model.ProfileStatus;
import com.dornevia.comdex.model.StreamingStatus;
import com.dornevia.comdex.model.ZenPlusStatus;

/**
 * The system creates a new receiver object for each broadcast, so all fields here are constants
 * and every method reads device state again from the managers instead of caching it.
 */
public class WidgetCdrmProvider extends AppWidgetProvider {
    /**
     * Custom actions placed on the click PendingIntents. onReceive tests these first, so they must
     * stay distinct from the Bluetooth, GATT and application-state actions it checks afterwards.
     */
    private static final String ACTION_ROOM_CLICK = "com.dornevia.comdex.receivers.widget.ACTION_ROOM_CLICK";
    private static final String ACTION_STREAMING_CLICK = "com.dornevia.comdex.receivers.widget.ACTION_STREAMING_CLICK";
    private static final String ACTION_MICROPHONE_GAIN_CLICK = "com.dornevia.comdex.receivers.widget.ACTION_MICROPHONE_GAIN_CLICK";
    private static final String EXTRA_DEVICE = "com.dornevia.comdex.receivers.widget.EXTRA_DEVICE";

    /**
     * Called when the first instance of this widget is placed. It sets the widget user property to
     * YES; the property keeps that value until onDisabled changes it.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.setUserProperty(Constants.HAVE_CDRM_WIDGET, Constants.YES);
    }

    /**
     * Called when the last instance is removed. It sets the same user property back to NO.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.setUserProperty(Constants.HAVE_CDRM_WIDGET, Constants.NO);
    }

    /**
     * Handles two kinds of broadcast. Self-addressed click actions go to onClick. Every other
     * action rebuilds the widget, but only if at least one instance is placed. Both paths end in
     * super.onReceive so the standard widget lifecycle still works.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Click actions are handled without looking up widget ids, because onClick redraws every
        // instance itself through the component-wide updateAppWidget.
        if (ACTION_ROOM_CLICK.equals(intent.getAction())) {
            onClick(context, ButtonType.ROOM_OFF_ON);
        } else if (ACTION_STREAMING_CLICK.equals(intent.getAction())) {
            onClick(context, ButtonType.STREAMING_OFF_ON);
        } else if (ACTION_MICROPHONE_GAIN_CLICK.equals(intent.getAction())) {
            onClick(context, ButtonType.MICROPHONE_GAIN);
        } else {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Looks up every placed instance of this provider. An empty array means there is
            // nothing on screen to redraw.
            int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetCdrmProvider.class));

            // With no instances placed, the device-state branches below are skipped entirely. Only
            // the base class sees the broadcast, so lifecycle actions still reach onUpdate,
            // onEnabled and onDisabled.
            if (ids.length == 0) {
                super.onReceive(context, intent);
                return;
            }

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing extra yields -1, which matches no case. Only STATE_OFF triggers a
                // redraw; turning-on, turning-off and on states leave the widget as it was.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        RemoteViews views = getRemoteViews(context);
                        setViewsVisibility(context, views);
                        ComponentName watchWidget = new ComponentName(context, WidgetCdrmProvider.class);
                        // Updating by ComponentName replaces the views of every instance of this
                        // provider at once, so no per-id loop is needed here.
                        AppWidgetManager.getInstance(context).updateAppWidget(watchWidget, views);
                        break;
                }
            } else if (ComDexManager.ACTION_GATT_CURRENT_PROFILE.equals(intent.getAction())) {
                final RemoteViews views = getRemoteViews(context);
                setViewsVisibility(context, views);
                ComponentName watchWidget = new ComponentName(context, WidgetCdrmProvider.class);
                AppWidgetManager.getInstance(context).updateAppWidget(watchWidget, views);
            } else if (ComDexManager.ACTION_GATT_MICROPHONE_STATUS.equals(intent.getAction())) {
                final RemoteViews views = getRemoteViews(context);
                setViewsVisibility(context, views);
                ComponentName watchWidget = new ComponentName(context, WidgetCdrmProvider.class);
                AppWidgetManager.getInstance(context).updateAppWidget(watchWidget, views);
            } else if (CDRMManager.ACTION_GATT_MICROPHONE_GAIN.equals(intent.getAction())) {
                final RemoteViews views = getRemoteViews(context);
                setViewsVisibility(context, views);
                ComponentName watchWidget = new ComponentName(context, WidgetCdrmProvider.class);
                AppWidgetManager.getInstance(context).updateAppWidget(watchWidget, views);
            } else if (ComDexManager.ACTION_GATT_WRITE_VALUE_CHARACTERISTIC.equals(intent.getAction()) &&
                    ComDexCharacteristicAttributes.MICROPHONE_CONTROL.equals(intent.getStringExtra(GattManagerCallbacks.EXTRA_CHARACTERISTIC_UUID))) {
                final RemoteViews views = getRemoteViews(context);
                setViewsVisibility(context, views);
                ComponentName watchWidget = new ComponentName(context, WidgetCdrmProvider.class);
                AppWidgetManager.getInstance(context).updateAppWidget(watchWidget, views);
            } else if (CDRMManager.ACTION_GATT_WRITE_VALUE_CHARACTERISTIC.equals(intent.getAction()) &&
                    CDRMCharacteristicAttributes.MICROPHONE_GAIN.equals(intent.getStringExtra(GattManagerCallbacks.EXTRA_CHARACTERISTIC_UUID))) {
                final RemoteViews views = getRemoteViews(context);
                setViewsVisibility(context, views);
                ComponentName watchWidget = new ComponentName(context, WidgetCdrmProvider.class);
                AppWidgetManager.getInstance(context).updateAppWidget(watchWidget, views);
            } else if (ComDexManager.ACTION_GATT_BATTERY_LEVEL.equals(intent.getAction())) {
                final RemoteViews views = getRemoteViews(context);
                setViewsVisibility(context, views);
                ComponentName watchWidget = new ComponentName(context, WidgetCdrmProvider.class);
                AppWidgetManager.getInstance(context).updateAppWidget(watchWidget, views);
            } else if (ComDexManager.ACTION_APPLICATION_STATE_CHANGED.equals(intent.getAction())) {
                // Only the three states listed below redraw the widget; any other application
                // state leaves it unchanged.
                ApplicationState applicationState = intent.getParcelableExtra(GattManagerCallbacks.EXTRA_APPLICATION_STATE);
                switch (applicationState) {
                    case REEDY_TO_USE:
                        final RemoteViews views = getRemoteViews(context);
                        setViewsVisibility(context, views);
                        ComponentName watchWidget = new ComponentName(context, WidgetCdrmProvider.class);
                        AppWidgetManager.getInstance(context).updateAppWidget(watchWidget, views);
                        break;
                    // For these states the redraw uses the same call as the REEDY_TO_USE case.
                    // setViewsVisibility shows the disabled layout whenever
                    // ComDexManager.getApplicationState() does not report REEDY_TO_USE.
                    case CONNECTION_CLOSED:
                    case ALLOW_ONLY_STATUS:
                        final RemoteViews viewsAllowOnlyStatus = getRemoteViews(context);
                        setViewsVisibility(context, viewsAllowOnlyStatus);
                        ComponentName watch = new ComponentName(context, WidgetCdrmProvider.class);
                        AppWidgetManager.getInstance(context).updateAppWidget(watch, viewsAllowOnlyStatus);
                        break;
                }
            } else if (ZenPlusStatus.HAVE_ZEN_PLUS_CHANGE.equals(intent.getAction())) {
                final RemoteViews views = getRemoteViews(context);
                setViewsVisibility(context, views);
                ComponentName watchWidget = new ComponentName(context, WidgetCdrmProvider.class);
                AppWidgetManager.getInstance(context).updateAppWidget(watchWidget, views);
            }
        }

        // Always reached except on the no-instances early return. AppWidgetProvider.onReceive
        // dispatches only the standard widget actions, so passing the custom click and GATT
        // actions to it has no further effect.
        super.onReceive(context, intent);
    }

    /**
     * A new RemoteViews is built from the layout on every redraw. Any view that setViewsVisibility
     * does not explicitly set therefore shows the layout's default, not its previous state.
     */
    @NonNull
    private RemoteViews getRemoteViews(Context context) {
        return new RemoteViews(context.getPackageName(), R.layout.widget_cdrm_layout);
    }

    /**
     * Called for system update requests with the ids to refresh. Each id gets its own freshly
     * built views, unlike the component-wide updates used elsewhere in this class.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int count = appWidgetIds.length;

        for (int i = 0; i < count; i++) {
            int widgetId = appWidgetIds[i];
            RemoteViews views = getRemoteViews(context);

            setViewsVisibility(context, views);

            appWidgetManager.updateAppWidget(widgetId, views);
        }
    }

    /**
     * Builds an explicit broadcast to this class carrying the given action. All calls share
     * request code 0, but the three actions differ, so Intent.filterEquals treats them as separate
     * PendingIntents. The three gain buttons share one action and so share one PendingIntent.
     */
    private PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * Applies one button press. It requires a connected ComDex device with a known profile and a
     * connected CDRM device. It picks the action from the profile and the button, updates the
     * in-memory model before writing to the device, so the redraw right after shows the new value
     * at once. It logs an analytics event only if a branch built a bundle. Unlike
     * setViewsVisibility, it does not check the application state.
     */
    public void onClick(Context context, ButtonType buttonType) {
        ComDexDevice comDexDevice = ComDexManager.getConnectedComDexDevice();
        Bundle bundle = null;

        CDRMDevice cdrmDevice = CDRMManager.getConnectedCdrmDevice();

        // Returning here happens before any bundle exists, so a tap with no device or no profile
        // changes nothing and logs nothing.
        if (comDexDevice == null ||
                (comDexDevice != null && comDexDevice.getCurrentProfile() == null)) {
            return;
        }

        // Without a CDRM device the profile switch is skipped and bundle stays null, so no write,
        // redraw or event happens.
        if (cdrmDevice != null) {

            switch (comDexDevice.getCurrentProfile()) {

                // In the streaming profile all three buttons act: room toggles the ComDex
                // microphone, while streaming and gain change CDRM characteristics.
                case CDRM_STREAMING:

                    switch (buttonType) {
                        case ROOM_OFF_ON:
                            MicrophoneStatus microphoneStatus = comDexDevice.getMicrophoneStatus();
                            // Only Enable turns into Disable. Disable and null both become Enable,
                            // so a device with no known microphone status is switched on by the
                            // first tap.
                            if (MicrophoneStatus.Enable == microphoneStatus) {
                                microphoneStatus = MicrophoneStatus.Disable;
                                comDexDevice.setMicrophoneStatus(microphoneStatus);
                            } else {
                                microphoneStatus = MicrophoneStatus.Enable;
                                comDexDevice.setMicrophoneStatus(microphoneStatus);
                            }
                            // The room toggle writes to the ComDex service, while streaming and
                            // gain below write through invokeCDRMCharacteristic to the CDRM
                            // service.
                            BluetoothHelper.getInstance().invokeCharacteristic(
                                    ComDexServiceAttributes.DORNEVIA_COMDEX,
                                    ComDexCharacteristicAttributes.MICROPHONE_CONTROL,
                                    microphoneStatus.getValue());

                            // The room event logs the same item id and name in both directions,
                            // while the streaming and gain events below record which value was
                            // chosen.
                            bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.CDRM_WIDGET);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.A2DP_ROOM_ON_OFF);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.A2DP_SELECT_ROOM_ON_OFF);

                            RemoteViews views = getRemoteViews(context);
                            setViewsVisibility(context, views);
                            ComponentName watchWidget = new ComponentName(context, WidgetCdrmProvider.class);
                            AppWidgetManager.getInstance(context).updateAppWidget(watchWidget, views);

                            break;
                        case STREAMING_OFF_ON:
                            StreamingStatus streamingStatus = cdrmDevice.getStreamingStatus();
                            bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.CDRM_WIDGET);
                            // Same toggle rule as the microphone: only Enable becomes Disable, and
                            // Disable or null becomes Enable; the bundle records the direction
                            // taken.
                            if (StreamingStatus.Enable == streamingStatus) {
                                streamingStatus = StreamingStatus.Disable;
                                cdrmDevice.setStreamingStatus(streamingStatus);
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.CDRM_STREAMING_OFF);
                                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_CDRM_STREAMING_OFF);
                            } else {
                                streamingStatus = StreamingStatus.Enable;
                                cdrmDevice.setStreamingStatus(streamingStatus);
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.CDRM_STREAMING_ON);
                                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_CDRM_STREAMING_ON);
                            }

                            BluetoothHelper.getInstance().invokeCDRMCharacteristic(CDRMServiceAttributes.DORNEVIA_CDRM,
                                    CDRMCharacteristicAttributes.STREAM_STATUS,
                                    streamingStatus.getValue());

                            RemoteViews viewsStreaming = getRemoteViews(context);
                            setViewsVisibility(context, viewsStreaming);
                            ComponentName watchWidgetStreaming = new ComponentName(context, WidgetCdrmProvider.class);
                            AppWidgetManager.getInstance(context).updateAppWidget(watchWidgetStreaming, viewsStreaming);

                            break;
                        case MICROPHONE_GAIN:
                            // Gain cycles Low to Medium to High and back to Low. For example, a
                            // current Medium sets High in the model, logs the medium-gain labels
                            // and writes High's value to the device.
                            MicrophoneGain currentMicrophoneGain = cdrmDevice.getMicrophoneGain();
                            MicrophoneGain microphoneGain = null;
                            bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.CDRM_WIDGET);
                            // With no current gain none of the cases run: microphoneGain stays
                            // null and nothing is written. The bundle already holds the content
                            // type, so a redraw still happens and an event with only that
                            // parameter is logged.
                            if (currentMicrophoneGain != null) switch (currentMicrophoneGain) {
                                case Low:
                                    microphoneGain = MicrophoneGain.Medium;
                                    cdrmDevice.setMicrophoneGain(microphoneGain);
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.CDRM_HIGH_GAIN);
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_CDRM_HIGH_GAIN);
                                    break;
                                case Medium:
                                    microphoneGain = MicrophoneGain.High;
                                    cdrmDevice.setMicrophoneGain(microphoneGain);
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.CDRM_MEDIUM_GAIN);
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_CDRM_MEDIUM_GAIN);
                                    break;
                                case High:
                                    microphoneGain = MicrophoneGain.Low;
                                    cdrmDevice.setMicrophoneGain(microphoneGain);
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.CDRM_LOW_GAIN);
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_CDRM_LOW_GAIN);
                                    break;
                            }

                            if (microphoneGain != null) {
                                BluetoothHelper.getInstance().invokeCDRMCharacteristic(CDRMServiceAttributes.DORNEVIA_CDRM,
                                        CDRMCharacteristicAttributes.MICROPHONE_GAIN,
                                        microphoneGain.getValue());
                            }

                            RemoteViews viewsGain = getRemoteViews(context);
                            setViewsVisibility(context, viewsGain);
                            ComponentName watchWidgetgain = new ComponentName(context, WidgetCdrmProvider.class);
                            AppWidgetManager.getInstance(context).updateAppWidget(watchWidgetgain, viewsGain);

                            break;
                        default:
                            break;
                    }

                    break;
                // In the idle profile the room tap does nothing, matching setViewsVisibility,
                // which shows only the disabled room placeholder for this profile. Streaming and
                // gain behave exactly as in the streaming profile.
                case CDRM_Idle:
                    switch (buttonType) {
                        case ROOM_OFF_ON:

                            // No bundle is created for this case, so the tap is not logged either.
                            break;
                        case STREAMING_OFF_ON:
                            StreamingStatus streamingStatus = cdrmDevice.getStreamingStatus();
                            bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.CDRM_WIDGET);
                            if (StreamingStatus.Enable == streamingStatus) {
                                streamingStatus = StreamingStatus.Disable;
                                cdrmDevice.setStreamingStatus(streamingStatus);
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.CDRM_STREAMING_OFF);
                                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_CDRM_STREAMING_OFF);
                            } else {
                                streamingStatus = StreamingStatus.Enable;
                                cdrmDevice.setStreamingStatus(streamingStatus);
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.CDRM_STREAMING_ON);
                                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_CDRM_STREAMING_ON);
                            }

                            BluetoothHelper.getInstance().invokeCDRMCharacteristic(CDRMServiceAttributes.DORNEVIA_CDRM,
                                    CDRMCharacteristicAttributes.STREAM_STATUS,
                                    streamingStatus.getValue());

                            RemoteViews viewsStreaming = getRemoteViews(context);
                            setViewsVisibility(context, viewsStreaming);
                            ComponentName watchWidgetStreaming = new ComponentName(context, WidgetCdrmProvider.class);
                            AppWidgetManager.getInstance(context).updateAppWidget(watchWidgetStreaming, viewsStreaming);

                            break;
                        case MICROPHONE_GAIN:
                            MicrophoneGain currentMicrophoneGain = cdrmDevice.getMicrophoneGain();
                            MicrophoneGain microphoneGain = null;
                            bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.CDRM_WIDGET);
                            if (currentMicrophoneGain != null) switch (currentMicrophoneGain) {
                                case Low:
                                    microphoneGain = MicrophoneGain.Medium;
                                    cdrmDevice.setMicrophoneGain(microphoneGain);
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.CDRM_HIGH_GAIN);
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_CDRM_HIGH_GAIN);
                                    break;
                                case Medium:
                                    microphoneGain = MicrophoneGain.High;
                                    cdrmDevice.setMicrophoneGain(microphoneGain);
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.CDRM_MEDIUM_GAIN);
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_CDRM_MEDIUM_GAIN);
                                    break;
                                case High:
                                    microphoneGain = MicrophoneGain.Low;
                                    cdrmDevice.setMicrophoneGain(microphoneGain);
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.CDRM_LOW_GAIN);
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_CDRM_LOW_GAIN);
                                    break;
                            }

                            if (microphoneGain != null) {
                                BluetoothHelper.getInstance().invokeCDRMCharacteristic(CDRMServiceAttributes.DORNEVIA_CDRM,
                                        CDRMCharacteristicAttributes.MICROPHONE_GAIN,
                                        microphoneGain.getValue());
                            }

                            RemoteViews viewsGain = getRemoteViews(context);
                            setViewsVisibility(context, viewsGain);
                            ComponentName watchWidgetgain = new ComponentName(context, WidgetCdrmProvider.class);
                            AppWidgetManager.getInstance(context).updateAppWidget(watchWidgetgain, viewsGain);
                            break;
                        default:
                            break;
                    }
                    break;
                // Any other profile ignores every button and leaves bundle null.
                default:
                    break;
            }
        }

        // A null bundle here means the tap was rejected or ignored; every branch that acted has
        // built a bundle.
        if (bundle != null) {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }

    /**
     * Configures an existing RemoteViews in place. Each control has an active view and a disabled
     * placeholder, and this method shows exactly one of the two according to the current profile.
     * It then sets the battery warning and attaches click intents. Callers must pass a freshly
     * built RemoteViews and then push it with updateAppWidget themselves.
     */
    private void setViewsVisibility(Context context, RemoteViews views) {
        ComDexDevice comDexDevice = ComDexManager.getConnectedComDexDevice();
        CDRMDevice cdrmDevice = CDRMManager.getConnectedCdrmDevice();

        // The fully disabled layout is used when either device is missing or the application is
        // not ready. This is the only path that explicitly hides the battery warning without
        // evaluating battery levels.
        if (comDexDevice == null || cdrmDevice == null ||
                ApplicationState.REEDY_TO_USE != ComDexManager.getApplicationState()) {
            views.setViewVisibility(R.id.widget_cdrm_streaming_btn, View.GONE);

            views.setViewVisibility(R.id.widget_microphone_gain_low_btn, View.GONE);
            views.setViewVisibility(R.id.widget_microphone_gain_medium_btn, View.GONE);
            views.setViewVisibility(R.id.widget_microphone_gain_high_btn, View.GONE);

            views.setViewVisibility(R.id.widget_room_btn, View.GONE);

            views.setViewVisibility(R.id.widget_cdrm_streaming_disable_btn, View.VISIBLE);

            views.setViewVisibility(R.id.widget_microphone_gain_disable_btn, View.VISIBLE);

            views.setViewVisibility(R.id.widget_room_btn_disable, View.VISIBLE);

            views.setViewVisibility(R.id.widget_battery_info_layout, View.GONE);

            // Intents are attached even here, but setClickPendingIntents attaches nothing to the
            // disabled placeholders, and the active buttons they replace are hidden.
            setClickPendingIntents(context, views);

            // This return is required: the battery section below dereferences both devices, which
            // may be null on this path.
            return;
        }

        // A null profile falls to the else branch's disabled layout. Unlike the early return, the
        // battery warning is still evaluated afterwards, because both devices are known to be
        // present.
        ProfileStatus currentProfile = comDexDevice.getCurrentProfile();
        if (currentProfile != null) {

            switch (currentProfile) {
                case CDRM_STREAMING:
                    views.setViewVisibility(R.id.widget_cdrm_streaming_disable_btn, View.GONE);
                    // The icon shows the action a tap would take: Enable shows pause, while
                    // Disable or null shows play.
                    StreamingStatus streamingStatus = cdrmDevice.getStreamingStatus();
                    if (streamingStatus != null) {
                        switch (streamingStatus) {
                            case Enable:
                                views.setImageViewResource(R.id.widget_cdrm_streaming_btn, R.drawable.pause_widget);
                                break;
                            case Disable:
                                views.setImageViewResource(R.id.widget_cdrm_streaming_btn, R.drawable.play_widget);
                                break;
                        }
                    } else {
                        views.setImageViewResource(R.id.widget_cdrm_streaming_btn, R.drawable.play_widget);
                    }
                    views.setViewVisibility(R.id.widget_cdrm_streaming_btn,
                            View.VISIBLE);


                    views.setViewVisibility(R.id.widget_microphone_gain_disable_btn, View.GONE);
                    // Normally exactly one of the three gain buttons is visible, and it shows the
                    // current level. With a null gain none of them are set here, so they keep the
                    // layout's defaults while the disabled gain placeholder is already hidden.
                    MicrophoneGain microphoneGain = cdrmDevice.getMicrophoneGain();
                    if (microphoneGain != null) {
                        switch (microphoneGain) {
                            case High:
                                views.setViewVisibility(R.id.widget_microphone_gain_low_btn, View.GONE);
                                views.setViewVisibility(R.id.widget_microphone_gain_medium_btn, View.GONE);
                                views.setViewVisibility(R.id.widget_microphone_gain_high_btn, View.VISIBLE);
                                break;
                            case Medium:
                                views.setViewVisibility(R.id.widget_microphone_gain_low_btn, View.GONE);
                                views.setViewVisibility(R.id.widget_microphone_gain_medium_btn, View.VISIBLE);
                                views.setViewVisibility(R.id.widget_microphone_gain_high_btn, View.GONE);
                                break;
                            case Low:
                                views.setViewVisibility(R.id.widget_microphone_gain_low_btn, View.VISIBLE);
                                views.setViewVisibility(R.id.widget_microphone_gain_medium_btn, View.GONE);
                                views.setViewVisibility(R.id.widget_microphone_gain_high_btn, View.GONE);
                                break;
                        }
                    }


                    // A null microphone status shows the room-on icon, the same as Enable.
                    MicrophoneStatus microphoneStatus = comDexDevice.getMicrophoneStatus();
                    if (microphoneStatus != null) {
                        switch (microphoneStatus) {
                            case Enable:
                                views.setImageViewResource(R.id.widget_room_btn,
                                        R.drawable.room_on_widget);
                                break;
                            case Disable:
                                views.setImageViewResource(R.id.widget_room_btn,
                                        R.drawable.room_off_widget);
                                break;
                        }
                    } else {
                        views.setImageViewResource(R.id.widget_room_btn,
                                R.drawable.room_on_widget);
                    }
                    // The room placeholder is hidden before the active button is shown, so the two
                    // never appear together.
                    views.setViewVisibility(R.id.widget_room_btn_disable, View.GONE);
                    views.setViewVisibility(R.id.widget_room_btn, View.VISIBLE);
                    break;
                // The idle profile draws streaming and gain exactly like the streaming profile but
                // always shows the disabled room placeholder, matching onClick, which ignores room
                // taps when idle.
                case CDRM_Idle:
                    views.setViewVisibility(R.id.widget_cdrm_streaming_disable_btn, View.GONE);
                    StreamingStatus streamingStatusIdle = cdrmDevice.getStreamingStatus();
                    if (streamingStatusIdle != null) {
                        switch (streamingStatusIdle) {
                            case Enable:
                                views.setImageViewResource(R.id.widget_cdrm_streaming_btn, R.drawable.pause_widget);
                                break;
                            case Disable:
                                views.setImageViewResource(R.id.widget_cdrm_streaming_btn, R.drawable.play_widget);
                                break;
                        }
                    } else {
                        views.setImageViewResource(R.id.widget_cdrm_streaming_btn, R.drawable.play_widget);
                    }
                    views.setViewVisibility(R.id.widget_cdrm_streaming_btn,
                            View.VISIBLE);


                    views.setViewVisibility(R.id.widget_microphone_gain_disable_btn, View.GONE);
                    MicrophoneGain microphoneGainIdle = cdrmDevice.getMicrophoneGain();
                    if (microphoneGainIdle != null) {
                        switch (microphoneGainIdle) {
                            case High:
                                views.setViewVisibility(R.id.widget_microphone_gain_low_btn, View.GONE);
                                views.setViewVisibility(R.id.widget_microphone_gain_medium_btn, View.GONE);
                                views.setViewVisibility(R.id.widget_microphone_gain_high_btn, View.VISIBLE);
                                break;
                            case Medium:
                                views.setViewVisibility(R.id.widget_microphone_gain_low_btn, View.GONE);
                                views.setViewVisibility(R.id.widget_microphone_gain_medium_btn, View.VISIBLE);
                                views.setViewVisibility(R.id.widget_microphone_gain_high_btn, View.GONE);
                                break;
                            case Low:
                                views.setViewVisibility(R.id.widget_microphone_gain_low_btn, View.VISIBLE);
                                views.setViewVisibility(R.id.widget_microphone_gain_medium_btn, View.GONE);
                                views.setViewVisibility(R.id.widget_microphone_gain_high_btn, View.GONE);
                                break;
                        }
                    }

                    views.setViewVisibility(R.id.widget_room_btn, View.GONE);
                    views.setViewVisibility(R.id.widget_room_btn_disable, View.VISIBLE);


                    break;
                // Unknown profiles get the same disabled controls as the early return path, but
                // the battery layout is left for the section below to decide.
                default:
                    views.setViewVisibility(R.id.widget_cdrm_streaming_btn, View.GONE);

                    views.setViewVisibility(R.id.widget_microphone_gain_low_btn, View.GONE);
                    views.setViewVisibility(R.id.widget_microphone_gain_medium_btn, View.GONE);
                    views.setViewVisibility(R.id.widget_microphone_gain_high_btn, View.GONE);

                    views.setViewVisibility(R.id.widget_room_btn, View.GONE);

                    views.setViewVisibility(R.id.widget_cdrm_streaming_disable_btn, View.VISIBLE);

                    views.setViewVisibility(R.id.widget_microphone_gain_disable_btn, View.VISIBLE);

                    views.setViewVisibility(R.id.widget_room_btn_disable, View.VISIBLE);

            }
        } else {
            views.setViewVisibility(R.id.widget_cdrm_streaming_btn, View.GONE);

            views.setViewVisibility(R.id.widget_microphone_gain_low_btn, View.GONE);
            views.setViewVisibility(R.id.widget_microphone_gain_medium_btn, View.GONE);
            views.setViewVisibility(R.id.widget_microphone_gain_high_btn, View.GONE);

            views.setViewVisibility(R.id.widget_room_btn, View.GONE);

            views.setViewVisibility(R.id.widget_cdrm_streaming_disable_btn, View.VISIBLE);

            views.setViewVisibility(R.id.widget_microphone_gain_disable_btn, View.VISIBLE);

            views.setViewVisibility(R.id.widget_room_btn_disable, View.VISIBLE);
        }

        // Battery warning: level 1 when a device is at or below 20%, level 2 when at or below 5%
        int batteryLevelComDex = comDexDevice.getBatteryLevel();
        int batteryLevelCdrm = cdrmDevice.getBatteryLevel();
        // The warning is hidden unless at least one device reports 20 or less and the application
        // is ready. For example, ComDex at 50 and CDRM at 30 hide it, while ComDex at 50 and CDRM
        // at 18 show it.
        if (!(((batteryLevelComDex <= 20) || (batteryLevelCdrm <= 20)) && ApplicationState.REEDY_TO_USE == ComDexManager.getApplicationState())) {
            views.setViewVisibility(R.id.widget_battery_info_layout, View.GONE);
        } else {
            // The drawable is loaded fresh from the resource, and its level selects which image is
            // shown.
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.battery_cdrm_notification_widget_levels);
            // In this branch at least one level is at most 20, so one of the two levels is always
            // set. ComDex 50 with CDRM 4 gives level 2; ComDex 15 with CDRM 80 gives level 1.
            // Level 2 takes priority whenever either device is at 5 or below.
            if ((batteryLevelComDex <= 5) || (batteryLevelCdrm <= 5)) {
                drawable.setLevel(2);
            } else if (((batteryLevelComDex <= 20) && (batteryLevelComDex > 5)) || ((batteryLevelCdrm <= 20) && (batteryLevelCdrm > 5))) {
                drawable.setLevel(1);
            }
            // getCurrent returns the image picked by the level set above. Its bitmap is sent
            // because RemoteViews can carry a bitmap but not a Drawable with its level.
            Bitmap bitmap = ((BitmapDrawable) drawable.getCurrent()).getBitmap();
            views.setImageViewBitmap(R.id.widget_battery_info_img, bitmap);
            views.setViewVisibility(R.id.widget_battery_info_layout, View.VISIBLE);
        }

        // Attached after the visibility changes so that every redraw sends a complete set of click
        // handlers along with the freshly built views.
        setClickPendingIntents(context, views);
    }

    /**
     * Binds the active buttons to self-addressed broadcasts handled in onReceive, and binds the
     * logo, title and battery areas to MainActivity launches. The three gain buttons share one
     * action, so whichever of them is visible starts the same gain cycle.
     */
    private void setClickPendingIntents(Context context, RemoteViews views) {
        views.setOnClickPendingIntent(R.id.widget_room_btn,
                getPendingSelfIntent(context, ACTION_ROOM_CLICK));
        views.setOnClickPendingIntent(R.id.widget_cdrm_streaming_btn,
                getPendingSelfIntent(context, ACTION_STREAMING_CLICK));
        views.setOnClickPendingIntent(R.id.widget_microphone_gain_low_btn,
                getPendingSelfIntent(context, ACTION_MICROPHONE_GAIN_CLICK));
        views.setOnClickPendingIntent(R.id.widget_microphone_gain_medium_btn,
                getPendingSelfIntent(context, ACTION_MICROPHONE_GAIN_CLICK));
        views.setOnClickPendingIntent(R.id.widget_microphone_gain_high_btn,
                getPendingSelfIntent(context, ACTION_MICROPHONE_GAIN_CLICK));

        Intent configIntent = new Intent(context, MainActivity.class);
        // The logo and title share one PendingIntent that opens MainActivity with no extras.
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, 0);
        views.setOnClickPendingIntent(R.id.widget_comdex_logo_layout, configPendingIntent);
        views.setOnClickPendingIntent(R.id.widget_title_layout, configPendingIntent);

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(MainActivity.EXTRA_STATUS_FRAGMENT, true);
        // Request code 1 keeps this PendingIntent separate from the code-0 one above. Extras do
        // not count in Intent.filterEquals, so with the same code the system would return the
        // existing PendingIntent without the status-fragment extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, 0);
        views.setOnClickPendingIntent(R.id.widget_battery_info_layout, pendingIntent);
    }

    /**
     * Identifies which widget control was tapped. onReceive maps each custom click action to one
     * value, and onClick switches on it inside each profile.
     */
    private enum ButtonType {
        ROOM_OFF_ON,
        STREAMING_OFF_ON,
        MICROPHONE_GAIN
    }
}
