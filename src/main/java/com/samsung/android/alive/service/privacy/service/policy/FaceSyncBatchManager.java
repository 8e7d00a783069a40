/*
 * Runs manual face-suggestion syncs one at a time on a dedicated handler thread and records each
 * run's outcome through WorkInfoDao. Callers run init first, then pass messages to queueMsg, whose
 * arg1 says whether the face service is still pending or has completed. Each queued message
 * replaces any earlier one. When the handler delivers it, performFaceSync records the run as in
 * progress, starts an image sync and then a face cluster sync, and stores the final status. The
 * cancellation flag is shared with whoever built this object, is given to both tasks and is read
 * once both have returned.
 */
package com.samsung.android.alive.service.privacy.service.policy;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import androidx.annotation.NonNull;

import com.samsung.android.alive.service.privacy.dao.ImageDao;
import com.samsung.android.alive.service.privacy.dao.MediaDao;
import com.samsung.android.alive.service.privacy.dao.WorkInfoDao;
import com.samsung.android.alive.service.privacy.entities.RefreshCall;
import com.samsung.android.alive.service.privacy.entities.RefreshType;
import com.samsung.android.alive.service.privacy.entities.Status;
import com.samsung.android.alive.service.privacy.entities.WorkType;
import com.samsung.android.alive.service.privacy.service.tasks.FaceClusterSyncTask;
import com.samsung.android.alive.service.privacy.service.tasks.ImageSyncTask;
import com.samsung.android.alive.service.privacy.util.LogPrivacy;
import com.samsung.android.alive.service.privacy.util.PrivacySuggestionConstants;

import java.util.concurrent.atomic.AtomicBoolean;

public class FaceSyncBatchManager {
    public static final String TAG = "FaceSyncBatchManager";
    private Context mContext;
    /**
     * Start time of the current run; the same value is passed to insertWorkStatus and to
     * markWorkFinished so both calls refer to one run.
     */
    private long mStartTs;
    public static final int MSG_FACE_SYNC = 1;
    private Handler mHandler;
    private HandlerThread mHandlerThread;
    /**
     * Shared with the constructor's caller, so setting it elsewhere is seen by both tasks and by
     * the status check after them.
     */
    private AtomicBoolean mCancelled;
    /**
     * arg1 values understood by queueMsg and performFaceSync.
     */
    public static final int ARG_FACE_SERVICE_PENDING = 1;
    public static final int ARG_FACE_SERVICE_COMPLETED = 2;

    public FaceSyncBatchManager(Context context, AtomicBoolean cancelled) {
        mContext = context;
        mCancelled = cancelled;
    }

    public void init() {
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();

        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                doHandleMessage(msg);
            }
        };
    }

    /**
     * Runs on mHandlerThread's looper, so syncs never overlap; unknown what values are ignored.
     */
    public void doHandleMessage(Message msg) {
        switch (msg.what) {
            case MSG_FACE_SYNC:
                performFaceSync(msg);
                break;
        }
    }

    private void performFaceSync(Message msg) {
        LogPrivacy.i(TAG, "performFaceSync message = " + msg.arg1);

        mStartTs = System.currentTimeMillis();
        MediaDao mMediaDao = new MediaDao(mContext);
        ImageDao mImageDao = new ImageDao(mContext);
        WorkInfoDao workInfoDao = new WorkInfoDao(mContext);
        workInfoDao.insertWorkStatus(WorkType.FACE_SUGGESTIONS, RefreshType.MANUAL, mStartTs, Status.IN_PROGRESS);
        LogPrivacy.i(TAG, "Syncing Images");
        // Images are synced before face clusters, in this order, on the handler thread.
        new ImageSyncTask(mCancelled, mMediaDao, mImageDao).startTask();
        LogPrivacy.i(TAG, "Syncing Faces");
        new FaceClusterSyncTask(mContext, mCancelled).startTask();

        // Cancellation wins over arg1: even a completed message is recorded as CANCELLED, while
        // any arg1 other than pending, including unknown values, is recorded as SUCCESS.
        if (mCancelled.get()) {
            LogPrivacy.i(TAG, "cancelled is true");
            workInfoDao.markWorkFinished(WorkType.FACE_SUGGESTIONS,
                    RefreshType.MANUAL, mStartTs, Status.CANCELLED, RefreshCall.IMAGES.getId());
        }
        else if(msg.arg1 == ARG_FACE_SERVICE_PENDING) {
            workInfoDao.markWorkFinished(WorkType.FACE_SUGGESTIONS,
                    RefreshType.MANUAL, mStartTs, Status.TO_BE_CONTINUED, RefreshCall.IMAGES.getId());
        }
        else {
            workInfoDao.markWorkFinished(WorkType.FACE_SUGGESTIONS,
                    RefreshType.MANUAL, mStartTs, Status.SUCCESS, RefreshCall.IMAGES.getId());
        }

        // The client is told only when both hold: all manual work for the images call is finished
        // and this message reports the face service completed; a pending run leaves notification
        // to a later completed message.
        if (workInfoDao.isAllWorkCompleted(RefreshType.MANUAL, RefreshCall.IMAGES.getId())) {
            if(msg.arg1 == ARG_FACE_SERVICE_COMPLETED) {
                LogPrivacy.i(TAG, "All work completed. Notifying client");
                PrivacySuggestionRefreshManager.getInstance(mContext).markRefreshCompleted();
                PrivacySuggestionRefreshManager.getInstance(mContext).notifyToClient(RefreshCall.IMAGES.getId());
            }
        }
    }

    public void queueMsg(Message msg) {
        LogPrivacy.i(TAG, "Queuing face sync message");
        // A message whose arg1 is neither pending nor completed is dropped after the clear,
        // leaving the queue empty.
        mHandler.removeCallbacksAndMessages(null);  // Remove old message as we only need one face sync at a time
        if(msg.arg1 == ARG_FACE_SERVICE_PENDING)
            mHandler.sendMessageDelayed(msg, PrivacySuggestionConstants.FACE_SYNC_DELAY_MILLIS);
        else if(msg.arg1 == ARG_FACE_SERVICE_COMPLETED)
            mHandler.sendMessage(msg);
    }

    /**
     * Clears only queued syncs; a sync already running in handleMessage continues to its end.
     */
    public void removeQueuedMessages() {
        LogPrivacy.i(TAG, "Removing face sync messages");
        mHandler.removeCallbacksAndMessages(null);
    }

}
