/*
 * Drives the supplies locator and the mirror screens from the MORE tab in demo mode, using
 * MoreScreens to start the app and open entries. Locator tests set the active network with
 * setNetwork and, where a change must be noticed, broadcast a Wi-Fi connectivity change. They then
 * check the dialog and the page the WebView loaded. Mirror tests register cameras with
 * ShadowCamera, answer the app's own explanation and then the system CAMERA request, and check
 * which camera opens and how taps freeze the preview. CameraService replaces Camera.open in the
 * tests that name it, so that opening can be made to fail.
 */
package com.dornevia.comdex.guides;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.dornevia.comdex.CameraFragment;
import com.dornevia.comdex.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The supplies locator and the mirror. */
@RunWith(RobolectricTestRunner.class)
public class LocatorAndMirrorTest extends MoreScreens {

    /**
     * The page the locator must load in the WebView when a network is present.
     */
    private static final String FINDER_PAGE = "https://www.shopfinder.example/finder";

    @After
    public void removeCameras() {
        // Camera infos and the busy flag are static, so they are reset after every test to keep
        // them from reaching the next one.
        ShadowCamera.clearCameraInfo();
        CameraService.busy = false;
    }

    /** The phone's camera service: an unknown camera, or one another app holds, does not open. */
    @Implements(Camera.class)
    public static class CameraService extends ShadowCamera {
        /**
         * Set by a test to make every open throw, as when another app holds the camera.
         */
        static boolean busy;

        @Implementation
        protected static Camera open(int cameraId) {
            // Throwing here lets tests see how the screen handles a failed open; any other id
            // opens through ShadowCamera as usual.
            if (busy || cameraId < 0) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open(cameraId);
        }
    }

    private WebView webView() {
        return activity.findViewById(R.id.webView);
    }

    @Test
    public void theLocatorLoadsItsPageWhenOnline() {
        startInMoreTab(ConnectivityManager.TYPE_WIFI);
        openMoreEntry(R.string.more_store_locator);
        assertEquals(activity.getString(R.string.supplies_locator), title());
        assertEquals(View.VISIBLE, webView().getVisibility());
        assertEquals(FINDER_PAGE, shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void offlineTheLocatorsDialogLeavesTheScreen() {
        startInMoreTab(NO_NETWORK);
        openMoreEntry(R.string.more_store_locator);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.internet_needed_message), shadowOf(dialog).getMessage().toString());
        // Offline, the page is not loaded at all, and confirming the dialog returns to the MORE
        // list.
        assertNull(shadowOf(webView()).getLastLoadedUrl());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(moreListShown());
    }

    @Test
    public void theLocatorLoadsItsPageWhenTheNetworkReturns() {
        startInMoreTab(NO_NETWORK);
        openMoreEntry(R.string.more_store_locator);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        // The active network is set before announcing the change, so whatever the app reads on
        // receiving it already shows Wi-Fi connected. The open dialog must then close and the page
        // load.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        announceWifi(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, webView().getVisibility());
        assertEquals(FINDER_PAGE, shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void theLocatorStaysWhenWifiGoesAndMobileDataStays() {
        startInMoreTab(ConnectivityManager.TYPE_WIFI);
        openMoreEntry(R.string.more_store_locator);

        // Wi-Fi disconnects while mobile data is the active network: no dialog may appear, and the
        // page stays.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        announceWifi(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.VISIBLE, webView().getVisibility());
    }

    /** Broadcasts a connectivity change naming the Wi-Fi network in the given state. */
    private static void announceWifi(NetworkInfo.DetailedState detailed, NetworkInfo.State state) {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Subtype 0 and available true are fixed; callers vary only the detailed state and the
        // state.
        change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                detailed, ConnectivityManager.TYPE_WIFI, 0, true, state));
        RuntimeEnvironment.getApplication().sendBroadcast(change);
    }

    /** Opens the mirror on a phone with a back and, if asked, a front camera and answers its permission question. */
    private void openMirrorAndAnswer(boolean grant, boolean frontCamera) {
        // The back camera is id 0 and the front camera id 1, so the last opened id tells which one
        // the mirror chose.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        if (frontCamera) {
            Camera.CameraInfo front = new Camera.CameraInfo();
            front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(1, front);
        }
        startInMoreTab(ConnectivityManager.TYPE_WIFI);
        openMoreEntry(R.string.more_mirror);
        assertEquals(activity.getString(R.string.mirror), title());

        // The app first shows its own dialog, and only its positive button leads to the system's
        // CAMERA request.
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.mirror_permission), shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Advances the main looper's clock by 100 ms so that posted work due within that time
        // runs.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The system's permission screen: it pauses the app, answers, and returns to it.
        controller.pause();
        answerPermissionRequests(grant);
        controller.resume();
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void theMirrorShowsTheFrontCameraAndFreezesOnTap() throws Exception {
        openMirrorAndAnswer(true, true);
        // Id 1 is the front camera added by openMirrorAndAnswer.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        RelativeLayout previewLayout = activity.findViewById(R.id.camPreview);
        View mirror = previewLayout.getChildAt(0);
        assertTrue(mirror instanceof CameraFragment.MirrorView);
        // Robolectric makes no surfaces: hand the mirror its surface as the system would.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(mirror)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // mCam is private, so it is read by reflection to check the preview on the camera the
        // fragment holds.
        Field camField = CameraFragment.class.getDeclaredField("mCam");
        camField.setAccessible(true);
        ShadowCamera camera = shadowOf((Camera) camField.get(screen()));
        assertTrue(camera.isPreviewing());

        // Each tap toggles: the first stops the preview and selects the button, and the second
        // restarts it and clears the selection.
        tap(R.id.picture_mirror);
        assertFalse(camera.isPreviewing());
        assertTrue(activity.findViewById(R.id.picture_mirror).isSelected());
        tap(R.id.picture_mirror);
        assertTrue(camera.isPreviewing());
        assertFalse(activity.findViewById(R.id.picture_mirror).isSelected());
    }

    @Test
    public void withoutTheCameraPermissionTheMirrorLeaves() {
        openMirrorAndAnswer(false, true);
        assertTrue(moreListShown());
    }

    @Test
    @Config(shadows = CameraService.class)
    public void withoutAFrontCameraTheMirrorStaysEmpty() {
        // Only a back camera exists, so the screen keeps its title but adds no MirrorView, and the
        // tap must not throw.
        openMirrorAndAnswer(true, false);
        assertEquals(activity.getString(R.string.mirror), title());
        assertFalse(((RelativeLayout) activity.findViewById(R.id.camPreview)).getChildAt(0) instanceof CameraFragment.MirrorView);
        tap(R.id.picture_mirror);
    }

    @Test
    @Config(shadows = CameraService.class)
    public void aCameraInUseOpensOnTheNextResume() {
        // With busy set, every open fails, so the mirror shows no preview; the tap must still not
        // throw.
        CameraService.busy = true;
        openMirrorAndAnswer(true, true);
        RelativeLayout previewLayout = activity.findViewById(R.id.camPreview);
        assertFalse(previewLayout.getChildAt(0) instanceof CameraFragment.MirrorView);
        tap(R.id.picture_mirror);

        // Once the camera is free, a pause and resume alone open the front camera and add the
        // MirrorView.
        CameraService.busy = false;
        controller.pause();
        controller.resume();
        assertTrue(previewLayout.getChildAt(0) instanceof CameraFragment.MirrorView);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }
}
