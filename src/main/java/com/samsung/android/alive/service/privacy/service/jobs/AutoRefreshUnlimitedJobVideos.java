/*
 * Runs the automatic unlimited video tagging pass when battery and charging conditions hold, and
 * records the outcome through the DAOs. performJob checks the conditions. On success the private
 * overload cancels the other cached auto jobs, runs BaseJob's video sync and tag detection, and
 * then calls wrapup. On failure it logs a failed refresh and finishes, asking for a reschedule. A
 * run that continues earlier work carries the is_continuing_invocation flag in its extras: only a
 * fresh run clears previous work info, and wrapup later sets the flag back to false in the stored
 * job definition.
 */
package com.samsung.android.alive.service.privacy.service.jobs;

import android.os.PersistableBundle;

import com.samsung.android.alive.service.privacy.dao.RefreshInfoDao;
import com.samsung.android.alive.service.privacy.dao.WorkInfoDao;
import com.samsung.android.alive.service.privacy.entities.FailureReason;
import com.samsung.android.alive.service.privacy.entities.RefreshCall;
import com.samsung.android.alive.service.privacy.entities.RefreshType;
import com.samsung.android.alive.service.privacy.entities.Status;
import com.samsung.android.alive.service.privacy.entities.WorkType;
import com.samsung.android.alive.service.privacy.service.policy.PrivacySuggestionPolicyManager;
import com.samsung.android.alive.service.privacy.service.policy.PrivacySuggestionRefreshManager;
import com.samsung.android.alive.service.privacy.service.policy.RefreshConditionManager;
import com.samsung.android.alive.service.privacy.util.LogPrivacy;
import com.samsung.android.alive.service.privacy.util.PrivacySuggestionConstants;
import com.samsung.android.alive.service.privacy.util.Utils;

/**
 * Automatic , unlimited video analysis job. Will try to analyze remaining unprocessed videos
 */
public class AutoRefreshUnlimitedJobVideos extends BaseJob {

    private static final String TAG = "AutoRefreshUnlimitedJobVideos";
    /**
     * Extras key marking a continuing run; isRescheduleRequired sets it to true, and wrapup resets
     * it to false after a continuing run ends.
     */
    private static final String KEY_CONTINUING_INVOCATION = "is_continuing_invocation";
    /**
     * Fixed refresh type used for the condition checks and for every work and refresh record this
     * job writes.
     */
    private final RefreshType mRefreshType = RefreshType.AUTO_UNLIMITED_VIDEOS;

    @Override
    protected void performJob() {
        boolean conditionsSatisfied = RefreshConditionManager.checkBatteryAndCharging(mContext, mRefreshType);
        LogPrivacy.i(TAG, "performJob :: conditionsSatisfied = " + conditionsSatisfied);
        // Passes the videos refresh call and the all-videos constant as the number of items to
        // analyze.
        performJob(conditionsSatisfied, RefreshCall.VIDEOS, PrivacySuggestionConstants.VIDEOS_TO_PROCESS_ALL);
    }

    private void performJob(boolean conditionsSatisfied, RefreshCall refreshCall, int total) {
        // A refresh already in progress also leads to the failure branch and is recorded as a
        // precondition failure.
        if (conditionsSatisfied
                && !PrivacySuggestionRefreshManager.getInstance(mContext).isRefreshInProgress()) {
            // Cancel the last image tagging job if scheduled
            if (JobFactory.isJobPresent(PrivacySuggestionPolicyManager.JOB_ID_AUTO_LIMITED_IMAGES)) {
                // cancelJob only sets that job's cancel flag, which is the same AtomicBoolean its
                // running tasks were given; it does not unschedule the job.
                JobFactory.getJob(PrivacySuggestionPolicyManager.JOB_ID_AUTO_LIMITED_IMAGES).cancelJob();
            }

            // Cancel the last videos tagging job if scheduled
            if (JobFactory.isJobPresent(PrivacySuggestionPolicyManager.JOB_ID_AUTO_LIMITED_VIDEOS)) {
                JobFactory.getJob(PrivacySuggestionPolicyManager.JOB_ID_AUTO_LIMITED_VIDEOS).cancelJob();
            }

            // Cancel the last unlimited job if scheduled
            if (JobFactory.isJobPresent(PrivacySuggestionPolicyManager.JOB_ID_AUTO_UNLIMITED_IMAGES)) {
                JobFactory.getJob(PrivacySuggestionPolicyManager.JOB_ID_AUTO_UNLIMITED_IMAGES).cancelJob();
            }
            // Read before any clearing, because wrapup needs the original value to decide whether
            // to reset the stored flag.
            boolean isContinuingInvocation = isContinuingInvocation();
            WorkInfoDao workInfoDao = new WorkInfoDao(mContext);

            if (!isContinuingInvocation) {
                // A fresh run drops this refresh type's work info; a continuing run keeps it.
                workInfoDao.clear(mRefreshType);
                PrivacySuggestionRefreshManager.setTestFolderExistStatus(Utils.isTestFolderExists());
            }
            // Sync and detection run on this job's handler thread, and wrapup then reads the
            // cancel flag they share.
            performTagDetectionTasks(total, refreshCall);
            wrapup(workInfoDao, isContinuingInvocation, refreshCall);
        } else {
            LogPrivacy.i(TAG, "Pre Conditions not satisfied. Will try again later");
            RefreshInfoDao refreshInfoDao = new RefreshInfoDao(mContext);
            // Records a failed refresh spanning from the job's start time to now, tagged with the
            // videos call id.
            refreshInfoDao.insert(mRefreshType, mStartTs, System.currentTimeMillis(), Status.FAILED,
                    FailureReason.PRE_CONDITIONS_FAILED, refreshCall.getId());
            // Passing true asks JobScheduler to reschedule the job under its backoff policy.
            handleJobFinished(true);
        }
    }


    /**
     * When conditions still hold, the job is rescheduled right away with the continuing flag set,
     * and false is returned. When they fail, true is returned and no scheduling happens here.
     */
    @Override
    public boolean isRescheduleRequired() {
        // If conditions still hold run the job again
        boolean conditionsSatisfied = RefreshConditionManager.checkBatteryAndCharging(mContext, mRefreshType);
        if (conditionsSatisfied) {
            LogPrivacy.i(TAG, "Running the job again immediately");
            // Any pending schedule for this id is cancelled before the same id is scheduled again
            // with the new extras.
            PrivacySuggestionPolicyManager.cancelIfScheduled(mContext, mJobParameters.getJobId());

            PersistableBundle persistableBundle = new PersistableBundle();
            persistableBundle.putBoolean(KEY_CONTINUING_INVOCATION, true);
            PrivacySuggestionPolicyManager.scheduleJob(mContext, mJobParameters.getJobId(), persistableBundle);
            return false;
        }
        return true;
    }

    private void wrapup(WorkInfoDao workInfoDao, boolean wasContinuingInvocation, RefreshCall refreshCall) {
        // Four outcomes: stopped by the system with conditions holding gives TO_BE_CONTINUED and
        // no jobFinished call; stopped with conditions failing gives CANCELLED and a finish with
        // reschedule; cancelled through cancelJob only gives CANCELLED and a finish without
        // reschedule; not cancelled gives SUCCESS.
        if (isCancelled()) {
            // Check if onStopJob() was called or not
            // If called, update the job status to reschedule
            // If not called, just mark job as cancelled
            if (mOnStopJobCalled.get()) {
                boolean conditionsSatisfied = RefreshConditionManager.checkBatteryAndCharging(mContext, mRefreshType);
                if (conditionsSatisfied) {
                    workInfoDao.markWorkFinished(WorkType.TAG_DETECTION, mRefreshType, mStartTs, Status.TO_BE_CONTINUED, refreshCall.getId());
                    LogPrivacy.i(TAG, "Job cancelled due to timeout");
                    // This return also skips the flag reset below, so a continuing run's stored
                    // flag stays true.
                    return;
                } else {
                    LogPrivacy.i(TAG, "Job cancelled due to conditions fail");
                    workInfoDao.markWorkFinished(WorkType.TAG_DETECTION, mRefreshType, mStartTs, Status.CANCELLED, refreshCall.getId());
                    // Conditions no longer hold, so the finish asks JobScheduler to retry later.
                    handleJobFinished(true);
                }

            } else {
                LogPrivacy.i(TAG, "Job was cancelled with out onStopJob call");
                workInfoDao.markWorkFinished(WorkType.TAG_DETECTION, mRefreshType, mStartTs, Status.CANCELLED, refreshCall.getId());
                handleJobFinished(false);
            }
        } else {
            LogPrivacy.i(TAG, "Job was completed successfully for " + Utils.getRefreshCallName(refreshCall.getId()));
            workInfoDao.markWorkFinished(WorkType.TAG_DETECTION, mRefreshType, mStartTs, Status.SUCCESS, refreshCall.getId());
            handleJobFinished(false);
        }
        // Only a continuing run rewrites the job definition, so the next scheduled run starts as a
        // fresh one and clears the work info again.
        if (wasContinuingInvocation) {
            LogPrivacy.i(TAG, "Updating job info " + KEY_CONTINUING_INVOCATION + " = false");
            PersistableBundle persistableBundle = new PersistableBundle();
            persistableBundle.putBoolean(KEY_CONTINUING_INVOCATION, false);
            PrivacySuggestionPolicyManager.updateAutoJobDefinition(mContext, mJobParameters.getJobId(), persistableBundle);
        }
    }

    /**
     * Returns false when the extras are null or do not contain the key.
     */
    private boolean isContinuingInvocation() {
        boolean isContinuingInvocation = false;
        final PersistableBundle bundle = mJobParameters.getExtras();
        if (bundle != null) {
            if (bundle.containsKey(KEY_CONTINUING_INVOCATION)) {
                isContinuingInvocation = bundle.getBoolean(KEY_CONTINUING_INVOCATION);
            }
        }
        LogPrivacy.i(TAG, "isContinuingInvocation=" + isContinuingInvocation);
        return isContinuingInvocation;
    }
}
