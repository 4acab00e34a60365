/*
 * Shows the front camera's live preview as a mirror that a tap can freeze. On Android M and later,
 * onStart asks for camera permission through a confirmation dialog. onResume opens the first
 * front-facing camera and adds a MirrorView, and onPause releases the camera, so mCam is non-null
 * only between those two calls. MirrorView, a SurfaceView, starts the preview when its surface
 * exists. On each surface change it turns the preview to match the display rotation and sizes the
 * surface to the preview.
 */
package com.dornevia.comdex;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dornevia.comdex.model.ActionBarStatus;
import com.dornevia.comdex.model.Constants;

@SuppressWarnings("deprecation")
@TargetApi(Build.VERSION_CODES.KITKAT) 
public class CameraFragment extends BaseFragment {

    private static final String TAG = "CameraFragment";
    /**
     * mCam is set in startCameraInLayout and released and nulled in onPause. mCamPreview is the
     * last MirrorView added, kept so a later resume can remove it.
     */
    private Camera mCam;
    private MirrorView mCamPreview;
    private int mCameraId = 0;
    private RelativeLayout mPreviewLayout;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.mirror, container, false);

        View v = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();
        ((TextView) v.findViewById(R.id.title)).setText(R.string.mirror);
        v.findViewById(R.id.wave_and_statusinfo_layout).setVisibility(View.GONE);

        // Holds -1 when no front-facing camera exists; then onResume opens no camera.
        mCameraId = findFirstFrontFacingCamera();
        mPreviewLayout = (RelativeLayout) rootView.findViewById(R.id.camPreview);
        if (mCamPreview != null) {
            mPreviewLayout.removeView(mCamPreview);
        }

        final ImageView picture_mirror = (ImageView) rootView.findViewById(R.id.picture_mirror);
        rootView.findViewById(R.id.picture_mirror).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selected means the preview is frozen; a tap switches between a frozen frame and
                // the live preview. mCam is null until onResume opens it, and a tap then does
                // nothing.
                if (mCam == null) {
                    return;
                }
                if (picture_mirror.isSelected()) {
                    mCam.startPreview();
                    picture_mirror.setSelected(false);
                } else {
                    mCam.stopPreview();
                    picture_mirror.setSelected(true);
                }
            }
        });

        // Marks the action bar as not full width; the cast picks the Parcelable overload of
        // putExtra.
        Intent intent = new Intent(ActionBarStatus.ACTION_BAR_WIDTH_CHANGE);
        intent.putExtra(ActionBarStatus.ACTION_BAR_WIDTH_EXTRA, (Parcelable) ActionBarStatus.WIDTH_NOT_FULL);
        getActivity().sendBroadcast(intent);
        return rootView;
    }

    /**
     * Keeps its own camera reference from the constructor and registers itself as callback on its
     * holder. Its layout params centre it in the RelativeLayout.
     */
    public class MirrorView extends SurfaceView implements SurfaceHolder.Callback {

        private SurfaceHolder mHolder;
        private Camera mCamera;

        public MirrorView(Context context, Camera camera) {
            super(context);
            mCamera = camera;
            mCamera.cancelAutoFocus();
            mHolder = getHolder();
            mHolder.addCallback(this);
            RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutparams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            layoutparams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            setLayoutParams(layoutparams);
        }

        /**
         * Connects the camera to the new surface and starts the preview; failures are only logged.
         */
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            }
            catch (Exception error) {
                Log.d(TAG, "Error starting mPreviewLayout: " + error.getMessage());
            }
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            // do not need to write anything to release the camera
        }

        /**
         * Runs after surfaceCreated. It stops any running preview and swallows a failure when none
         * is running, then reapplies orientation and size and restarts the preview on mHolder.
         */
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            if (mHolder.getSurface() == null) {
                return;
            }
            // when modifying the camera orientation stop the previous one and
            // make the new changes
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
            }
            try {
                setCameraDisplayOrientationAndSize();
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
            } catch (Exception error) {
                Log.d(TAG, "Error starting mPreviewLayout: " + error.getMessage());
            }
        } 

        /**
         * Turns the preview by the camera's mount angle against the display rotation, where
         * rotation values 0 to 3 become 0 to 270 degrees. For a front camera the sum is inverted
         * to match the mirrored image: orientation 270 at rotation 1 gives (270+90)%360 = 0, then
         * (360-0)%360 = 0, and at rotation 0 it gives 270, then 90. A back camera at 90 with
         * rotation 1 gives (90-90+360)%360 = 0. At 90 or 270 the surface takes the preview size
         * with sides swapped, so a 640x480 preview fixes it at 480x640.
         */
        public void setCameraDisplayOrientationAndSize() {
            CameraInfo info = new CameraInfo();
            Camera.getCameraInfo(mCameraId, info);
            WindowManager windowManager = getActivity().getWindowManager();
            int rotation = windowManager.getDefaultDisplay().getRotation();
            int degrees = rotation * 90;
            int result;
            if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360;
            } else {
                result = (info.orientation - degrees + 360) % 360;
            }
            mCamera.setDisplayOrientation(result);
            Parameters params = mCam.getParameters();
            Camera.Size previewSize = params.getPreviewSize();
            if (result == 90 || result == 270 ) {
                mHolder.setFixedSize(previewSize.height, previewSize.width);
            } else {
                mHolder.setFixedSize(previewSize.width, previewSize.height);
            }
        }

        @Override
        protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager windowManager = getActivity().getWindowManager();
            windowManager.getDefaultDisplay().getMetrics(dm); 
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            Resources r = getActivity().getResources();
            float px = r.getDimension(R.dimen.mirror_dim);
            setMeasuredDimension(width, height);
        }
    }

    /**
     * Scans from index 0 and returns the first camera reporting CAMERA_FACING_FRONT, or -1 when
     * none does, including on a device with no cameras.
     */
    private int findFirstFrontFacingCamera() {
        int foundId = -1;
        int numCams = Camera.getNumberOfCameras();
        for (int camId = 0; camId < numCams; camId++) {
            CameraInfo info = new CameraInfo();
            Camera.getCameraInfo(camId, info);
            if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
                Log.d(TAG, "Found front facing camera");
                foundId = camId;
                break;
            }
        }
        return foundId;
    }

    /**
     * Proceeds only below M or with CAMERA granted; otherwise nothing is opened and mCam stays
     * null. Each pass that proceeds logs a SELECT_CONTENT analytics event for the mirror before
     * the camera is tried, so the event is logged even if opening fails.
     */
    private void startCameraInLayout(RelativeLayout layout, int cameraId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.MIRROR);
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.MIRROR);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.OPEN_MIRROR);
            FirebaseAnalytics.getInstance(getContext()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            // Camera.open throws RuntimeException when the camera is in use or cannot be opened;
            // mCam then stays null and the next resume tries again.
            // Index 0 keeps the preview beneath the layout's other children.
            try {
                mCam = Camera.open(cameraId);
            } catch (RuntimeException error) {
                Log.d(TAG, "Error opening camera: " + error.getMessage());
            }
            if (mCam != null) {
                mCamPreview = new MirrorView(getActivity(), mCam);
                layout.addView(mCamPreview, 0);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runtime permission applies only from M. Without it, the confirmation dialog is shown and
        // the request follows from its OK button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opens only when no camera is held, the view exists and a front camera was found; an old
        // preview is removed first so the layout holds one MirrorView.
        if (mCam == null && mPreviewLayout != null && mCameraId != -1) {
            if (mCamPreview != null) {
                mPreviewLayout.removeView(mCamPreview);
            }
            startCameraInLayout(mPreviewLayout, mCameraId);
        }
    }    

    @Override
    public void onPause() {
        // Releases the camera so other apps can use it while this screen is hidden. Nulling mCam
        // lets onResume reopen it and makes the mirror tap a no-op meanwhile. The MirrorView stays
        // in the layout until the next resume removes it.
        if (mCam != null) {
            mCam.release();
            mCam = null;
        }
        super.onPause();
    }

    /**
     * Request code shared by the dialog's requestPermissions call and onRequestPermissionsResult.
     * FRAGMENT_DIALOG tags the dialog in the child fragment manager.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private static final String FRAGMENT_DIALOG = "dialog";

    private void requestCameraPermission() {
        // onStart follows onCreateView, so the view is set here unless onCreateView returned null.
        if (getView() != null) {
            new ConfirmationDialog().show(getChildFragmentManager(), FRAGMENT_DIALOG);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A denied or cancelled request, whose grantResults may be empty, leaves the screen by
        // pressing back after 100 ms. A grant does nothing here; the camera opens when onResume
        // next runs startCameraInLayout, which checks the permission again.
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().onBackPressed();
                    }
                }, 100);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        setTargetFragment(null, -1);
    }

    /**
     * Shows an OK confirmation dialog about camera permission.
     */
    public static class ConfirmationDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The parent is captured so the request is made from that fragment, and its
            // onRequestPermissionsResult receives the answer. Cancelling is disabled, leaving OK
            // as the only exit, and the request is posted 100 ms after the dialog is dismissed.
            final Fragment parent = getParentFragment();
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.mirror_permission)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    parent.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                                }
                            }, 100);

                        }
                    })
                    .create();
        }
    }
}
