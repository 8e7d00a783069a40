/*
 * Copies image rows from the media store into the local image table. doTask asks ImageDao for its
 * highest media id, asks MediaDao for images added after that id, and saves one row per cursor
 * entry built by toContentValue. The starting point is read from the table on each run, so a
 * cancelled run leaves the rest for the next run, which starts from whatever getMaxMediaId then
 * returns.
 */
package com.samsung.android.alive.service.privacy.service.tasks;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.RestrictTo;

import com.samsung.android.alive.service.privacy.dao.ImageDao;
import com.samsung.android.alive.service.privacy.dao.MediaDao;
import com.samsung.android.alive.service.privacy.util.LogPrivacy;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class implements {@link BaseTask} for synchronizing {@link MediaDao}
 * and {@link ImageDao}
 */
public class ImageSyncTask extends BaseTask {

    private static final String TAG = "ImageSyncTask";

    private final MediaDao mMediaDao;
    private final ImageDao mImageDao;

    public ImageSyncTask(AtomicBoolean isPriorityStopRequested, MediaDao mediaDao, ImageDao imageDao) {
        super(isPriorityStopRequested);
        this.mMediaDao = mediaDao;
        this.mImageDao = imageDao;
    }

    @Override
    protected String doTask() {
        LogPrivacy.i(TAG, "Image Sync Execute start");

        long maxMediaId = mImageDao.getMaxMediaId();
        Cursor cursor = mMediaDao.getImagesAddedAfter(maxMediaId);

        // A null cursor skips the loop, and the task still reports success.
        if (null != cursor) {
            LogPrivacy.i(TAG, "Images to be processed count :" + cursor.getCount());
            while (cursor.moveToNext()) {
                // Cancellation is checked before each row; rows already saved stay saved, and the
                // result is still "success".
                if (isCancelled()) {
                    LogPrivacy.i(TAG, "Job cancelled, skipping remaining images");
                    break;
                }
                ContentValues values = toContentValue(cursor);
                mImageDao.save(values);
            }
            cursor.close();
        }
        LogPrivacy.i(TAG, "Image Analyzer Execute end");
        return "success";
    }

    /**
     * Convert {@link Cursor} to {@link ContentValues} after sync
     *
     * @param cursor The {@link Cursor} object.
     * @return The {@link ContentValues} object
     */
    private ContentValues toContentValue(Cursor cursor) {

        long mediaId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));

        long createdDate = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED));

        // The stored URI is MEDIA_URI with the id added as a path segment, so id 42 becomes
        // MEDIA_URI followed by "/42".
        Uri contentUri = Uri.withAppendedPath(MediaDao.MEDIA_URI, String.valueOf(mediaId));

        ContentValues values = new ContentValues();
        values.put("media_id", mediaId);
        values.put("media_uri", contentUri.toString());
        values.put("media_created_time", createdDate);
        // Every synced row starts with irrelevant set to 0.
        values.put("irrelevant", 0);

        return values;
    }

    @RestrictTo(RestrictTo.Scope.TESTS)
    @Override
    public void cancel() {
        super.cancel();
    }

    /**
     * Returns the class object, so every ImageSyncTask instance hands BaseTask the same object.
     */
    @Override
    public Object getSynchronizationObject() {
        return ImageSyncTask.class;
    }
}
