package com.dornevia.comdex;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dornevia.comdex.devices.StandInDevices;
import com.dornevia.comdex.firebase.DownloadService;
import com.dornevia.comdex.videostore.VideoStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): plays the host's part and no more. Under Robolectric it starts the app from
 * the launcher intent, lets the main looper run, prints the texts on screen (and what the stand-in
 * devices received) and writes a PNG of the window to target/ after each step. Not part of the test run.
 *
 * The phone's part: the stand-in devices (stubs/devices), the video store stand-in, a front
 * camera, the services the app starts, and a user who allows the permissions the app asks for.
 *
 * System properties: extras (e.g. "StatusFragment=true,..." boolean extras of the launch intent),
 * tap (texts of views to tap one after the other, "|"-separated; "#name" taps the view with that
 * id; "hold:TEXT" holds it 11 s; "<back>" presses Back),
 * seconds (run time after each step, default 3), permission ("allow", the default, or "deny" the
 * app's permission requests; "rationale": as after an earlier refusal, the app explains first),
 * location ("off" at start; the user switches it on when the app opens the location settings),
 * comdex ("br-edr": the stand-in COM-DEX starts in BR/EDR mode, as after a switch to green mode).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class Launcher {

    private static final long HOLD_SECONDS = 11;
    private static final String PERMISSION = System.getProperty("permission", "allow");
    private Activity activity;
    private ActivityController<MainActivity> controller;
    private int startedServices;
    private int printedLogs;

    @Test
    public void start() throws Exception {
        StandInDevices.install();
        if ("br-edr".equals(System.getProperty("comdex"))) {
            StandInDevices.comDex().setBrEdrMode(true);
        }
        StandInDevices.startRequestedGattService();
        startedServices = 1;
        new VideoStore(new File("stubs/devices/videos")).start();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);

        if ("rationale".equals(PERMISSION)) {
            // As after an earlier refusal: the app is to explain before it asks.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        }
        if ("off".equals(System.getProperty("location"))) {
            setLocation(Settings.Secure.LOCATION_MODE_OFF);
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(ComDexApplication.getAppContext(), MainActivity.class);
        for (String extra : System.getProperty("extras", "").split(",")) {
            if (extra.contains("=")) {
                intent.putExtra(extra.substring(0, extra.indexOf('=')), Boolean.parseBoolean(extra.substring(extra.indexOf('=') + 1)));
            }
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        int step = 0;
        run(seconds());
        show(step);
        for (String action : System.getProperty("tap", "").split("\\|")) {
            boolean hold = action.startsWith("hold:");
            String text = hold ? action.substring("hold:".length()) : action;
            if (text.isEmpty()) {
                continue;
            }
            if ("<back>".equals(text)) {
                System.out.println("== back");
                activity.onBackPressed();
                run(seconds());
                show(++step);
                continue;
            }
            View view = find(topView(), text);
            System.out.println("== " + (hold ? "hold" : "tap") + " \"" + text + "\"" + (view == null ? ": not on screen" : ""));
            if (view != null) {
                tap(view, hold ? HOLD_SECONDS : 0);
                run(seconds());
                show(++step);
            }
        }
    }

    private static long seconds() {
        return Long.getLong("seconds", 3);
    }

    /**
     * A row of a list is tapped through its list; any other view gets a touch down and up at its
     * centre through its window, held for the given seconds.
     */
    private void tap(View view, long holdSeconds) throws InterruptedException {
        for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (holdSeconds > 0) {
            run(holdSeconds);
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Lets the app run for the given seconds, doing the phone's part meanwhile: it runs the
     * download service the app starts and answers permission requests as a user who allows them.
     * The permission and location-settings screens cover the app: it is paused (and stopped
     * under the opaque settings) while they show, and hears the answer on its way back.
     */
    private void run(long seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
            List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
            for (; startedServices < started.size(); startedServices++) {
                Intent service = started.get(startedServices);
                if (DownloadService.class.getName().equals(service.getComponent().getClassName())) {
                    Robolectric.buildService(DownloadService.class, service).create().startCommand(0, startedServices);
                }
            }
            ShadowActivity.IntentForResult request;
            while ((request = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction())) {
                    String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                    boolean allow = !"deny".equals(PERMISSION);
                    System.out.println("== the user " + (allow ? "allows " : "denies ") + Arrays.toString(names));
                    controller.pause();
                    if (allow) {
                        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
                    }
                    int[] results = new int[names.length];
                    Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
                    controller.resume();
                } else if (Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(request.intent.getAction())) {
                    System.out.println("== the user switches location on in the system settings");
                    controller.pause().stop();
                    setLocation(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
                    controller.restart().start();
                    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
                    controller.resume();
                }
            }
        }
    }

    private static void setLocation(int mode) {
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE, mode);
    }

    private View topView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** The view showing the text, or for "#name" the view with that id. */
    private static View find(View view, String text) {
        if (text.startsWith("#")) {
            View found = view.findViewById(view.getResources().getIdentifier(text.substring(1), "id", view.getContext().getPackageName()));
            return found != null && found.isShown() ? found : null;
        }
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

    private void show(int step) throws Exception {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; printedLogs < logs.size(); printedLogs++) {
            if (logs.get(printedLogs).tag.startsWith("StandIn")) {
                System.out.println(logs.get(printedLogs).tag + " " + logs.get(printedLogs).msg);
            }
        }
        System.out.println("== screen " + step);
        View top = topView();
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
