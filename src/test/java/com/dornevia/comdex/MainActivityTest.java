/*
 * Drives MainActivity under Robolectric and checks which fragment sits in each container after
 * start, tab selection, MORE-list clicks, Back, the Up button, a status intent extra and a theme
 * broadcast. Every test starts the activity through start, which runs it to the resumed state and
 * drains the main looper, so posted fragment transactions finish before the fragment manager is
 * read. startDemo puts the app into demo mode by setting the ComDexManager state and broadcasting
 * the change, and after that the tabs are visible. tearDown resets that static state after every
 * test so the next test begins from a closed connection.
 */
package com.dornevia.comdex;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListView;

import com.dornevia.comdex.gatt.comdex.ComDexManager;
import com.dornevia.comdex.model.ApplicationState;
import com.dornevia.comdex.model.ThemeStatus;
import com.dornevia.comdex.scanner.SearchIDexInBlueModeLollipopFragment1;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shell: start, tabs, the MORE list, Back, the status shortcut and the wallpaper. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so a test can hand a new intent to the activity that is already running.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() {
        // The application state lives in a static field on ComDexManager, so START_DEMO set by
        // startDemo would otherwise carry into the next test in the same JVM.
        ComDexManager.setApplicationState(ApplicationState.CONNECTION_CLOSED);
    }

    private void start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible; a null intent
        // launches it with no extras.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper, including fragment transactions and broadcast
        // deliveries, so each action below is followed by idle before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment in(int containerId) {
        // Gives null when no fragment is in the container.
        return activity.getSupportFragmentManager().findFragmentById(containerId);
    }

    /** As the scanner's demo entry does it. */
    private void startDemo() {
        // The state is set both on ComDexManager and in the broadcast extra; the Parcelable cast
        // picks the Parcelable overload of putExtra.
        ComDexManager.setApplicationState(ApplicationState.START_DEMO);
        Intent intent = new Intent(ComDexManager.ACTION_APPLICATION_STATE_CHANGED);
        intent.putExtra("com.dornevia.comdex.gatt.EXTRA_APPLICATION_STATE", (Parcelable) ApplicationState.START_DEMO);
        // The broadcast is delivered only when the looper runs, hence the idle that follows.
        activity.sendBroadcast(intent);
        idle();
    }

    /**
     * Tab indices as checked in eachTabShowsItsScreen: 0 remote, 1 program, 2 microphone, 3 the
     * MORE list.
     */
    private void selectTab(int index) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(index).select();
        idle();
    }

    @Test
    public void startShowsTheScanner() {
        start(null);
        assertTrue(in(R.id.search_content_frame) instanceof SearchIDexInBlueModeLollipopFragment1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_content_frame).getVisibility());
        // With no demo and no connection, the tab bar stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.tabs).getVisibility());
    }

    @Test
    public void eachTabShowsItsScreen() {
        start(null);
        startDemo();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabs).getVisibility());
        assertTrue(in(R.id.content_frame) instanceof RemoteFragment);
        selectTab(1);
        // The program screen has its own container, content_program_frame, not content_frame.
        assertTrue(in(R.id.content_program_frame) instanceof ProgramFragment);
        selectTab(2);
        assertTrue(in(R.id.content_frame) instanceof MicrophoneFragment);
        selectTab(3);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.more_list).getVisibility());
    }

    @Test
    public void eachMoreEntryOpensItsScreenAndBackReturnsToTheList() {
        // The order must match the rows of the MORE adapter, because row i is expected to open
        // screens[i].
        Class<?>[] screens = {SettingsFragment.class, StatusFragment.class, UsageGuideFragment.class,
                ConnectionGuideFragment.class, UsageGuideCdrmFragment.class, ConnectionGuideCdrmFragment.class,
                BteVideoGuidesFragment.class, CicVideoGuidesFragment.class, StoreLocatorFragment.class,
                CameraFragment.class, AboutDorneviaFragment.class};
        start(null);
        startDemo();
        selectTab(3);
        ListView list = activity.findViewById(R.id.more_list);
        // The count check catches rows that are missing or extra, which the loop alone would not
        // notice.
        assertEquals(screens.length, list.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            // Clicks with a null view; position and id are both i.
            list.performItemClick(null, i, i);
            idle();
            assertEquals(screens[i], in(R.id.content_frame).getClass());
            assertEquals(View.GONE, list.getVisibility());
            // Back has to bring the list back before the next row is clicked, or the next click
            // would land on a hidden list.
            activity.onBackPressed();
            idle();
            assertEquals(View.VISIBLE, list.getVisibility());
        }
    }

    @Test
    public void backPutsBackTheScreenThatASubScreenReplaced() {
        start(null);
        startDemo();
        selectTab(3);
        ((ListView) activity.findViewById(R.id.more_list)).performItemClick(null, 0, 0);
        idle();
        // Row 0 opens Settings, and app_colour_layout in it swaps Settings for the theme chooser
        // in the same container.
        activity.findViewById(R.id.app_colour_layout).performClick();
        idle();
        assertTrue(in(R.id.content_frame) instanceof ThemeChooserFragment);
        activity.onBackPressed();
        idle();
        assertTrue(in(R.id.content_frame) instanceof SettingsFragment);
    }

    @Test
    public void freeFocusOpensFromProgramAndBackReturns() {
        start(null);
        startDemo();
        selectTab(1);
        activity.findViewById(R.id.free_focus_layout).performClick();
        idle();
        assertTrue(in(R.id.content_program_frame) instanceof FreeFocusFragment);
        // Free Focus turns on the Up arrow, and clicking android.R.id.home must return to Program
        // and turn the arrow off again.
        assertTrue(upShown());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(in(R.id.content_program_frame) instanceof ProgramFragment);
        assertFalse(upShown());
    }

    @Test
    public void statusExtraOpensStatusInANewAndARunningActivity() {
        // At launch, the boolean "StatusFragment" extra opens Status straight away.
        start(new Intent().putExtra("StatusFragment", true));
        assertTrue(in(R.id.content_frame) instanceof StatusFragment);

        // Back comes first, so the second check passes only if newIntent itself reopens Status.
        activity.onBackPressed();
        startDemo();
        // newIntent hands the intent to the running activity through onNewIntent.
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("StatusFragment", true));
        idle();
        assertTrue(in(R.id.content_frame) instanceof StatusFragment);
    }

    @Test
    public void wallpaperFollowsTheStoredChoiceAndItsChange() {
        // commit writes synchronously, so the stored theme is in place before the activity starts.
        activityPrefs().edit().putInt("selected_theme", ThemeStatus.emerald_green.getId()).commit();
        start(null);
        // getCreatedFromResId names the drawable resource that the window background was built
        // from.
        assertEquals(R.drawable.ny_emerald_green, shadowOf(activity.getWindow().getDecorView().getBackground()).getCreatedFromResId());

        Intent intent = new Intent(ThemeStatus.ACTION_THEME_CHANGE);
        // A theme broadcast has to swap the wallpaper in the running activity.
        intent.putExtra(ThemeStatus.ACTION_THEME_EXTRA, (Parcelable) ThemeStatus.ice_blue);
        activity.sendBroadcast(intent);
        idle();
        assertEquals(R.drawable.ny_ice_blue, shadowOf(activity.getWindow().getDecorView().getBackground()).getCreatedFromResId());
    }

    private boolean upShown() {
        // Masks the display options with DISPLAY_HOME_AS_UP; a non-zero result means the Up arrow
        // is showing.
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    private static android.content.SharedPreferences activityPrefs() {
        // Same file name as the app's preferences, and mode 0 (MODE_PRIVATE), so the values
        // written here are the ones the app sees.
        return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("comdex_prefs_file", 0);
    }
}
