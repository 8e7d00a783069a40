/*
 * Runs image or video tag detection on one dedicated handler thread, then keeps watching for media
 * that arrived in the meantime. A caller runs init first; startTagDetection then posts
 * MSG_DETECT_TAGS, and doHandleMessage passes it to performTasks. performTasks runs the sync task
 * and then the detection task for the chosen media kind, synchronously on that thread. Each run
 * ends in checkPendingImagesAndVideos, which either posts a fresh detection run, records the work
 * as finished through wrapUp, or schedules MSG_CHECK_PENDING to look again. The shared mCancelled
 * flag is read by every task and decides whether the finish is recorded as cancelled or
 * successful.
 */
package com.samsung.android.alive.service.privacy.service.policy;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.samsung.android.alive.service.privacy.dao.ImageDao;
import com.samsung.android.alive.service.privacy.dao.ImageTagDao;
import com.samsung.android.alive.service.privacy.dao.MediaDao;
import com.samsung.android.alive.service.privacy.dao.VideoDao;
import com.samsung.android.alive.service.privacy.dao.VideoTagDao;
import com.samsung.android.alive.service.privacy.dao.WorkInfoDao;
import com.samsung.android.alive.service.privacy.entities.RefreshCall;
import com.samsung.android.alive.service.privacy.entities.RefreshType;
import com.samsung.android.alive.service.privacy.entities.Status;
import com.samsung.android.alive.service.privacy.entities.WorkType;
import com.samsung.android.alive.service.privacy.service.tasks.ImageContentModeratorWrapper;
import com.samsung.android.alive.service.privacy.service.tasks.ImageSyncTask;
import com.samsung.android.alive.service.privacy.service.tasks.ImageTagDetectionTask;
import com.samsung.android.alive.service.privacy.service.tasks.VideoContentModeratorWrapper;
import com.samsung.android.alive.service.privacy.service.tasks.VideoSyncTask;
import com.samsung.android.alive.service.privacy.service.tasks.VideoTagDetectionTask;
import com.samsung.android.alive.service.privacy.util.DeviceInfoUtil;
import com.samsung.android.alive.service.privacy.util.LogPrivacy;
import com.samsung.android.alive.service.privacy.util.PrivacySuggestionConstants;
import com.samsung.android.alive.service.privacy.util.Utils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class TagDetectionManager {
    public static final String TAG = "TagDetectionManager";
    /**
     * Message codes carried in Message.what; for both codes, arg1 carries a RefreshCall id.
     */
    public static final int MSG_DETECT_TAGS = 1;
    private static final int MSG_CHECK_PENDING = 2;

    private final Context mContext;
    private final WorkInfoDao mWorkInfoDao;
    private final MediaDao mMediaDao;
    /**
     * Cancellation flag shared with the caller and passed on to every task this class creates, so
     * setting it elsewhere stops work in progress and ends the rechecks.
     */
    private final AtomicBoolean mCancelled;
    private final VideoTagDao mVideoTagDao;
    private final ImageTagDao mImageTagDao;
    private final ImageDao mImageDao;
    private final VideoDao mVideoDao;

    private Handler mHandler;
    private HandlerThread mHandlerThread;
    /**
     * Start time of the latest performTasks run; wrapUp records it with the finished work, so a
     * finish reached from a later recheck still reports when the last detection run began.
     */
    private long mStartTs;

    public TagDetectionManager(Context context, AtomicBoolean cancelled) {
        mContext = context;
        mCancelled = cancelled;
        mWorkInfoDao = new WorkInfoDao(context);
        mMediaDao = new MediaDao(context);
        mImageDao = new ImageDao(context);
        mVideoDao = new VideoDao(context);
        mImageTagDao = new ImageTagDao(context);
        mVideoTagDao = new VideoTagDao(context);
    }

    /**
     * Must run before any message is sent, since mHandler stays null until then. Each call starts
     * a new thread and replaces the handler; the replaced thread is quit.
     */
    public void init() {
        if (mHandlerThread != null) {
            mHandlerThread.quitSafely();
        }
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
     * Runs on the handler thread; a message whose what matches neither code is only logged.
     */
    public void doHandleMessage(Message msg) {
        LogPrivacy.d(TAG, "Received message :" + msg.what);
        LogPrivacy.d(TAG, "Received message refresh call:"+ Utils.getRefreshCallName(msg.arg1));
        switch (msg.what) {
            case MSG_DETECT_TAGS:
                performTasks(msg.arg1);
                break;
            case MSG_CHECK_PENDING:
                checkPendingImagesAndVideos(msg.arg1);
                break;
        }
    }

    private void performTasks(int refreshCall) {
        LogPrivacy.i(TAG, "performTasks START");
        mStartTs = System.currentTimeMillis();
        // An arg1 that matches neither IMAGES nor VIDEOS runs no task and goes straight to the
        // pending check.
        if (refreshCall == RefreshCall.IMAGES.getId()) {
            ImageContentModeratorWrapper imageModerator = new ImageContentModeratorWrapper(mContext);
            DisplayMetrics displayMetrics = DeviceInfoUtil.getDisplayMatrix(mContext);
            LogPrivacy.i(TAG, "Syncing Images");
            // Sync runs before detection so the detection task sees the media table brought up to
            // date; startTask blocks until each task returns.
            new ImageSyncTask(mCancelled, mMediaDao, mImageDao).startTask();
            LogPrivacy.i(TAG, "Analyze Image Tags");
            new ImageTagDetectionTask(mContext, mCancelled, mImageTagDao, mImageDao, PrivacySuggestionConstants.IMAGES_TO_PROCESS_ALL, imageModerator, displayMetrics).startTask();
        } else if (refreshCall == RefreshCall.VIDEOS.getId()) {
            VideoContentModeratorWrapper videoModerator = new VideoContentModeratorWrapper(mContext);
            LogPrivacy.i(TAG, "Syncing Videos");
            new VideoSyncTask(mCancelled, mMediaDao, mVideoDao).startTask();
            LogPrivacy.i(TAG, "Analyze Video Tags");
            new VideoTagDetectionTask(mContext, mCancelled, mVideoTagDao, mVideoDao, PrivacySuggestionConstants.VIDEOS_TO_PROCESS_ALL, videoModerator).startTask();
        }
        // Called directly rather than posted, so the check sees the state right after both tasks
        // finished.
        checkPendingImagesAndVideos(refreshCall);
        LogPrivacy.i(TAG, "performTasks END");
    }

    private void checkPendingImagesAndVideos(int refreshCall) {
        LogPrivacy.i(TAG, "checkPendingImagesAndVideos START");
        LogPrivacy.i(TAG, "Removing all pending messages");
        // Clears queued detection and recheck messages first, so at most one follow-up is pending
        // after this check; each branch below posts at most one.
        mHandler.removeCallbacksAndMessages(null);
        // Once cancelled, no further run is scheduled; wrapUp then records CANCELLED.
        if (mCancelled.get()) {
            wrapUp(refreshCall);
            return;
        }
        if (refreshCall == RefreshCall.IMAGES.getId()) {
            // Any image in the media store with an id above the highest one already stored means
            // new images arrived during the run, so detection starts again; a null or empty cursor
            // counts as nothing new.
            final long maxMediaId = mImageDao.getMaxMediaId();
            try (Cursor cursor = mMediaDao.getImagesAddedAfter(maxMediaId)) {
                if (cursor != null && cursor.getCount() > 0) {
                    startTagDetection(RefreshCall.IMAGES);
                    return;
                }
            }

            // Images finish only when manual face suggestion work is also complete. Otherwise the
            // video block is skipped, since refreshCall is the images id, and the flow reaches the
            // delayed recheck.
            if (mWorkInfoDao.isWorkCompleted(RefreshType.MANUAL, WorkType.FACE_SUGGESTIONS)) {
                wrapUp(RefreshCall.IMAGES.getId());
                return;
            }

        }
        if (refreshCall == RefreshCall.VIDEOS.getId()) {
            final long maxVideoId = mVideoDao.getMaxVideoId();
            try (Cursor cursor = mMediaDao.getVideosAddedAfter(maxVideoId)) {
                if (cursor != null && cursor.getCount() > 0) {
                    startTagDetection(RefreshCall.VIDEOS);
                    return;
                }
            }
            // Video runs never reach the recheck: they either restart detection or finish here.
            wrapUp(RefreshCall.VIDEOS.getId());
            return;
        }
        // Check every 15 seconds if there are any pending MediaStore event
        LogPrivacy.i(TAG, "Will check again for images and videos");
        // Reached for an images run still waiting on face suggestions, or for an id that is
        // neither images nor videos. Example: an images run with no new images and unfinished face
        // work posts MSG_CHECK_PENDING. That message returns here after 15 seconds and repeats
        // until the face work completes or the flag is set.
        Message msg = Message.obtain();
        msg.what = MSG_CHECK_PENDING;
        msg.arg1 = refreshCall;
        mHandler.sendMessageDelayed(msg, TimeUnit.SECONDS.toMillis(15));
    }

    private void wrapUp(int refreshCall) {
        LogPrivacy.i(TAG, "wrapUp");
        final WorkInfoDao workInfoDao = new WorkInfoDao(mContext);
        // Status follows the flag at the time of this call, so a cancel set during the last task
        // still gives CANCELLED.
        final Status status = mCancelled.get() ? Status.CANCELLED : Status.SUCCESS;
        workInfoDao.markWorkFinished(WorkType.TAG_DETECTION, RefreshType.MANUAL, mStartTs, status, refreshCall);
        // The refresh is marked complete and the client notified only once all manual work for
        // this refresh call has finished.
        if (workInfoDao.isAllWorkCompleted(RefreshType.MANUAL, refreshCall)) {
            PrivacySuggestionRefreshManager.getInstance(mContext).markRefreshCompleted();
            PrivacySuggestionRefreshManager.getInstance(mContext).notifyToClient(refreshCall);
        }
    }

    /**
     * Drops anything queued, including a scheduled recheck, so a new request replaces pending work
     * rather than adding to it; init must have run first.
     */
    public void startTagDetection(RefreshCall refreshCall) {
        Message msg = Message.obtain();
        msg.what = MSG_DETECT_TAGS;
        msg.arg1 = refreshCall.getId();
        mHandler.removeCallbacksAndMessages(null);
        mHandler.sendMessage(msg);
    }

    /**
     * Lets tests swap in their own handler; a later init call replaces it again.
     */
    @RestrictTo(RestrictTo.Scope.TESTS)
    public void setHandler(Handler handler) {
        mHandler = handler;
    }

}
