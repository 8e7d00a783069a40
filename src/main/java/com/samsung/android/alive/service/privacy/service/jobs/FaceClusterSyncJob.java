/*
 * Syncs the image table from media and records the outcome of the face-suggestion work for the
 * refresh type named in the job extras. performJob checks battery and charging conditions. On
 * failure it logs a failed refresh and finishes with a reschedule request; on success it runs the
 * image sync and then wrapup. wrapup marks the work TO_BE_CONTINUED, CANCELLED or SUCCESS from the
 * cancel flag, the run time and face completion, and finishes the job only when the run was not
 * cancelled.
 */
package com.samsung.android.alive.service.privacy.service.jobs;

import android.os.PersistableBundle;

import com.samsung.android.alive.service.privacy.dao.ImageDao;
import com.samsung.android.alive.service.privacy.dao.MediaDao;
import com.samsung.android.alive.service.privacy.dao.RefreshInfoDao;
import com.samsung.android.alive.service.privacy.dao.WorkInfoDao;
import com.samsung.android.alive.service.privacy.entities.FailureReason;
import com.samsung.android.alive.service.privacy.entities.RefreshCall;
import com.samsung.android.alive.service.privacy.entities.RefreshType;
import com.samsung.android.alive.service.privacy.entities.Status;
import com.samsung.android.alive.service.privacy.entities.WorkType;
import com.samsung.android.alive.service.privacy.service.policy.RefreshConditionManager;
import com.samsung.android.alive.service.privacy.service.tasks.ImageSyncTask;
import com.samsung.android.alive.service.privacy.util.LogPrivacy;

import java.util.concurrent.TimeUnit;

public class FaceClusterSyncJob extends BaseJob {

    private static final String TAG = "FaceClusterSyncJob";
    /**
     * Public extras key; this class does not read it.
     */
    public static final String KEY_FACE_ANALYSIS_COMPLETED = "face_analysis_completed";
    /**
     * Whole-minute threshold a cancelled unlimited run must exceed before it is marked to be
     * continued.
     */
    private static final int JOB_SERVICE_TIMEOUT_MINS = 9;

    @Override
    protected void performJob() {
        RefreshType refreshType = getRefreshType();
        WorkInfoDao workInfoDao = new WorkInfoDao(mContext);
        boolean conditionsSatisfied = checkPreconditions(refreshType);
        LogPrivacy.i(TAG, "conditionsSatisfied="+conditionsSatisfied);
        if (conditionsSatisfied) {
            performTasks();
            wrapup(refreshType, workInfoDao);
        } else {
            LogPrivacy.i(TAG, "Pre Conditions not satisfied. Will try again later");
            RefreshInfoDao refreshInfoDao = new RefreshInfoDao(mContext);
            refreshInfoDao.insert(refreshType, mStartTs, System.currentTimeMillis(), Status.FAILED,
                    FailureReason.PRE_CONDITIONS_FAILED, RefreshCall.IMAGES.getId());
            handleJobFinished(true);
        }
        LogPrivacy.i(TAG, "Completed Face cluster job");
    }

    private boolean checkPreconditions(RefreshType refreshType) {
        LogPrivacy.d(TAG, "checkPreconditions");
        return RefreshConditionManager.checkBatteryAndCharging(mContext, refreshType);
    }

    private void performTasks() {
        LogPrivacy.i(TAG, "Performing tasks");
        MediaDao mediaDao = new MediaDao(mContext);
        ImageDao imageDao = new ImageDao(mContext);
        LogPrivacy.i(TAG, "Syncing Images");
        new ImageSyncTask(mCancelled, mediaDao, imageDao).startTask();
    }

    private void wrapup(RefreshType refreshType, WorkInfoDao workInfoDao) {
        LogPrivacy.i(TAG, "Wrapping up");
        boolean isFaceServiceCompleted = isFaceServiceCompleted();
        LogPrivacy.i(TAG, "isFaceServiceCompleted="+isFaceServiceCompleted);
        // On the cancelled path the status depends on shouldTriggerImmediately, and no jobFinished
        // call is made below.
        if (isCancelled()) {
            boolean triggerImmediately = shouldTriggerImmediately(refreshType);
            LogPrivacy.d(TAG, "shouldTriggerImmediately="+triggerImmediately);
            if (triggerImmediately) {
                workInfoDao.markWorkFinished(WorkType.FACE_SUGGESTIONS, refreshType, mStartTs, Status.TO_BE_CONTINUED, RefreshCall.IMAGES.getId());
            } else {
                workInfoDao.markWorkFinished(WorkType.FACE_SUGGESTIONS, refreshType, mStartTs, Status.CANCELLED, RefreshCall.IMAGES.getId());
            }
        } else {
            //TODO  : Implement functionality to know if face service is completed or not
            if (!isFaceServiceCompleted) {
                workInfoDao.markWorkFinished(WorkType.FACE_SUGGESTIONS, refreshType, mStartTs, Status.TO_BE_CONTINUED, RefreshCall.IMAGES.getId());
            } else {
                // Reached on every uncancelled run, because isFaceServiceCompleted returns true.
                workInfoDao.markWorkFinished(WorkType.FACE_SUGGESTIONS, refreshType, mStartTs, Status.SUCCESS, RefreshCall.IMAGES.getId());
            }
        }
        // Only uncancelled runs report completion to JobScheduler here.
        if (!isCancelled()) {
            handleJobFinished(false);
        }
    }

    @Override
    public boolean isRescheduleRequired() {
        // Always false, so this job is never asked to run again immediately from here.
        return false;
    }

    /**
     * Defaults to AUTO_LIMITED_IMAGES. The extras string is upper-cased and matched against the
     * enum names, so "auto_unlimited_images" gives AUTO_UNLIMITED_IMAGES, while an unknown name is
     * logged and leaves the default in place.
     */
    private RefreshType getRefreshType() {
        RefreshType refreshType = RefreshType.AUTO_LIMITED_IMAGES;
        final PersistableBundle bundle = mJobParameters.getExtras();
        if(null != bundle && bundle.containsKey("refresh_type")){
            String refreshTypeStr = bundle.getString("refresh_type");
            try {
                refreshType = RefreshType.valueOf(refreshTypeStr.toUpperCase());
            }catch(IllegalArgumentException e){
                LogPrivacy.e(TAG, "Invalid value in refresh type :"+refreshTypeStr);
            }
        }
        return refreshType;
    }

    // Face service completion is not tracked yet, so it is always reported as completed
    private boolean isFaceServiceCompleted() {
        mJobParameters.getExtras();
        return true;
    }


    private boolean shouldTriggerImmediately(RefreshType refreshType) {
        long totalTime = System.currentTimeMillis() - mStartTs;
        // toMinutes truncates: a run of 9 minutes 59 seconds gives 9, which is not greater than 9,
        // so at least 10 whole minutes are needed.
        float totalMin = TimeUnit.MILLISECONDS.toMinutes(totalTime);
        //Trigger again if it's an unlimited job that ran past the timeout and conditions still hold
        return refreshType == RefreshType.AUTO_UNLIMITED_IMAGES
                && (totalMin > JOB_SERVICE_TIMEOUT_MINS) && checkPreconditions(refreshType);
    }
}
