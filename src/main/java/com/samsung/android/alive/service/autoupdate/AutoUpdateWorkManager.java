/*
 * Schedules the periodic auto-update check with WorkManager. It watches the work tagged
 * auto_update and enqueues a periodic AutoUpdateWorker only when no such work exists yet.
 */
package com.samsung.android.alive.service.autoupdate;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class AutoUpdateWorkManager {
    private static final String TAG = "AutoUpdateWorkManager";
    private static final String TAG_AUTO_UPDATE = "auto_update";

    public static void firePeriodicAutoUpdateCheck() {
        Log.i(TAG, "firePeriodicAutoUpdateCheck");
        WorkManager workManager = WorkManager.getInstance();

        LiveData<List<WorkInfo>> workInfoLiveData = workManager.getWorkInfosByTagLiveData(TAG_AUTO_UPDATE);
        // observeForever must be called on the main thread. Its callback runs on every change of
        // the tagged work list, including the change caused by its own enqueue, which then takes
        // the already-registered branch.
        workInfoLiveData.observeForever((List<WorkInfo> workInfos) -> {
            if (workInfos != null && workInfos.size() > 0) {
                Log.i(TAG, "Periodic Auto Update Call already registered " + workInfos.get(0).getState());
            } else {
                Log.i(TAG, "Periodic Auto Update Call not registered registering new call");
                Constraints constraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();
                // Runs every 96 hours, with a 300000 ms (5 minute) flex window at the end of each
                // period, and only with a network connection. A retried run backs off
                // exponentially, starting at 10 seconds.
                PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(AutoUpdateWorker.class,
                        AutoUpdateConstants.AUTO_UPDATE_CHECK_REPEAT_INTERVAL,
                        TimeUnit.HOURS, 300000, TimeUnit.MILLISECONDS)
                        .addTag(TAG_AUTO_UPDATE)
                        .setConstraints(constraints)
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10000, TimeUnit.MILLISECONDS)
                        .build();
                Log.i(TAG, "Auto Update Call built and enqueued");
                // KEEP leaves existing unique work of this name in place, so a repeated enqueue
                // does not restart the schedule.
                workManager.enqueueUniquePeriodicWork(TAG_AUTO_UPDATE, ExistingPeriodicWorkPolicy.KEEP, periodicWorkRequest);
            }
        });
    }

}
