/*
 * Reacts to the system's download-complete broadcast. When the finished download is the one whose
 * id was saved in preferences, it reads that download's row from DownloadManager and passes the
 * local file to AutoUpdatePackageInstaller for installation. The saved id is the only link between
 * the code that enqueued the download and this receiver.
 */
package com.samsung.android.alive.service.autoupdate;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class ApkDownloadCompleteReceiver extends BroadcastReceiver {

    private static final String TAG = "ApkDownloadCompleteReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i(TAG, "Download Completed Broadcast received");
        // -1 is the fallback when the extra is absent. getSavedDownloadId also returns -1 when
        // nothing was saved, so the -1 check stops an unset saved id from matching a broadcast
        // that carries no id.
        long downloadIdReceived = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        long enqueuedDownloadID = AutoUpdateUtils.getSavedDownloadId(context);

        if (downloadIdReceived != -1 && downloadIdReceived == enqueuedDownloadID) {
            // Only install the download that this app enqueued itself
            startInstallation(context, enqueuedDownloadID);
        }

    }

    /**
     * getColumnIndex may return -1, which lint flags as out of range for the cursor getters; the
     * annotation silences that warning.
     */
    @SuppressLint("Range")
    private void startInstallation(Context context, long enqueuedDownloadId) {
        Log.i(TAG, "startInstallation : START");

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(enqueuedDownloadId);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = downloadManager.query(query);
        // moveToFirst is false when the id no longer has a row, and any status other than
        // STATUS_SUCCESSFUL is skipped, so a removed or failed download installs nothing; the
        // cursor is closed on every path.
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(columnIndex);
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                String title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                String mediaProviderUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIAPROVIDER_URI));
                String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                String downloadUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                Log.i(TAG, "DownloadedData -> Title: " + title + " URI: " + downloadUri
                        + " LOCAL_URI: " + localUri + " MediaProvideURI: " + mediaProviderUri);

                // The installer opens this URI through getPath as a plain file, so the local URI
                // must be a file path URI.
                Uri downloadedFileUri = Uri.parse(localUri);
                AutoUpdatePackageInstaller packageInstaller = new AutoUpdatePackageInstaller(context.getApplicationContext());
                packageInstaller.installPackage(AutoUpdateConstants.ALIVE_SERVICE_PACKAGE, downloadedFileUri);
            }
        }
        cursor.close();
        Log.i(TAG, "startInstallation : END");
    }

}
