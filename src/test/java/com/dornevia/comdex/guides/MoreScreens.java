/*
 * Holds the steps the guide tests share: starting MainActivity with a chosen network, switching it
 * into demo and showing the MORE tab, and opening entries by their text. It also answers
 * permission requests and reads the title and shown texts of the current screen. controller and
 * activity are set by start and used by every other step, so start or startInMoreTab must run
 * first. Each step drains the main looper after acting, so its effects are in place when it
 * returns.
 */
package com.dornevia.comdex.guides;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dornevia.comdex.MainActivity;
import com.dornevia.comdex.R;
import com.dornevia.comdex.gatt.comdex.ComDexManager;
import com.dornevia.comdex.model.ApplicationState;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the guide tests: start the app in demo, open a MORE entry, tap, look. */
abstract class MoreScreens {

    /**
     * Passed to setNetwork to leave the phone with no active network.
     */
    static final int NO_NETWORK = -1;

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @After
    public void endDemo() {
        // ComDexManager's state is static and outlives the activity, so demo is ended after each
        // test.
        ComDexManager.setApplicationState(ApplicationState.CONNECTION_CLOSED);
    }

    /** Starts MainActivity from the launcher; the scanner shows. */
    void start(int networkType) {
        setNetwork(networkType);
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        // The scanner asks for location at start: the user allows it.
        answerPermissionRequests(true);
    }

    /** Starts MainActivity, enters the scanner's demo as its demo entry does, shows the MORE tab. */
    void startInMoreTab(int networkType) {
        start(networkType);
        // The state is set directly and also broadcast with ACTION_APPLICATION_STATE_CHANGED,
        // carrying START_DEMO in the EXTRA_APPLICATION_STATE extra.
        ComDexManager.setApplicationState(ApplicationState.START_DEMO);
        Intent intent = new Intent(ComDexManager.ACTION_APPLICATION_STATE_CHANGED);
        intent.putExtra("com.dornevia.comdex.gatt.EXTRA_APPLICATION_STATE", (Parcelable) ApplicationState.START_DEMO);
        activity.sendBroadcast(intent);
        idle();
        showMoreTab();
    }

    void showMoreTab() {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(3).select();
        idle();
    }

    /** Plays the system's permission screen: answers every request the app made, allowing or refusing all. */
    void answerPermissionRequests(boolean grant) {
        ShadowActivity.IntentForResult request;
        // Takes every activity the app started for a result, one by one, until none are left.
        // Requests that are not permission requests are taken and dropped.
        while ((request = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction())) {
                continue;
            }
            String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] results = new int[names.length];
            // Every requested permission gets the same answer.
            Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (grant) {
                // Granting also records the permissions on the application, so later permission
                // checks agree with the answer.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
            }
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        }
        idle();
    }

    static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type == NO_NETWORK ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    static void idle() {
        // Runs every task due on the main looper now, with no bound on their number.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void openMoreEntry(int entry) {
        ListView list = activity.findViewById(R.id.more_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (activity.getString(entry).equals(list.getAdapter().getItem(i))) {
                // Clicks each row whose item equals the entry's text. If none matches, nothing is
                // clicked and the test's later checks fail.
                list.performItemClick(null, i, i);
            }
        }
        idle();
    }

    void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    boolean moreListShown() {
        return activity.findViewById(R.id.more_list).getVisibility() == View.VISIBLE;
    }

    String title() {
        return ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.title)).getText().toString();
    }

    /** Whether a shown TextView of the current screen holds this string. */
    boolean showsText(int string) {
        return showsText(screen().getView(), activity.getString(string));
    }

    private static boolean showsText(View view, String text) {
        // A hidden view hides its whole subtree, so text inside a GONE or INVISIBLE parent never
        // counts.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // contentEquals compares characters, so styled text matches the plain string too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
