package com.dornevia.comdex;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.dornevia.comdex.services.ComDexGattService;

/**
 * Holds the application context for the code that has no other (widgets, managers, the service)
 * and starts the GATT service, which every device command travels through.
 */
public class ComDexApplication extends Application {

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        startService(new Intent(this, ComDexGattService.class));
    }
}
