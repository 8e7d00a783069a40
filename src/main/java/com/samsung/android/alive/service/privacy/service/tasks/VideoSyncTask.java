/*
 * Copies video rows from the media store into the local video table and decides for each video
 * whether it qualifies for later processing. doTask reads the highest video id that VideoDao
 * holds, asks MediaDao for videos added after it, and saves one row per entry built by
 * toContentValue. Each row also records the duration in seconds, the file path and a policy-check
 * id derived from PrivacySuggestionPolicyManager's duration and resolution limits. A cancelled run
 * keeps the rows already saved, and the next run starts after whatever getMaxVideoId then returns.
 */
package com.samsung.android.alive.service.privacy.service.tasks;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.RestrictTo;

import com.samsung.android.alive.service.privacy.dao.MediaDao;
import com.samsung.android.alive.service.privacy.dao.VideoDao;
import com.samsung.android.alive.service.privacy.entities.PolicyCheck;
import com.samsung.android.alive.service.privacy.service.policy.PrivacySuggestionPolicyManager;
import com.samsung.android.alive.service.privacy.util.LogPrivacy;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class implements {@link BaseTask} for synchronizing {@link MediaDao}
 * and {@link VideoDao}
 */
public class VideoSyncTask extends BaseTask {

    private static final String TAG = "VideoSyncTask";

    private final MediaDao mMediaDao;
    private final VideoDao mVideoDao;

    public VideoSyncTask(AtomicBoolean isPriorityStopRequested, MediaDao mediaDao, VideoDao videoDao) {
        super(isPriorityStopRequested);
        this.mMediaDao = mediaDao;
        this.mVideoDao = videoDao;
    }

    @Override
    protected String doTask() {
        LogPrivacy.i(TAG, "Video Sync Execute start");

        long maxVideoId = mVideoDao.getMaxVideoId();
        // The try-with-resources block closes the cursor on every path. Any exception, even one
        // from a single row, ends the whole sync; it is logged, and the task still returns
        // "success".
        try (Cursor cursor = mMediaDao.getVideosAddedAfter(maxVideoId)) {
            if (null != cursor) {
                LogPrivacy.i(TAG, "Videos to be processed count :" + cursor.getCount());
                while (cursor.moveToNext()) {
                    // Cancellation is checked before each row and only stops the loop; the result
                    // is still "success".
                    if (isCancelled()) {
                        LogPrivacy.i(TAG, "Job cancelled, skipping remaining videos");
                        break;
                    }
                    ContentValues values = toContentValue(cursor);
                    mVideoDao.save(values);
                }
            }
        } catch (Exception e) {
            LogPrivacy.e(TAG, "Error fetching video data");
            e.printStackTrace();
        }
        LogPrivacy.i(TAG, "Video Sync Execute end");
        return "success";
    }

    /**
     * Convert {@link Cursor} to {@link ContentValues} after sync
     *
     * @param cursor The {@link Cursor} object.
     * @return The {@link ContentValues} object
     */
    private ContentValues toContentValue(Cursor cursor) {

        long videoId = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));

        long createdDate = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_ADDED));

        long videoDuration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
        // The store gives milliseconds, and the conversion truncates, so 95,900 ms is stored as
        // 95; this seconds value is what gets compared with MAX_DURATION.
        videoDuration = TimeUnit.MILLISECONDS.toSeconds(videoDuration);

        String videoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));

        int videoHeight = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns.HEIGHT));
        int videoWidth = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns.WIDTH));

        Uri contentUri = Uri.withAppendedPath(MediaDao.VIDEO_URI, String.valueOf(videoId));

        // A video is marked for processing only when its duration is within MAX_DURATION and its
        // shorter side is at least 250. For example, 1920x1080 gives 1080 and passes, while
        // 320x240 gives 240 and fails.
        int smallSide = Math.min(videoWidth, videoHeight);
        // Both limits must hold, so a 1920x1080 clip longer than MAX_DURATION is still marked
        // NOT_TO_BE_PROCESSED.
        boolean toBeProcessed = videoDuration <= PrivacySuggestionPolicyManager.MAX_DURATION && smallSide >= PrivacySuggestionPolicyManager.MIN_RESOLUTION;

        int policyCheckType =
                toBeProcessed ?
                        PolicyCheck.TO_BE_PROCESSED.getId() :
                        PolicyCheck.NOT_TO_BE_PROCESSED.getId();

        LogPrivacy.i(TAG, "Processing video id: " + videoId +
                " duration: " + videoDuration +
                " resolution: " + videoWidth + "x" + videoHeight +
                " policyCheck: " + policyCheckType);


        // The row has the same base fields as an image row (id, URI, creation time and irrelevant
        // set to 0), plus the duration, the path and the policy-check id.
        ContentValues values = new ContentValues();
        values.put("video_id", videoId);
        values.put("video_uri", contentUri.toString());
        values.put("video_created_time", createdDate);
        values.put("irrelevant", 0);

        values.put("video_duration", videoDuration);
        values.put("video_file_path", videoPath);
        values.put("video_policy_check", policyCheckType);

        return values;
    }

    @RestrictTo(RestrictTo.Scope.TESTS)
    @Override
    public void cancel() {
        super.cancel();
    }

    /**
     * Returns the class object, which every instance of this task shares.
     */
    @Override
    public Object getSynchronizationObject() {
        return VideoSyncTask.class;
    }

}
