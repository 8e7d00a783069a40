/*
 * Serves as the JobScheduler entry point: each started or stopped job id goes to the BaseJob that
 * JobFactory returns for it, and a stopped job decides its own rescheduling. On destroy, every job
 * JobFactory holds is notified before the factory is cleared.
 */
package com.samsung.android.alive.service.privacy.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.samsung.android.alive.service.privacy.service.jobs.BaseJob;
import com.samsung.android.alive.service.privacy.service.jobs.JobFactory;
import com.samsung.android.alive.service.privacy.util.LogPrivacy;

public class PrivacySuggestionService extends JobService {

    private final static String TAG = "PrivacySuggestionService";

    @Override
    public void onCreate() {
        super.onCreate();
        LogPrivacy.i(TAG, "onCreate privacy suggestion service");
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        LogPrivacy.i(TAG, "onStartJob privacy suggestion service job id = " + params.getJobId());

        BaseJob baseJob = JobFactory.getJob(params.getJobId());
        if (baseJob != null) {
            baseJob.startJob(this, params);
        }
        // True tells JobScheduler the work continues after this call returns, so completion is
        // reported later by the job itself.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        LogPrivacy.i(TAG, "onStopJob :: Job id = " + params.getJobId());

        BaseJob baseJob = JobFactory.getJob(params.getJobId());
        if (baseJob != null) {
            baseJob.stopJob();

            // the job decides whether JobScheduler should reschedule it
            return baseJob.isRescheduleRequired();
        }

        // A stop for an id with no matching job never asks for a reschedule.
        return false;
    }

    @Override
    public void onDestroy() {
        LogPrivacy.i(TAG, "onDestroy privacy suggestion service");

        for (BaseJob baseJob : JobFactory.getAllJobs()) {
            baseJob.onDestroy();
        }
        // Jobs are notified first because clearing the factory before the loop would leave nothing
        // to iterate.
        JobFactory.clearAll();
        super.onDestroy();
    }
}
