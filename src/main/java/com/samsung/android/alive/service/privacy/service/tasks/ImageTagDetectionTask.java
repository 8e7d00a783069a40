/*
 * Tags new images with privacy labels on three axes (sensitive, party and card) and stores one row
 * per label. doTask reads from ImageTagDao the highest media id already analysed on each axis and
 * takes the smallest. It fetches images after that id from ImageDao, then for each image calls
 * analysePrivacyTags, turns the labels into rows with toContentValues and saves them. The
 * moderator wrapper is started only once data exists and is released on the no-data, cancelled and
 * completed paths. Notifications report the start with the image count, the end, a cancellation or
 * an empty run.
 */
package com.samsung.android.alive.service.privacy.service.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

import com.samsung.android.alive.service.privacy.R;
import com.samsung.android.alive.service.privacy.dao.ImageDao;
import com.samsung.android.alive.service.privacy.dao.ImageTagDao;
import com.samsung.android.alive.service.privacy.dao.MediaDao;
import com.samsung.android.alive.service.privacy.debug.NotificationUtils;
import com.samsung.android.alive.service.privacy.util.ImageUtils;
import com.samsung.android.alive.service.privacy.util.LogPrivacy;
import com.samsung.android.alive.service.sdk.common.suggestion.privacy.schema.AsPrivacySuggestionContract.PRIVACY_TAG;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ImageTagDetectionTask extends BaseTask {

    private static final String TAG = "ImageTagDetectionTask";
    private final Context mContext;

    private final ImageTagDao mImageTagDao;
    private final ImageDao mImageDao;
    /**
     * Count handed to getImagesAddedAfter together with the starting id; the size of the resulting
     * cursor is what the run reports as its total.
     */
    private final int mImagesToProcess;

    // Minimum bitmap width and height to run the engine on
    private static final int ENGINE_SUPPORTED_RES = 300;
    /**
     * Resolution setting to be used for getting down sampled bitmap
     */
    private final int mRequiredWidthHeight;

    /**
     * Each list holds the tag ids, as strings of PRIVACY_TAG ordinals, that count as a finished
     * result for one axis, so getLastAnalyzedMediaId can tell how far that axis has got; the
     * sensitive list also counts NONE.
     */
    private static final List<String> PROCESSED_SENSITIVE_LIST = Arrays.asList(
            String.valueOf(PRIVACY_TAG.SENSITIVE.ordinal()),
            String.valueOf(PRIVACY_TAG.NOT_SENSITIVE.ordinal()),
            String.valueOf(PRIVACY_TAG.NONE.ordinal()));

    private static final List<String> PROCESSED_SOCIAL_LIST = Arrays.asList(
            String.valueOf(PRIVACY_TAG.PARTY.ordinal()),
            String.valueOf(PRIVACY_TAG.NOT_PARTY.ordinal()));

    private static final List<String> PROCESSED_CARD_LIST = Arrays.asList(
            String.valueOf(PRIVACY_TAG.CARD.ordinal()),
            String.valueOf(PRIVACY_TAG.NOT_CARD.ordinal()));

    private final ImageContentModeratorWrapper mImageContentModerator;

    public ImageTagDetectionTask(Context context,
                                 AtomicBoolean isPriorityStopRequested,
                                 ImageTagDao imageTagDao,
                                 ImageDao imageDao,
                                 int imagesToProcess,
                                 ImageContentModeratorWrapper imageContentModerator,
                                 DisplayMetrics displayMetrics) {
        super(isPriorityStopRequested);
        mContext = context;
        this.mImageContentModerator = imageContentModerator;
        this.mImageTagDao = imageTagDao;
        this.mImageDao = imageDao;
        this.mImagesToProcess = imagesToProcess;
        // The shorter screen side is used for both requested bitmap dimensions, so a 1080x2340
        // display gives 1080.
        mRequiredWidthHeight = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    @Override
    protected String doTask() {

        LogPrivacy.i(TAG, "Image Tag Analyzer Execute start");

        long lastAnalyzedMediaIdForSensitive = mImageTagDao.getLastAnalyzedMediaId(PROCESSED_SENSITIVE_LIST);
        long lastAnalyzedMediaIdForParty = mImageTagDao.getLastAnalyzedMediaId(PROCESSED_SOCIAL_LIST);
        long lastAnalyzedMediaIdForCard = mImageTagDao.getLastAnalyzedMediaId(PROCESSED_CARD_LIST);
        LogPrivacy.i(TAG, "doTask() :: last processed media id for sensitive " + lastAnalyzedMediaIdForSensitive +
                " party " + lastAnalyzedMediaIdForParty +
                " card "+ lastAnalyzedMediaIdForCard);

        // Starting from the smallest id lets one query cover every axis that is behind, and the
        // per-axis ids passed on stop finished axes from being redone. For example, sensitive 120,
        // party 80 and card 120 give 80, so image 100 gets only a party label.
        long minLastAnalyzedMediaId = Math.min(Math.min(lastAnalyzedMediaIdForSensitive, lastAnalyzedMediaIdForParty),
                lastAnalyzedMediaIdForCard);

        try (Cursor cursor = mImageDao.getImagesAddedAfter(minLastAnalyzedMediaId, mImagesToProcess)) {

            // A null or empty cursor ends the run with the no-images notification and the result
            // "no_data_to_process".
            if (cursor == null || cursor.getCount() == 0) {
                LogPrivacy.i(TAG, "doTask() :: No data to process !!!");
                NotificationUtils.showNotification(mContext, NotificationUtils.NO_IMAGES_NOTIFICATION_ID, null);
                mImageContentModerator.deInit();
                return "no_data_to_process";
            }

            int totalImages = cursor.getCount();

            // Add started notification with the number of images being processed
            String startedMessage = mContext.getString(R.string.notification_started) + " " + totalImages;
            NotificationUtils.showNotification(mContext, NotificationUtils.START_NOTIFICATION_ID, startedMessage);

            // The engine is started only after data is known to exist, and before the first image
            // is analysed.
            mImageContentModerator.init();
            LogPrivacy.i(TAG, "Images to be processed count :" + totalImages);

            int totalImagesProcessed = 0;
            while (cursor.moveToNext()) {
                // Cancellation is checked before each image; images already saved keep their tags,
                // and the wrapper is released before "cancelled" is returned.
                if (isCancelled()) {
                    LogPrivacy.i(TAG, "Job cancelled, skipping remaining images");
                    // Add cancelled notification
                    NotificationUtils.showNotification(mContext, NotificationUtils.REFRESH_CANCELLED_NOTIFICATION_ID, null);
                    mImageContentModerator.deInit();
                    return "cancelled";
                }
                // An exception thrown for one image is logged and the loop goes on; no tags are
                // saved for that image, but it still counts as processed.
                try {
                    long mediaId = cursor.getLong(cursor.getColumnIndex("media_id"));
                    Uri contentUri = Uri.withAppendedPath(MediaDao.MEDIA_URI, String.valueOf(mediaId));

                    //Invoke engine AI code
                    List<Long> tags = analysePrivacyTags(mediaId,
                            lastAnalyzedMediaIdForSensitive,
                            lastAnalyzedMediaIdForParty,
                            lastAnalyzedMediaIdForCard,
                            contentUri,
                            mImageContentModerator);

                    //Commit to DB
                    long currentTimeInSecs = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                    // All labels of one image share one analysis time, truncated to whole seconds,
                    // so 5,999 ms would give 5.
                    ContentValues contentValues[] = toContentValues(mediaId, tags, currentTimeInSecs);
                    mImageTagDao.saveTags(contentValues);

                } catch (Exception e) {
                    LogPrivacy.e(TAG, "Error processing image :" + cursor.getLong(0), e);
                }
                totalImagesProcessed++;
                LogPrivacy.i(TAG, "Images processed :" + (totalImagesProcessed) + "/" + totalImages);
            }
            mImageContentModerator.deInit();
            // Add completion notification
            NotificationUtils.showNotification(mContext, NotificationUtils.END_NOTIFICATION_ID, null);
        } catch (Exception e) {
            // An exception outside the per-image handler, such as one from the query or the start
            // notification, is logged; the run still returns "success", and the wrapper is not
            // released on this path.
            LogPrivacy.e(TAG, "Exception while processing images", e);
        }
        LogPrivacy.i(TAG, "Image Tag Analyzer Execute end");

        return "success";
    }

    /**
     * Builds one row per label, all with the same media id and time, so [SENSITIVE, NOT_PARTY]
     * gives two rows; a null or empty list gives null rather than an empty array.
     */
    private ContentValues[] toContentValues(long mediaId, List<Long> tags, long currentTimeInSecs) {

        if(tags == null || tags.size() == 0) {
            return null;
        }

        ContentValues contentValues[] = new ContentValues[tags.size()];
        for(int i=0; i<tags.size(); i++) {
            ContentValues values = new ContentValues();
            values.put("media_id", mediaId);
            values.put("tag_id", tags.get(i));
            values.put("tag_analysed_time", currentTimeInSecs);
            contentValues[i] = values;
        }
        return contentValues;
    }

    /**
     * Returns the labels to save for one image, and only for axes whose last analysed id is below
     * mediaId. When the URI is null, the bitmap cannot be decoded, or either side is under
     * ENGINE_SUPPORTED_RES, it returns all three negative labels without running the engine,
     * whether or not those axes are already done. An exception partway through returns the labels
     * gathered so far, possibly none.
     */
    @NonNull
    private List<Long> analysePrivacyTags(long mediaId,
                                           long lastAnalyzedMediaIdForSensitive,
                                           long lastAnalyzedMediaIdForParty,
                                           long lastAnalyzedMediaIdForCard,
                                           Uri contentUri,
                                           ImageContentModeratorWrapper imageContentModerator) {
        Bitmap bitmap = null;
        List<Long> tags = new ArrayList<>();
        if(contentUri == null) {
            tags.add((long) PRIVACY_TAG.NOT_SENSITIVE.ordinal());
            tags.add((long) PRIVACY_TAG.NOT_PARTY.ordinal());
            tags.add((long) PRIVACY_TAG.NOT_CARD.ordinal());
            return tags;
        }
        long startTime = 0;
        try {
            startTime = System.currentTimeMillis();
            // The bitmap is requested at the screen-derived size in both dimensions, and the
            // decoding time from startTime is logged.
            bitmap = ImageUtils.getSubSampledBitmap(mContext, contentUri, mRequiredWidthHeight, mRequiredWidthHeight);
            if(bitmap == null) {
                tags.add((long) PRIVACY_TAG.NOT_SENSITIVE.ordinal());
                tags.add((long) PRIVACY_TAG.NOT_PARTY.ordinal());
                tags.add((long) PRIVACY_TAG.NOT_CARD.ordinal());
                return tags;
            }

            int height = bitmap.getHeight();
            int width = bitmap.getWidth();

            LogPrivacy.d(TAG, "Bitmap Width = " + width + "  Height = " + height);

            // A 400x250 bitmap is skipped here because its height is below 300.
            if (height < ENGINE_SUPPORTED_RES || width < ENGINE_SUPPORTED_RES) {
                LogPrivacy.d(TAG, "Not processing bitmap because of low resolution");
                tags.add((long) PRIVACY_TAG.NOT_SENSITIVE.ordinal());
                tags.add((long) PRIVACY_TAG.NOT_PARTY.ordinal());
                tags.add((long) PRIVACY_TAG.NOT_CARD.ordinal());
                return tags;
            }

            long endTime = System.currentTimeMillis();
            long timeInMilli = endTime - startTime;
            LogPrivacy.d(TAG, "Bitmap creation time in milli = " + (timeInMilli) + "  media id = " + contentUri);

            startTime = System.currentTimeMillis();
            // Each axis compares against its own last analysed id; an image at or below that id
            // gets no label for that axis.
            if(mediaId > lastAnalyzedMediaIdForSensitive) {
                if (imageContentModerator.isSensitive(bitmap)) {
                    tags.add((long) PRIVACY_TAG.SENSITIVE.ordinal());
                } else {
                    tags.add((long) PRIVACY_TAG.NOT_SENSITIVE.ordinal());
                }
            } else {
                LogPrivacy.d(TAG, "Ignoring as already processed for sensitive !!! media id " + mediaId);
            }
            if(mediaId > lastAnalyzedMediaIdForParty) {
                if (imageContentModerator.isSocial(bitmap)) {
                    tags.add((long) PRIVACY_TAG.PARTY.ordinal());
                } else {
                    tags.add((long) PRIVACY_TAG.NOT_PARTY.ordinal());
                }
            } else {
                LogPrivacy.d(TAG, "Ignoring as already processed for party !!! media id " + mediaId);
            }
            if(mediaId > lastAnalyzedMediaIdForCard) {
                if (imageContentModerator.isCard(bitmap)) {
                    tags.add((long) PRIVACY_TAG.CARD.ordinal());
                } else {
                    tags.add((long) PRIVACY_TAG.NOT_CARD.ordinal());
                }
            } else {
                LogPrivacy.d(TAG, "Ignoring as already processed for card !!! media id " + mediaId);
            }


            endTime = System.currentTimeMillis();
            timeInMilli = endTime - startTime;
            LogPrivacy.d(TAG, "Engine time for private model in milli = " + (timeInMilli) + "  media id = " + contentUri);
        } catch (Exception e) {
            LogPrivacy.e(TAG, "Exception occured while creating bitmap from media uri" + e);
        } finally {
            // Every bitmap that was created is recycled, including on the early returns and on
            // exceptions, so its pixel memory is freed image by image.
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        return tags;
    }

    /**
     * Returns the class object, which every instance of this task shares.
     */
    @Override
    public Object getSynchronizationObject() {
        return ImageTagDetectionTask.class;
    }
}
