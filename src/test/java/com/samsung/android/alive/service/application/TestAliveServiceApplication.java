package com.samsung.android.alive.service.application;

import androidx.work.impl.WorkManagerImpl;

/**
 * Robolectric creates the application anew for each test in one process, while WorkManager keeps
 * its instance in a static: this lets the app's own onCreate initialise it again.
 */
public class TestAliveServiceApplication extends AliveServiceApplication {
    @Override
    public void onCreate() {
        WorkManagerImpl.setDelegate(null);
        super.onCreate();
    }
}
