/*
 * Drives the app's video-guide screens under Robolectric against a VideoStore serving a local
 * folder, and checks when a guide is downloaded, when the user is asked first and when the screen
 * is left instead. Each test starts the store, opens a More-tab entry through the inherited
 * MoreScreens helpers and taps a guide. It then plays the system's part by running the
 * DownloadService start the app queued. Results are read from four places: the file under the
 * app's external "media" folder, the per-file status int in "comdex_prefs_file", the path handed
 * to the VideoView, and the fragment left on screen. The store is stopped after every test, so
 * each test starts its own.
 */
package com.dornevia.comdex.guides;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Parcelable;
import android.widget.VideoView;

import com.dornevia.comdex.BteVideoGuidesFragment;
import com.dornevia.comdex.CicVideoGuidesFragment;
import com.dornevia.comdex.R;
import com.dornevia.comdex.VideoGuideFragment;
import com.dornevia.comdex.firebase.DownloadService;
import com.dornevia.comdex.gatt.comdex.ComDexManager;
import com.dornevia.comdex.model.ApplicationState;
import com.dornevia.comdex.videostore.VideoStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The BTE and ITE video guides, played from the phone or downloaded from the store first. */
@RunWith(RobolectricTestRunner.class)
public class VideoGuideTest extends MoreScreens {

    /**
     * Folder the store serves; the first test compares the downloaded copy byte for byte with the
     * file of the same name here.
     */
    private static final File VIDEOS = new File("stubs/devices/videos");

    /**
     * Set by start and stopped by stopStore; it stays null when a test fails before start, hence
     * the null check there.
     */
    private VideoStore store;

    @After
    public void stopStore() {
        if (store != null) {
            store.stop();
        }
    }

    /**
     * Starts the store on storeFolder, then the activity in the More tab with networkType as the
     * phone's network (NO_NETWORK for none).
     */
    private void start(File storeFolder, int networkType) throws Exception {
        store = new VideoStore(storeFolder);
        store.start();
        startInMoreTab(networkType);
    }

    /**
     * Where the app keeps a downloaded guide; the failure test also checks the ".part" name next
     * to it.
     */
    private File phoneFile(String name) {
        return new File(new File(activity.getExternalFilesDir(null), "media"), name);
    }

    /**
     * Status the app stored for a video file name, 0 when none was written; a finished download
     * leaves 3.
     */
    private static int status(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("comdex_prefs_file", 0).getInt(name, 0);
    }

    /** Plays the system's part: runs the service the app started, then waits for its broadcast. */
    private void runDownloadService() throws InterruptedException {
        Intent started = nextDownload();
        // Runs onStartCommand once with flags 0 and start id 1, the call the system would make for
        // the queued start.
        Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
        // Polls at most 200 times 25 ms (about 5 s), idling the main looper each time so the
        // service's broadcast reaches the screen. It stops early once the guide screen is gone (a
        // failed download) or a path was given to the video.
        for (int i = 0; i < 200 && screen() instanceof VideoGuideFragment && video().getVideoPath() == null; i++) {
            Thread.sleep(25);
            idle();
        }
    }

    /** The next start of DownloadService the app asked for (the application starts its GATT service too). */
    private static Intent nextDownload() {
        Intent started;
        do {
            // getNextStartedService removes each start from the queue, so other services' starts
            // are used up here. Once none is left it returns null, which tests use to assert that
            // no download was asked for.
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (started != null && !DownloadService.class.getName().equals(started.getComponent().getClassName()));
        return started;
    }

    private ShadowVideoView video() {
        // Shadow of the guide screen's VideoView; getVideoPath stays null until the app sets a
        // source.
        return shadowOf((VideoView) activity.findViewById(R.id.video_view));
    }

    @Test
    public void aVideoIsDownloadedOnceOnWifiThenPlayedFromThePhone() throws Exception {
        // On Wi-Fi the first tap goes straight to the guide screen and a download, with no
        // question.
        start(VIDEOS, ConnectivityManager.TYPE_WIFI);
        openMoreEntry(R.string.more_bte_videos);
        tap(R.id.bte_change_filter_layout);
        assertTrue(screen() instanceof VideoGuideFragment);
        runDownloadService();

        File file = phoneFile("bte_clean.mp4");
        assertArrayEquals(Files.readAllBytes(new File(VIDEOS, "bte_clean.mp4").toPath()), Files.readAllBytes(file.toPath()));
        assertEquals(3, status("bte_clean.mp4"));
        assertEquals(file.getPath(), video().getVideoPath());
        // Robolectric prepares no media, so the test fires the prepared listener itself; the app's
        // start of playback shows as state START.
        video().getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video().getCurrentVideoState());

        activity.onBackPressed();
        idle();
        assertTrue(screen() instanceof BteVideoGuidesFragment);
        tap(R.id.bte_change_filter_layout);
        // Once the status is set and the file is on the phone, a second tap starts no download and
        // plays the phone file at once.
        assertNull(nextDownload());
        assertEquals(file.getPath(), video().getVideoPath());
    }

    @Test
    public void onMobileDataTheQuestionComesFirst() throws Exception {
        start(VIDEOS, ConnectivityManager.TYPE_MOBILE);
        openMoreEntry(R.string.more_ite_videos);
        tap(R.id.cic_change_battery_layout);

        AlertDialog question = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.mobile_data_use_title), shadowOf(question).getTitle().toString());
        // While the mobile-data question is open nothing is downloaded; the positive button below
        // is what queues the start.
        assertNull(nextDownload());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        runDownloadService();
        assertEquals(phoneFile("ite_bat_change.mp4").getPath(), video().getVideoPath());
    }

    @Test
    public void withoutNetworkTheDialogLeavesTheScreen() throws Exception {
        start(VIDEOS, NO_NETWORK);
        openMoreEntry(R.string.more_ite_videos);
        tap(R.id.cic_clean_tip_layout);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.internet_needed), shadowOf(dialog).getTitle().toString());
        // Without a network the positive button of the internet_needed dialog leads back to the
        // ITE list rather than waiting.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen() instanceof CicVideoGuidesFragment);
        assertNull(nextDownload());
    }

    @Test
    public void aFailedDownloadLeavesTheScreenAndIsTriedAgainNextTime() throws Exception {
        // Empty temporary folder, so the store has no file to serve and the download fails.
        File empty = Files.createTempDirectory("videostore").toFile();
        start(empty, ConnectivityManager.TYPE_WIFI);
        openMoreEntry(R.string.more_bte_videos);
        tap(R.id.bte_switch_on_off_layout);
        runDownloadService();

        // A failed download leaves the guide screen and keeps neither the final nor the partial
        // file.
        assertTrue(screen() instanceof BteVideoGuidesFragment);
        assertFalse(phoneFile("bte_turn_on_off.mp4").exists());
        assertFalse(phoneFile("bte_turn_on_off.mp4.part").exists());
        tap(R.id.bte_switch_on_off_layout);
        // No status was stored, so the next tap asks for a download again.
        assertNotNull(nextDownload());
    }

    @Test
    public void leavingDuringADownloadKeepsTheAppRunning() throws Exception {
        start(VIDEOS, ConnectivityManager.TYPE_WIFI);
        openMoreEntry(R.string.more_bte_videos);
        tap(R.id.bte_change_battery_layout);
        // Taken before leaving, so the service runs only after the guide screen is gone.
        Intent started = nextDownload();
        activity.onBackPressed();
        idle();
        assertTrue(screen() instanceof BteVideoGuidesFragment);
        Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
        // Waits on the file rather than on a video path, since no guide screen is left to set one;
        // the extra 100 ms gives the service time to finish before the looper is run.
        for (int i = 0; i < 200 && !phoneFile("bte_bat_change.mp4").exists(); i++) {
            Thread.sleep(25);
        }
        Thread.sleep(100);
        idle();
        assertTrue(screen() instanceof BteVideoGuidesFragment);
    }

    /** The phone joins a Wi-Fi network while the video screen waits. */
    private void wifiConnects() {
        // The network is changed first and then announced, so receivers of CONNECTIVITY_ACTION
        // read the new type.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** Downloaded once (status 3), the file has since gone (a broken file is deleted on playback). */
    private void startWithAGoneVideo(int networkType) throws Exception {
        start(VIDEOS, networkType);
        // Status 3 with no file on the phone; commit writes at once, so the app reads it on the
        // tap below.
        RuntimeEnvironment.getApplication().getSharedPreferences("comdex_prefs_file", 0).edit().putInt("bte_clean.mp4", 3).commit();
        openMoreEntry(R.string.more_bte_videos);
        tap(R.id.bte_change_filter_layout);
        // Without Wi-Fi the gone video is not fetched on the tap; the screen waits for the
        // connectivity broadcast.
        assertNull(nextDownload());
    }

    @Test
    public void aGoneVideoIsDownloadedWhenWifiComesAfterNoNetwork() throws Exception {
        startWithAGoneVideo(NO_NETWORK);
        wifiConnects();
        runDownloadService();
        assertEquals(phoneFile("bte_clean.mp4").getPath(), video().getVideoPath());
    }

    @Test
    public void aGoneVideoIsDownloadedWhenWifiComesAfterMobileData() throws Exception {
        startWithAGoneVideo(ConnectivityManager.TYPE_MOBILE);
        wifiConnects();
        runDownloadService();
        assertEquals(phoneFile("bte_clean.mp4").getPath(), video().getVideoPath());
    }

    @Test
    public void whenTheDemoEndsUnderTheNoInternetPopupItCloses() throws Exception {
        start(VIDEOS, NO_NETWORK);
        openMoreEntry(R.string.more_ite_videos);
        tap(R.id.cic_clean_tip_layout);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();

        // The state is set in ComDexManager and broadcast with its extra; the cast selects
        // putExtra's Parcelable overload.
        ComDexManager.setApplicationState(ApplicationState.CONNECTION_CLOSED);
        Intent intent = new Intent(ComDexManager.ACTION_APPLICATION_STATE_CHANGED);
        intent.putExtra("com.dornevia.comdex.gatt.EXTRA_APPLICATION_STATE", (Parcelable) ApplicationState.CONNECTION_CLOSED);
        activity.sendBroadcast(intent);
        idle();
        // Ending the demo closes the no-internet dialog, and a later Wi-Fi connection starts no
        // download.
        assertFalse(dialog.isShowing());
        wifiConnects();
        assertNull(nextDownload());
    }
}
