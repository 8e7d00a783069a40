/*
 * Downloads the update APK in the background. enqueueWork queues an intent that carries the URI
 * under DOWNLOAD_PATH, and onHandleWork passes that URI to startDownload. startDownload builds a
 * DownloadManager request and saves the returned download id through AutoUpdateUtils.
 */
package com.samsung.android.alive.service.autoupdate;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

public class DownloadApkService extends JobIntentService {
    private static final String TAG = "DownloadApkService";
    public static final String DOWNLOAD_PATH = "com.samsung.discover_DownloadApkService_Download_path";
    /**
     * One fixed job id for every enqueued download, since JobIntentService expects the same id for
     * the same service class.
     */
    private static final int JOB_ID = 1;

    public static void enqueueWork(Context context, Intent work) {
        Log.i(TAG, "Download Work Enqueued with: " +
                work.getStringExtra(DOWNLOAD_PATH));
        enqueueWork(context, DownloadApkService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String downloadPath = intent.getStringExtra(DOWNLOAD_PATH);
        Log.i(TAG, "Starting Downloading from: " + downloadPath);
        startDownload(getApplicationContext(), downloadPath);
    }

    /**
     * The allowed networks follow the user's auto-update option: Wi-Fi only for the Wi-Fi option,
     * otherwise mobile or Wi-Fi.
     */
    private void startDownload(Context context, String downloadPath) {
        Uri uri = Uri.parse(downloadPath);
        DownloadManager.Request request = new DownloadManager.Request(uri);

        // 1: Wi-Fi only auto update
        if (AutoUpdateUtils.getSelectedAutoUpdateOption(context) == AutoUpdateConstants.AUTO_UPDATE_ONLY_WIFI) {
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        } else {
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        }

        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        // The file is saved in the app's external Downloads directory, named after the last path
        // segment of the URI. The system notification is hidden.
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
        DownloadManager dm = ((DownloadManager) getSystemService(DOWNLOAD_SERVICE));
        long downloadId = dm.enqueue(request);

        // Stores the id that DownloadManager.enqueue returned for this request.
        AutoUpdateUtils.saveDownloadId(context, downloadId);
    }
}
