/*
 * Plays a guide video kept in the app's external files folder, downloading it first when the file
 * is missing. onCreateView reads the video's stored download status and either plays the file,
 * waits behind a progress dialog for a running download, starts a download over Wi-Fi, or opens a
 * popup for mobile data or no connection. mVideoDownloadedReceiver ends a wait by playing the
 * video or leaving the screen, while two application-context connectivity receivers let the popups
 * resume when the network changes. Both popups share the dialog field, so only one is open at a
 * time.
 */
package com.dornevia.comdex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dornevia.comdex.firebase.DownloadHelper;
import com.dornevia.comdex.firebase.DownloadService;
import com.dornevia.comdex.model.Constants;

import java.io.File;

public class VideoGuideFragment extends BaseFragment {

    private static final String TAG = "VideoGuideFragment";

    /**
     * Argument keys: VIDEO_NAME holds the base file name without extension, which becomes the
     * status key, the file name and the analytics id; TITLE holds the text put in the action bar
     * title.
     */
    public static final String VIDEO_NAME = "video_name";
    public static final String TITLE = "title";

    /**
     * Playback point in milliseconds, taken in onPause and applied in onResume and onPrepared; it
     * lives only in this instance and is not written to the saved state.
     */
    private int position = 0;
    private VideoView myVideoView;
    private MediaController mediaControls;
    private ProgressDialog mProgressDialog;
    private BroadcastReceiver mInternetConnectionReceiver;
    private BroadcastReceiver mMobileInternetConnectionReceiver;
    /**
     * Shared by both popups: each opens only while it is null, and every path that dismisses one
     * sets it back to null so another can open.
     */
    private Dialog dialog;
    private DownloadHelper downloadHelper;
    private String videoName;


    /**
     * Create intent-filter for internet connection change.
     * @return Create intent-filter
     */
    private static IntentFilter makeInternetConnectionFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        return intentFilter;
    }

    /**
     * Listens on LocalBroadcastManager for DownloadService results; it is registered just before a
     * download is started or awaited, and unregisters itself once the result for this fragment's
     * video arrives.
     */
    private final BroadcastReceiver mVideoDownloadedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (DownloadService.ACTION_COMPLETED.equals(action)) {
                String vName = intent.getStringExtra(DownloadService.EXTRA_DOWNLOAD_VIDEO_NAME);
                // Broadcasts carry the full file name, so comparing with videoName plus the
                // extension ignores results for other videos; a finished download of another guide
                // leaves this screen waiting.
                if ((videoName + Constants.MEDIA_EXTENSION).equals(vName)) {
                    hideProgressDialog();
                    // Unregistering here means a later broadcast for the same file cannot start
                    // playVideo a second time.
                    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mVideoDownloadedReceiver);
                    playVideo();
                }

            } else if (DownloadService.ACTION_ERROR.equals(action)) {

                String vName = intent.getStringExtra(DownloadService.EXTRA_DOWNLOAD_VIDEO_NAME);
                if ((videoName + Constants.MEDIA_EXTENSION).equals(vName)) {
                    hideProgressDialog();
                    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mVideoDownloadedReceiver);
                    // On a failed download the progress dialog is closed and the fragment leaves
                    // the screen through the activity's back handling.
                    getActivity().onBackPressed();
                }

            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        View rootView = inflater.inflate(R.layout.video_guide, container, false);
        if (mediaControls == null) {
            mediaControls = new MediaController(getActivity());
        }

        downloadHelper = new DownloadHelper(getContext());

        myVideoView = (VideoView)rootView.findViewById(R.id.video_view);

        Bundle args = getArguments();
        videoName = args.getString(VIDEO_NAME);
        try {

            // set the media controller in the VideoView
            myVideoView.setMediaController(mediaControls);

            // Download status of the video, stored under its file name
            SharedPreferences settings = getActivity().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
            // A video that has never been downloaded has no entry and reads as STATUS_NONE.
            int status = settings.getInt(videoName + Constants.MEDIA_EXTENSION, DownloadService.STATUS_NONE);

            // Neither status means a download is running, so the file on disk decides: present
            // plays it, missing starts the network checks, which also covers a completed video
            // whose file onError deleted.
            if (status == DownloadService.STATUS_NONE || status == DownloadService.STATUS_COMPLETED) {

               if (isMediaFileExist(videoName)) {
                    playVideo();
                } else {
                    // Wi-Fi downloads at once, mobile data asks first, and no connection shows a
                    // popup that waits for a network change.
                    if (haveWiFINetworkConnection()) {
                        // Registering before downloadVideo ensures the completion or error
                        // broadcast of this download finds the receiver in place.
                        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mVideoDownloadedReceiver, DownloadService.getIntentFilter());
                        downloadHelper.downloadVideo(videoName);
                    } else if (haveMobileNetworkConnection()) {
                        openPopUpMobileNetworkWarning();
                    } else {
                        openPopUpNotInternet();
                    }
                }

            } else if (status == DownloadService.STATUS_DOWNLOADING) {
                // A download from an earlier visit is still running, so no new one starts; the
                // progress dialog stays until the receiver sees the result or the fragment is
                // destroyed.
                showProgressDialog();
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(mVideoDownloadedReceiver, DownloadService.getIntentFilter());
            } else if (status == 1) {
                openPopUpNotInternet();
            }

        } catch (Exception e) {
            Log.e("Error", e.getMessage());

        }


        View v = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();
        TextView titleTxtView = (TextView) v.findViewById(R.id.title);
        titleTxtView.setText(args.getString(TITLE));
        RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.wave_and_statusinfo_layout);
        layout.setVisibility(View.GONE);
        return rootView;
    }


    /**
     * Starts playback of the downloaded file; callers reach it only after the file exists or
     * DownloadService reported it complete, and each call logs one analytics event.
     */
    private void playVideo() {
        File dir = new File(getContext().getExternalFilesDir(null), Constants.EXTERNAL_STORAGE_MEDIA_FOLDER);
        File file = new File(dir, videoName + Constants.MEDIA_EXTENSION);

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.VIDEOS_HA);
        // For videoName intro the event gets id INTRO and name Watch INTRO.
        params.putString(FirebaseAnalytics.Param.ITEM_ID, videoName.toUpperCase());
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Watch " + videoName.toUpperCase());
        FirebaseAnalytics.getInstance(getContext()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

        myVideoView.setVideoPath(
                file.getPath());
        myVideoView.requestFocus();


        myVideoView
                .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    // Go to the saved position; play only when starting from the beginning
                    public void onPrepared(MediaPlayer mp) {
                        // Example: paused at 12000 ms, the video is reopened at 12000 and held
                        // paused until the user presses play on the controller; at 0 it starts by
                        // itself.
                        myVideoView.seekTo(position);
                        if (position == 0) {
                            myVideoView.start();
                        } else {
                            myVideoView.pause();
                        }
                    }
                });

        // The local file is deleted so the next visit finds it missing and, with status
        // STATUS_NONE or STATUS_COMPLETED, downloads it again; the screen closes only when there
        // was a file to delete.
        myVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                File dir = new File(getContext().getExternalFilesDir(null), Constants.EXTERNAL_STORAGE_MEDIA_FOLDER);
                File file = new File(dir, videoName + Constants.MEDIA_EXTENSION);

                if (file.exists()) {
                    file.delete();
                    getActivity().onBackPressed();
                }

                // Returning false leaves the error unhandled, so VideoView goes on with its own
                // error handling.
                return false;
            }
        });
    }

    @Override
    public void onDestroy() {
        // Releases the receivers, the popups and the media player when the fragment goes away.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mVideoDownloadedReceiver);
        // The connectivity receivers sit on the application context and would outlive the
        // fragment; the null checks matter because unregistering an unregistered receiver throws
        // IllegalArgumentException.
        if (mInternetConnectionReceiver != null) {
            ComDexApplication.getAppContext().unregisterReceiver(mInternetConnectionReceiver);
            mInternetConnectionReceiver = null;
        }
        if (mMobileInternetConnectionReceiver != null) {
            ComDexApplication.getAppContext().unregisterReceiver(mMobileInternetConnectionReceiver);
            mMobileInternetConnectionReceiver = null;
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        hideProgressDialog();
        myVideoView.stopPlayback();
        super.onDestroy();

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        setTargetFragment(null, -1);
    }

    @Override
    public void onResume() {
        if (myVideoView != null) {
            myVideoView.seekTo(position);
        }


        super.onResume();
    }

    @Override
    public void onPause() {

        // getCurrentPosition gives milliseconds; a pause at 12000 stores 12000, which onResume and
        // onPrepared seek back to.
        position = myVideoView.getCurrentPosition();
        myVideoView.pause();


        super.onPause();

    }

    /**
     * Check for connection to a network via wi-fi.
     * @return true if connected, otherwise false.
     */
    private boolean haveWiFINetworkConnection() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // False when there is no active network, when it is not Wi-Fi, or when it is neither
        // connected nor connecting.
        return (activeNetwork != null &&
                activeNetwork.getType() == ConnectivityManager.TYPE_WIFI &&
                activeNetwork.isConnectedOrConnecting());
    }

    /**
     * Check for connection to a network via cellular data.
     * @return true if connected, otherwise false.
     */
    private boolean haveMobileNetworkConnection() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null &&
                activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE &&
                activeNetwork.isConnectedOrConnecting());
    }


    /**
     * Show alertDialog when the app has no network connection.
     */
    private void openPopUpNotInternet() {
        // Does nothing while any popup is open; the receiver object is built once and reused each
        // time the popup opens.
        if (dialog == null) {
            if (mInternetConnectionReceiver == null) {
                // Registered on the application context, so it stays active until one of the
                // branches below, the OK button or onDestroy unregisters it.
                mInternetConnectionReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        final String action = intent.getAction();
                        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                            // The download starts only when the file is absent and the status is
                            // 0 or 3, as on entry. For any other value the fragment just waits for
                            // the broadcast.
                            if (haveWiFINetworkConnection() && dialog != null) {
                                if (mInternetConnectionReceiver != null) {
                                    ComDexApplication.getAppContext().unregisterReceiver(mInternetConnectionReceiver);
                                    mInternetConnectionReceiver = null;
                                }

                                dialog.dismiss();
                                dialog = null;
                                LocalBroadcastManager.getInstance(getContext()).registerReceiver(mVideoDownloadedReceiver, DownloadService.getIntentFilter());

                                SharedPreferences settings = getActivity().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
                                int status = settings.getInt(videoName + Constants.MEDIA_EXTENSION, DownloadService.STATUS_NONE);
                                boolean mediaExists = isMediaFileExist(videoName);

                                if (!mediaExists && (status == DownloadService.STATUS_NONE || status == DownloadService.STATUS_COMPLETED)) {
                                    downloadHelper.downloadVideo(videoName);
                                }
                            } else if (haveMobileNetworkConnection() && dialog != null) {
                                if (mInternetConnectionReceiver != null) {
                                    ComDexApplication.getAppContext().unregisterReceiver(mInternetConnectionReceiver);
                                    mInternetConnectionReceiver = null;
                                }

                                dialog.dismiss();
                                dialog = null;

                                if (!isMediaFileExist(videoName)) {
                                    openPopUpMobileNetworkWarning();
                                }

                            }
                        }
                    }
                };
            }

            ComDexApplication.getAppContext().registerReceiver(mInternetConnectionReceiver, makeInternetConnectionFilter());

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.internet_needed);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogI, int which) {
                    if (mInternetConnectionReceiver != null) {
                        ComDexApplication.getAppContext().unregisterReceiver(mInternetConnectionReceiver);
                        mInternetConnectionReceiver = null;
                    }

                    dialog.dismiss();
                    dialog = null;
                    getActivity().onBackPressed();
                }
            })

                    .setCancelable(false);
            dialog = builder.create();
            dialog.show();
        }
    }


    /**
     * Asks before downloading over mobile data, and watches connectivity so a switch to Wi-Fi
     * closes the warning and starts the download by the same rules as the no-connection popup.
     */
    private void openPopUpMobileNetworkWarning() {
        if (dialog == null) {
            if (mMobileInternetConnectionReceiver == null) {
                mMobileInternetConnectionReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        final String action = intent.getAction();
                        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                            if (haveWiFINetworkConnection() && dialog != null) {
                                if (mMobileInternetConnectionReceiver != null) {
                                    ComDexApplication.getAppContext().unregisterReceiver(mMobileInternetConnectionReceiver);
                                    mMobileInternetConnectionReceiver = null;
                                }

                                dialog.dismiss();
                                dialog = null;

                                LocalBroadcastManager.getInstance(getContext()).registerReceiver(mVideoDownloadedReceiver, DownloadService.getIntentFilter());

                                SharedPreferences settings = getActivity().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
                                int status = settings.getInt(videoName + Constants.MEDIA_EXTENSION, DownloadService.STATUS_NONE);
                                boolean mediaExists = isMediaFileExist(videoName);

                                if (!mediaExists && (status == DownloadService.STATUS_NONE || status == DownloadService.STATUS_COMPLETED)) {
                                    downloadHelper.downloadVideo(videoName);
                                }
                            }
                        }
                    }
                };
            }

            // Registered on the application context like the no-connection receiver, and
            // unregistered by either button, the Wi-Fi branch or onDestroy.
            ComDexApplication.getAppContext().registerReceiver(mMobileInternetConnectionReceiver, makeInternetConnectionFilter());


            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.mobile_data_use_title);

            String message1 = getString(R.string.mobile_data_use_message_1);
            String message2 = getString(R.string.mobile_data_use_message_2);


            builder.setMessage(message1 + "\n\n" + message2);

            builder.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogI, int which) {
                    if (mMobileInternetConnectionReceiver != null) {
                        ComDexApplication.getAppContext().unregisterReceiver(mMobileInternetConnectionReceiver);
                        mMobileInternetConnectionReceiver = null;
                    }

                    dialog.dismiss();
                    dialog = null;
                    LocalBroadcastManager.getInstance(getContext()).registerReceiver(mVideoDownloadedReceiver, DownloadService.getIntentFilter());

                    // Unlike the Wi-Fi branches, this starts the download without re-reading the
                    // stored status or checking for the file.
                    downloadHelper.downloadVideo(videoName);
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogI, int which) {
                    if (mMobileInternetConnectionReceiver != null) {
                        ComDexApplication.getAppContext().unregisterReceiver(mMobileInternetConnectionReceiver);
                        mMobileInternetConnectionReceiver = null;
                    }

                    dialog.dismiss();
                    dialog = null;
                    getActivity().onBackPressed();
                }
            });
            builder.setCancelable(false);

            dialog = builder.create();
            dialog.show();
        }
    }


    /**
     * Builds the same path as playVideo and onError, the media folder under the app's external
     * files directory plus videoName and the extension, so the three must change together.
     */
    private boolean isMediaFileExist(String videoName) {
        File dir = new File(getContext().getExternalFilesDir(null), Constants.EXTERNAL_STORAGE_MEDIA_FOLDER);
        File file = new File(dir, videoName + Constants.MEDIA_EXTENSION);
        return file.exists();
    }


    private void showProgressDialog() {
        // Created on first use and reused; it is indeterminate and not cancelable, so it stays
        // until hideProgressDialog runs from the download receiver or onDestroy.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
        }

        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        // Does nothing when the dialog was never created or is already closed, which lets the
        // receiver call it after a download that began without the dialog.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
