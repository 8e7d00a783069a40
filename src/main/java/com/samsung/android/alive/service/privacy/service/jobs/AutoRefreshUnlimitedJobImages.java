/*
 * Runs tag detection over all images with no count limit and splits a long run into invocations
 * chained through a job extra. A fresh invocation cancels the other auto jobs that JobFactory
 * holds, clears the work records and starts the face cluster sync job; a continuing invocation
 * skips that setup. When the job is stopped while the conditions still hold, it schedules itself
 * again at once as a continuation and marks the work TO_BE_CONTINUED. A continuation that ends by
 * any other path sets the extra back to false in the stored job definition.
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

public class AutoRefreshUnlimitedJobImages extends BaseJob {

    private static final String TAG = "AutoRefreshUnlimitedJobImages";

    private final RefreshType mRefreshType = RefreshType.AUTO_UNLIMITED_IMAGES;

    /**
     * Boolean job extra: true marks a run that resumes a stopped run, while false or absent marks
     * a fresh run.
     */
    private static final String KEY_CONTINUING_INVOCATION = "is_continuing_invocation";

    @Override
    protected void performJob() {
        boolean conditionsSatisfied = RefreshConditionManager.checkBatteryAndCharging(mContext, mRefreshType);
        LogPrivacy.i(TAG, "performJob :: conditionsSatisfied = " + conditionsSatisfied);

        // -1: no limit on the number of items to tag
        performJob(conditionsSatisfied, RefreshCall.IMAGES, PrivacySuggestionConstants.IMAGES_TO_PROCESS_ALL);
    }

    private void performJob(boolean conditionsSatisfied, RefreshCall refreshCall, int tagCountLimit) {
        // An ongoing refresh or a failed battery and charging check sends the run to the failure
        // branch, the same as in the limited jobs.
        if (conditionsSatisfied && !PrivacySuggestionRefreshManager.getInstance(mContext).isRefreshInProgress()) {

            // cancel the other jobs if they are present
            if (JobFactory.isJobPresent(PrivacySuggestionPolicyManager.JOB_ID_AUTO_LIMITED_VIDEOS)) {
                JobFactory.getJob(PrivacySuggestionPolicyManager.JOB_ID_AUTO_LIMITED_VIDEOS).cancelJob();
            }

            if (JobFactory.isJobPresent(PrivacySuggestionPolicyManager.JOB_ID_AUTO_LIMITED_IMAGES)) {
                JobFactory.getJob(PrivacySuggestionPolicyManager.JOB_ID_AUTO_LIMITED_IMAGES).cancelJob();
            }

            if (JobFactory.isJobPresent(PrivacySuggestionPolicyManager.JOB_ID_AUTO_UNLIMITED_VIDEOS)) {
                JobFactory.getJob(PrivacySuggestionPolicyManager.JOB_ID_AUTO_UNLIMITED_VIDEOS).cancelJob();
            }


            // The flag is read before setup, so a continuation keeps the work records and
            // test-folder status from the first run instead of clearing them.
            boolean isContinuingInvocation = isContinuingInvocation();
            WorkInfoDao workInfoDao = new WorkInfoDao(mContext);
            if (!isContinuingInvocation) {
                /*
                 * do not perform these setup tasks again if this method is called as a continuing invocation
                 */
                workInfoDao.clear(mRefreshType);
                PrivacySuggestionRefreshManager.setTestFolderExistStatus(Utils.isTestFolderExists());
                // Just sync with cmh
                PersistableBundle bundle = new PersistableBundle();
                bundle.putString("refresh_type", mRefreshType.name());
                PrivacySuggestionPolicyManager.runJob(mContext, PrivacySuggestionPolicyManager.JOB_ID_FACE_CLUSTER_SYNC, bundle, mRefreshType);
            }

            performTagDetectionTasks(tagCountLimit, refreshCall);

            // wrapup gets the flag read before detection, so the reset at its end applies only
            // when this run was a continuation.
            wrapup(workInfoDao, isContinuingInvocation, refreshCall);
        } else {
            LogPrivacy.i(TAG, "Pre Conditions not satisfied. Will try again later");
            RefreshInfoDao refreshInfoDao = new RefreshInfoDao(mContext);
            refreshInfoDao.insert(mRefreshType, mStartTs, System.currentTimeMillis(), Status.FAILED,
                    FailureReason.PRE_CONDITIONS_FAILED, refreshCall.getId());

            /*
             * job is finished and can be rescheduled as per the configuration
             */
            handleJobFinished(true);
        }
    }

    @Override
    public boolean isRescheduleRequired() {
        // Called from onStopJob. If the battery and charging check still passes, the stop is
        // treated as a time limit: any scheduled copy is cancelled, the job is scheduled again at
        // once with the continuation flag true, and false stops JobScheduler from adding its own
        // retry. For example, a stop while charging returns false and starts a continuation, while
        // a stop after unplugging returns true and leaves the retry to JobScheduler.
        if (RefreshConditionManager.checkBatteryAndCharging(mContext, mRefreshType)) {
            /*
             * if conditions are satisfied, no need to reschedule the job
             */
            LogPrivacy.i(TAG, "Running the job again immediately");
            /*
             * Cancel the scheduled job since we are running it immediately
             */
            PrivacySuggestionPolicyManager.cancelIfScheduled(mContext, mJobParameters.getJobId());
            PersistableBundle bundle = new PersistableBundle();
            bundle.putBoolean(KEY_CONTINUING_INVOCATION, true);
            /*
             * Schedule the job immediately
             */
            PrivacySuggestionPolicyManager.scheduleJob(mContext, mJobParameters.getJobId(), bundle);
            /*
             * No need to reschedule as immediate job is scheduled
             */
            return false;
        } else {
            // The conditions fail here, so the normal reschedule with backoff applies.
            return true;
        }
    }

    /**
     * Picks the recorded status from the cancel state, the onStopJob flag and a fresh condition
     * check. After onStopJob with conditions passing, it records TO_BE_CONTINUED and returns early
     * without finishing, since isRescheduleRequired already queued the continuation. After
     * onStopJob with conditions failing, it records CANCELLED and finishes with a reschedule. A
     * cancel without onStopJob records CANCELLED and finishes without one, and a run that was not
     * cancelled records SUCCESS.
     */
    private void wrapup(WorkInfoDao workInfoDao, boolean isContinuingInvocation, RefreshCall refreshCall) {
        if (isCancelled()) {
            if (mOnStopJobCalled.get()) {
                // Conditions are checked again here, so a change since onStopJob decides between
                // TO_BE_CONTINUED and CANCELLED.
                if (RefreshConditionManager.checkBatteryAndCharging(mContext, mRefreshType)) {
                    workInfoDao.markWorkFinished(WorkType.TAG_DETECTION, mRefreshType, mStartTs, Status.TO_BE_CONTINUED, refreshCall.getId());
                    LogPrivacy.i(TAG, "Job cancelled due to timeout");
                    /*
                     * No need to reschedule the job
                     */
                    return;
                } else {
                    LogPrivacy.i(TAG, "Job cancelled due to conditions fail");
                    workInfoDao.markWorkFinished(WorkType.TAG_DETECTION, mRefreshType, mStartTs, Status.CANCELLED, refreshCall.getId());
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

        // Setting the flag false in the stored definition for this job id makes the next scheduled
        // run do the full setup again.
        if (isContinuingInvocation) {
            LogPrivacy.i(TAG, "Updating job info " + KEY_CONTINUING_INVOCATION + " = false");
            /*
             * Since this was the continuing invocation, update the job info so that its a fresh job
             */
            PersistableBundle bundle = new PersistableBundle();
            bundle.putBoolean(KEY_CONTINUING_INVOCATION, false);
            PrivacySuggestionPolicyManager.updateAutoJobDefinition(mContext, mJobParameters.getJobId(), bundle);
        }
    }

    /**
     * Returns false when the extras are null or lack the key, so only an explicit true marks a
     * continuation.
     */
    private boolean isContinuingInvocation() {
        boolean isContinuingInvocation = false;
        PersistableBundle bundle = mJobParameters.getExtras();
        if (bundle != null && bundle.containsKey(KEY_CONTINUING_INVOCATION)) {
            isContinuingInvocation = bundle.getBoolean(KEY_CONTINUING_INVOCATION);
        }
        LogPrivacy.i(TAG, "isContinuingInvocation=" + isContinuingInvocation);
        return isContinuingInvocation;
    }
}
