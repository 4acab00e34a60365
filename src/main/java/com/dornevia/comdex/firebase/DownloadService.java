package com.dornevia.comdex.firebase;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dornevia.comdex.model.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads guide videos, one at a time, from the video store into the "media" folder of the
 * external files dir. The store's base address is the system property "comdex.video_store_url";
 * a video's address is that base followed by its file name. The status under the file name in the
 * app's preferences is STATUS_DOWNLOADING while it runs, STATUS_COMPLETED once the file is in
 * place and STATUS_NONE again after a failure; the result is sent as a local broadcast.
 */
public class DownloadService extends IntentService {

    private static final String TAG = "DownloadService";

    public static final String VIDEO_STORE_URL_PROPERTY = "comdex.video_store_url";

    public static final String ACTION_COMPLETED = "action_completed";
    public static final String ACTION_ERROR = "action_error";
    public static final String EXTRA_DOWNLOAD_VIDEO_NAME = "extra_download_video_name";

    public static final int STATUS_NONE = 0;
    public static final int STATUS_DOWNLOADING = 2;
    public static final int STATUS_COMPLETED = 3;

    public DownloadService() {
        super(TAG);
    }

    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_COMPLETED);
        filter.addAction(ACTION_ERROR);
        return filter;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_DOWNLOAD_VIDEO_NAME);
        File dir = new File(getExternalFilesDir(null), Constants.EXTERNAL_STORAGE_MEDIA_FOLDER);
        File file = new File(dir, fileName);
        // Written beside the video and renamed when complete, so a partial file never counts as
        // present.
        File partFile = new File(dir, fileName + ".part");
        boolean done = false;
        try {
            String base = System.getProperty(VIDEO_STORE_URL_PROPERTY);
            if (base == null) {
                throw new IOException("no " + VIDEO_STORE_URL_PROPERTY + " set");
            }
            URL url = new URL(base.endsWith("/") ? base + fileName : base + "/" + fileName);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + " answered " + connection.getResponseCode());
                }
                dir.mkdirs();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(partFile);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            done = partFile.renameTo(file);
        } catch (IOException e) {
            Log.e(TAG, "Download of " + fileName + " failed: " + e.getMessage());
        }
        if (!done) {
            partFile.delete();
        }

        getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putInt(fileName, done ? STATUS_COMPLETED : STATUS_NONE).apply();
        Intent result = new Intent(done ? ACTION_COMPLETED : ACTION_ERROR);
        result.putExtra(EXTRA_DOWNLOAD_VIDEO_NAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
