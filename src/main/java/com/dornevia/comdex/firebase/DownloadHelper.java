package com.dornevia.comdex.firebase;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dornevia.comdex.model.Constants;

/**
 * Starts the download of a guide video by DownloadService and marks it as running under
 * "<name>.mp4" in the app's preferences, where VideoGuideFragment reads it.
 */
public class DownloadHelper {

    private final Context mContext;

    public DownloadHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Fetches <name>.mp4 into the "media" folder of the external files dir. The result comes as a
     * local broadcast with DownloadService's actions.
     */
    public void downloadVideo(String name) {
        String fileName = name + Constants.MEDIA_EXTENSION;
        SharedPreferences settings = mContext.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        settings.edit().putInt(fileName, DownloadService.STATUS_DOWNLOADING).apply();

        Intent intent = new Intent(mContext, DownloadService.class);
        intent.putExtra(DownloadService.EXTRA_DOWNLOAD_VIDEO_NAME, fileName);
        mContext.startService(intent);
    }
}
