/*
 * Runs the auto-limited video refresh as a BaseJob. When the battery and charging check passes and
 * no refresh is in progress, it clears earlier work records for this type, runs tag detection with
 * the limited video count and records the outcome. Unlike the image variant, it starts no face
 * cluster sync. If the preconditions fail, it stores a failed refresh record and finishes with a
 * reschedule request.
 */
package com.samsung.android.alive.service.privacy.service.jobs;

import com.samsung.android.alive.service.privacy.dao.RefreshInfoDao;
import com.samsung.android.alive.service.privacy.dao.WorkInfoDao;
import com.samsung.android.alive.service.privacy.entities.FailureReason;
import com.samsung.android.alive.service.privacy.entities.RefreshCall;
import com.samsung.android.alive.service.privacy.entities.RefreshType;
import com.samsung.android.alive.service.privacy.entities.Status;
import com.samsung.android.alive.service.privacy.entities.WorkType;
import com.samsung.android.alive.service.privacy.service.policy.PrivacySuggestionRefreshManager;
import com.samsung.android.alive.service.privacy.service.policy.RefreshConditionManager;
import com.samsung.android.alive.service.privacy.util.LogPrivacy;
import com.samsung.android.alive.service.privacy.util.PrivacySuggestionConstants;
import com.samsung.android.alive.service.privacy.util.Utils;

public class AutoRefreshLimitedJobVideos extends BaseJob {

    private static final String TAG = "AutoRefreshLimitedJobVideos";

    private final RefreshType mRefreshType = RefreshType.AUTO_LIMITED_VIDEOS;

    @Override
    protected void performJob() {
        performJob(RefreshCall.VIDEOS, PrivacySuggestionConstants.VIDEOS_TO_PROCESS_REFRESH_AUTO_LIMITED);
    }

    /**
     * A cancel records CANCELLED and finishes the job only when onStopJob was not called, since
     * after onStopJob the stop path already settled the job. A run that was not cancelled records
     * SUCCESS and finishes without a reschedule.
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

        // A refresh already in progress counts as a failed precondition, so the failure branch
        // also covers overlap with another refresh.
        if (conditionsSatisfied && !PrivacySuggestionRefreshManager.getInstance(mContext).isRefreshInProgress()) {

            workInfoDao.clear(mRefreshType);
            PrivacySuggestionRefreshManager.setTestFolderExistStatus(Utils.isTestFolderExists());

            // The cancel check in wrapup happens after detection returns, so a cancel made
            // mid-detection is recorded as CANCELLED.
            performTagDetectionTasks(tagCountLimit, refreshCall);

            wrapup(refreshCall);
        } else {
            LogPrivacy.i(TAG, "Pre Conditions not satisfied. Will try again later");
            RefreshInfoDao refreshInfoDao = new RefreshInfoDao(mContext);
            // The failure row uses mStartTs as start and the current time as end, tagged
            // PRE_CONDITIONS_FAILED.
            refreshInfoDao.insert(mRefreshType, mStartTs, System.currentTimeMillis(), Status.FAILED,
                    FailureReason.PRE_CONDITIONS_FAILED, refreshCall.getId());

            /*
             * job is finished and can be rescheduled as per the configuration
             */
            handleJobFinished(true);
        }
    }

    /**
     * Returning true makes every stop of this job request a JobScheduler reschedule.
     */
    @Override
    public boolean isRescheduleRequired() {
        /*
         * This job always needs to be rescheduled when it is stopped
         */
        return true;
    }
}
