package com.dornevia.comdex.receivers;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Test helper: plays the phone's widget service for updateAppWidget(ComponentName, RemoteViews),
 * which Robolectric leaves undone (it has no service behind AppWidgetManager): every placed
 * widget of that provider gets the views, as on a phone.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetService extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
