/*
 * Runs process-wide startup: it initializes the privacy suggestion manager with the application,
 * sets WorkManager's minimum log level (DEBUG in debug builds, INFO otherwise), and then fires the
 * periodic auto-update check.
 */
package com.samsung.android.alive.service.application;

import android.app.Application;
import android.util.Log;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.samsung.android.alive.service.BuildConfig;
import com.samsung.android.alive.service.autoupdate.AutoUpdateWorkManager;
import com.samsung.android.alive.service.privacy.manager.PrivacySuggestionManager;

/**
 * AliveService Application.
 */
public class AliveServiceApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        new PrivacySuggestionManager().init(this);
        //enabled Log For Develop Version
        Configuration configuration = new Configuration.Builder()
                .setMinimumLoggingLevel((BuildConfig.DEBUG) ? Log.DEBUG : Log.INFO)
                .build();
        // WorkManager.initialize may run only once and must come before any WorkManager instance
        // is requested, so it sits ahead of the auto-update call.
        WorkManager.initialize(this, configuration);
        AutoUpdateWorkManager.firePeriodicAutoUpdateCheck();
    }
}
