package com.dornevia.comdex;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dornevia.comdex.devices.StandInDevices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): plays the host's part and no more. Under Robolectric it starts the app from
 * the launcher intent, with the stand-in devices (stubs/devices) and the location permission
 * granted, lets the main looper run, prints the texts on
 * screen and writes a PNG of the window to target/. Not part of the test run.
 *
 * System properties: extras (e.g. "StatusFragment=true,..." boolean extras of the launch intent),
 * tap (texts of views to tap one after the other, "|"-separated), seconds (run time after each
 * step, default 3).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        StandInDevices.install();
        StandInDevices.startRequestedGattService();
        // The permission dialog is the phone's: here the user has granted it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(ComDexApplication.getAppContext(), MainActivity.class);
        for (String extra : System.getProperty("extras", "").split(",")) {
            if (extra.contains("=")) {
                intent.putExtra(extra.substring(0, extra.indexOf('=')), Boolean.parseBoolean(extra.substring(extra.indexOf('=') + 1)));
            }
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Activity activity = controller.get();
        int step = 0;
        run();
        show(activity, step);
        for (String text : System.getProperty("tap", "").split("\\|")) {
            if (text.isEmpty()) {
                continue;
            }
            View view = find(topView(activity), text);
            System.out.println("== tap \"" + text + "\"" + (view == null ? ": not on screen" : ""));
            if (view != null) {
                tap(view);
                run();
                show(activity, ++step);
            }
        }
    }

    /** A row of a list is tapped through its list; any other view through itself or the parent that takes taps. */
    private static void tap(View view) {
        for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static void run() throws InterruptedException {
        long seconds = Long.getLong("seconds", 3);
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }

    private static View topView(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void show(Activity activity, int step) throws Exception {
        System.out.println("== screen " + step);
        View top = topView(activity);
        printTexts(activity.getWindow().getDecorView());
        if (top != activity.getWindow().getDecorView()) {
            System.out.println("-- dialog");
            printTexts(top);
        }
        File png = new File("target", "start-" + step + ".png");
        png.getParentFile().mkdirs();
        write(activity.getWindow().getDecorView(), png);
        if (top != activity.getWindow().getDecorView()) {
            write(top, new File("target", "start-" + step + "-dialog.png"));
        }
        System.out.println("== picture: " + png.getPath());
    }

    private static void write(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
