/*
 * Base for the privacy refresh jobs. startJob stores the JobService and its parameters, starts a
 * dedicated HandlerThread, and, only if the feature is enabled, posts one message that runs the
 * subclass's performJob on that thread. Cancellation is shared through mCancelled, which is handed
 * to every sync and tag task. stopJob sets both flags and tears down the handler, while cancelJob
 * sets only the cancel flag. handleJobFinished reports completion to the JobService and tears down
 * the thread, and performTagDetectionTasks runs a sync task followed by a detection task for
 * images or videos.
 */
package com.samsung.android.alive.service.privacy.service.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.DisplayMetrics;

import com.samsung.android.alive.service.privacy.dao.ImageDao;
import com.samsung.android.alive.service.privacy.dao.ImageTagDao;
import com.samsung.android.alive.service.privacy.dao.MediaDao;
import com.samsung.android.alive.service.privacy.dao.VideoDao;
import com.samsung.android.alive.service.privacy.dao.VideoTagDao;
import com.samsung.android.alive.service.privacy.entities.RefreshCall;
import com.samsung.android.alive.service.privacy.service.tasks.ImageContentModeratorWrapper;
import com.samsung.android.alive.service.privacy.service.tasks.ImageSyncTask;
import com.samsung.android.alive.service.privacy.service.tasks.ImageTagDetectionTask;
import com.samsung.android.alive.service.privacy.service.tasks.VideoContentModeratorWrapper;
import com.samsung.android.alive.service.privacy.service.tasks.VideoSyncTask;
import com.samsung.android.alive.service.privacy.service.tasks.VideoTagDetectionTask;
import com.samsung.android.alive.service.privacy.util.DeviceInfoUtil;
import com.samsung.android.alive.service.privacy.util.LogPrivacy;
import com.samsung.android.alive.service.privacy.util.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

abstract public class BaseJob {
    protected Context mContext;
    private static final String TAG = "BaseJob";
    private static final int PERFORM_JOB = 1;
    private HandlerThread mHandlerThread;
    /**
     * The same instance is passed by reference to the tasks, so setting it here is visible to work
     * already running.
     */
    protected AtomicBoolean mCancelled = new AtomicBoolean(false);
    //Property to store whether onStopJob was called or not
    protected AtomicBoolean mOnStopJobCalled = new AtomicBoolean(false);
    /**
     * Set by startJob; used in the run duration log and stored as the start time in the DAO
     * records.
     */
    protected long mStartTs;
    private Handler mHandler;
    private JobService mJobService;
    protected JobParameters mJobParameters;


    protected boolean isCancelled(){
        return mCancelled.get();
    }


    private void doHandleMessage(Message msg) {
        if(msg.what == PERFORM_JOB){
            handlePerformJob();
        }
    }

    /**
     * Starts the job and sets the local variables
     */
    public void startJob(JobService jobService, JobParameters jobParameters) {
        // startJob must run before the other methods, because it sets mJobParameters, mContext and
        // mHandler, and those methods use them.
        LogPrivacy.i(TAG, "Starting job :"+jobParameters.getJobId()+" at :"+ Utils.epochMillisToLocalTime(System.currentTimeMillis()));
        mJobService = jobService;
        mJobParameters = jobParameters;
        mContext = mJobService.getApplicationContext();
        mStartTs = System.currentTimeMillis();
        // A new thread is created on each start, named after the job id.
        mHandlerThread = new HandlerThread("Job-"+jobParameters.getJobId());
        mHandlerThread.start();
        mHandler = new Handler( mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                doHandleMessage(msg);
            }
        };
        // Instances are cached by JobFactory and reused, so the cancel and stop flags from a
        // previous run are cleared here.
        mCancelled.set(false);
        mOnStopJobCalled.set(false);
        //Perform job only Privacy Suggestion feature is present in the device
        if(Utils.isFeatureEnabled(mJobService.getApplicationContext())) {
            final Message msg = Message.obtain();
            msg.what = PERFORM_JOB;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Stops the current running job
     */
    synchronized public void stopJob() {
        LogPrivacy.i(TAG, "stopJob called at:"+ Utils.epochMillisToLocalTime(System.currentTimeMillis()));
        mCancelled.set(true);//onStop called
        mOnStopJobCalled.set(true);
        handleStopJob();
    }

    /**
     * Marks the current running job as cancelled
     */

    synchronized public void cancelJob() {
        LogPrivacy.i(TAG, "Cancelling job :" + mJobParameters.getJobId());
        mCancelled.set(true);//onStop not called
    }

    public void onDestroy(){
        LogPrivacy.d(TAG, "Destroying job");
    }

    /**
     * Performs the job
     */

    private void handlePerformJob() {
        performJob();
    }


    /**
     * Stops the current running job
     */

    private void handleStopJob() {
        LogPrivacy.d(TAG, "Stopping job :" + mJobParameters.getJobId());
        if (null != mHandler) {
            // Clearing queued messages first means a performJob that has not started yet never
            // runs. quitSafely lets the current message finish, which matters when this is reached
            // from handleJobFinished on the handler thread itself.
            mHandler.removeCallbacksAndMessages(null);
            mHandlerThread.quitSafely();
        }
    }


    /**
     * Performs the job
     */
    abstract protected void performJob();


    /**
     * Returns whether the current job needs to be rescheduled again or not
     */
    abstract public boolean isRescheduleRequired();


    /**
     * Handle the current running job to be completed
     */
    protected void handleJobFinished(boolean needsToBeRescheduled) {
        LogPrivacy.i(TAG, "Finished job service, id="+mJobParameters.getJobId()
                +", end time ="+Utils.epochMillisToLocalTime(System.currentTimeMillis())
                +", total time ="+(System.currentTimeMillis() - mStartTs));
        // The boolean tells JobScheduler whether to reschedule this job.
        mJobService.jobFinished(mJobParameters, needsToBeRescheduled);
        handleStopJob();
    }


    /**
     * Method to perform the image/video tag detection job
     */
    protected void performTagDetectionTasks(int totalToBeAnalyzed, RefreshCall refreshCall) {
        LogPrivacy.i(TAG, "Performing tasks");
        LogPrivacy.i(TAG, "refresh call : " +refreshCall);
        MediaDao mediaDao = new MediaDao(mContext);
        ImageDao imageDao = new ImageDao(mContext);
        ImageTagDao imageTagDao = new ImageTagDao(mContext);
        VideoDao videoDao = new VideoDao(mContext);
        VideoTagDao videoTagDao = new VideoTagDao(mContext);

        // Matching is by call id; any call other than IMAGES or VIDEOS runs no tasks.
        if(refreshCall.getId() == RefreshCall.IMAGES.getId()) {
            LogPrivacy.i(TAG, "Starting Syncing Images");
            // Sync and then detection run one after the other on the calling thread, each given
            // the shared cancel flag.
            new ImageSyncTask(mCancelled, mediaDao, imageDao).startTask();
            LogPrivacy.i(TAG, "Starting Analyze Image Tags");
            ImageContentModeratorWrapper imageContentModeratorWrapper = new ImageContentModeratorWrapper(mContext);
            DisplayMetrics displayMatrix = DeviceInfoUtil.getDisplayMatrix(mContext);
            new ImageTagDetectionTask(mContext, mCancelled, imageTagDao, imageDao, totalToBeAnalyzed,
                    imageContentModeratorWrapper, displayMatrix).startTask();
        }else if(refreshCall.getId() == RefreshCall.VIDEOS.getId()) {
            VideoContentModeratorWrapper videoContentModeratorWrapper = new VideoContentModeratorWrapper(mContext);
            LogPrivacy.i(TAG, "Starting Syncing Videos");
            new VideoSyncTask(mCancelled, mediaDao, videoDao).startTask();
            LogPrivacy.i(TAG, "Starting Analyze Video Tags");
            new VideoTagDetectionTask(mContext, mCancelled, videoTagDao, videoDao, totalToBeAnalyzed, videoContentModeratorWrapper).startTask();
        }
    }
}
