/*
 * Runs the auto-limited image refresh as a BaseJob. When the battery and charging check passes and
 * no refresh is in progress, it clears earlier work records for this type and starts the face
 * cluster sync job. It then runs tag detection with the limited image count and records the
 * outcome before finishing. If the preconditions fail, it stores a failed refresh record and
 * finishes with a reschedule request. The cancel state and the onStopJob flag come from BaseJob
 * fields that performJob and wrapup both read.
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
import com.samsung.android.alive.service.privacy.receiver.handler.AutoLimitedFaceClusterStatusHandler;
import com.samsung.android.alive.service.privacy.service.policy.PrivacySuggestionPolicyManager;
import com.samsung.android.alive.service.privacy.service.policy.PrivacySuggestionRefreshManager;
import com.samsung.android.alive.service.privacy.service.policy.RefreshConditionManager;
import com.samsung.android.alive.service.privacy.util.LogPrivacy;
import com.samsung.android.alive.service.privacy.util.PrivacySuggestionConstants;
import com.samsung.android.alive.service.privacy.util.Utils;

public class AutoRefreshLimitedJobImages extends BaseJob {

    private static final String TAG = "AutoRefreshLimitedJobImages";

    private final RefreshType mRefreshType = RefreshType.AUTO_LIMITED_IMAGES;

    @Override
    protected void performJob() {
        performJob(RefreshCall.IMAGES, PrivacySuggestionConstants.IMAGES_TO_PROCESS_REFRESH_AUTO_LIMITED);
    }

    /**
     * Records TAG_DETECTION as CANCELLED or SUCCESS, keyed by mStartTs and the refresh call id. A
     * cancelled job finishes itself only when onStopJob was not called; after onStopJob,
     * JobScheduler already treats the job as stopped, and isRescheduleRequired decides on a retry.
     */
    private void wrapup(RefreshCall refreshCall) {
        LogPrivacy.i(TAG, "Wrapping up : " + refreshCall);
        WorkInfoDao workInfoDao = new WorkInfoDao(mContext);
        if (isCancelled()) {
            workInfoDao.markWorkFinished(WorkType.TAG_DETECTION, mRefreshType, mStartTs, Status.CANCELLED, refreshCall.getId());
            /*
             * if the job was cancelled without a callback to onStopJob(), finish it here
             */
            if (!mOnStopJobCalled.get()) {
                LogPrivacy.d(TAG, "Cancelled was called with out onStopJob", new Object[] {} );
                handleJobFinished(false);
            }
        } else {
            workInfoDao.markWorkFinished(WorkType.TAG_DETECTION, mRefreshType, mStartTs, Status.SUCCESS, refreshCall.getId());
            handleJobFinished(false);
        }
    }

    private void performJob(RefreshCall refreshCall, int tagCountLimit) {

        LogPrivacy.i(TAG, "refreshCall : " + refreshCall);

        WorkInfoDao workInfoDao = new WorkInfoDao(mContext);

        boolean conditionsSatisfied = RefreshConditionManager.checkBatteryAndCharging(mContext, mRefreshType);
        LogPrivacy.i(TAG, "performJob :: conditionsSatisfied = " + conditionsSatisfied);

        // A refresh already in progress is handled like failed preconditions, so this job never
        // runs on top of it.
        if (conditionsSatisfied && !PrivacySuggestionRefreshManager.getInstance(mContext).isRefreshInProgress()) {

            workInfoDao.clear(mRefreshType);
            PrivacySuggestionRefreshManager.setTestFolderExistStatus(Utils.isTestFolderExists());

            LogPrivacy.d(TAG, "Just sync with cmh", new Object[] {} );
            // This handler's onCompleted only logs, so the cluster sync is left to the
            // JOB_ID_FACE_CLUSTER_SYNC job scheduled next, which gets the refresh type name under
            // refresh_type.
            new AutoLimitedFaceClusterStatusHandler(mRefreshType).onCompleted(mContext);
            PersistableBundle bundle = new PersistableBundle();
            bundle.putString("refresh_type", mRefreshType.name());
            PrivacySuggestionPolicyManager.runJob(mContext, PrivacySuggestionPolicyManager.JOB_ID_FACE_CLUSTER_SYNC, bundle, mRefreshType);

            // wrapup runs only after performTagDetectionTasks returns, so its cancel check
            // reflects any cancel made during detection.
            performTagDetectionTasks(tagCountLimit, refreshCall);

            wrapup(refreshCall);
        } else {
            LogPrivacy.i(TAG, "Pre Conditions not satisfied. Will try again later");
            RefreshInfoDao refreshInfoDao = new RefreshInfoDao(mContext);
            // The failure row spans from mStartTs to now, and handleJobFinished(true) asks
            // JobScheduler to retry later under the job's backoff settings.
            refreshInfoDao.insert(mRefreshType, mStartTs, System.currentTimeMillis(), Status.FAILED,
                    FailureReason.PRE_CONDITIONS_FAILED, refreshCall.getId());

            /*
             * job is finished and can be rescheduled as per the configuration
             */
            handleJobFinished(true);
        }
    }

    /**
     * Because this returns true, onStopJob asks for a reschedule every time this job is stopped,
     * whatever progress was made.
     */
    @Override
    public boolean isRescheduleRequired() {
        /*
         * This job always needs to be rescheduled when it is stopped
         */
        return true;
    }
}
