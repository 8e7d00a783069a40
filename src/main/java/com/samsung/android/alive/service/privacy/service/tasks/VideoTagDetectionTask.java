/*
 * Tags gallery videos for privacy by sending each unprocessed one through a content moderation
 * wrapper and saving the resulting tag rows. doTask reads two last-analyzed video ids, one for the
 * sensitive category and one for the party category, and fetches a bounded cursor of videos added
 * after the lower of them. The moderator is initialised once before the loop and released on
 * cancellation or at the normal end. Each row's policy check picks one of three paths: evaluate,
 * record NOT_TO_BE_PROCESSED, or save nothing. analysePrivacyTags turns a result into tags, and
 * toContentValues turns tags into rows for VideoTagDao.
 */
package com.samsung.android.alive.service.privacy.service.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.samsung.android.alive.service.engine.contentmoderation.ContentModerationResult;
import com.samsung.android.alive.service.privacy.R;
import com.samsung.android.alive.service.privacy.dao.MediaDao;
import com.samsung.android.alive.service.privacy.dao.VideoDao;
import com.samsung.android.alive.service.privacy.dao.VideoTagDao;
import com.samsung.android.alive.service.privacy.debug.NotificationUtils;
import com.samsung.android.alive.service.privacy.entities.PolicyCheck;
import com.samsung.android.alive.service.privacy.util.LogPrivacy;
import com.samsung.android.alive.service.sdk.common.suggestion.privacy.schema.AsPrivacySuggestionContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Video tag Detection task class to manage Sensitive and Party task only.
 */
public class VideoTagDetectionTask extends BaseTask {
   private static final String TAG = "VideoTagDetectionTask";

   /**
    * Tag ordinals as strings that count as a settled sensitive decision, used to find the
    * sensitive category's last analyzed id. They rely on the enum order, so reordering PRIVACY_TAG
    * changes what stored values mean.
    */
   private static final List<String> PROCESSED_SENSITIVE_LIST =
           Arrays.asList(String.valueOf(AsPrivacySuggestionContract.PRIVACY_TAG.SENSITIVE.ordinal()),
                   String.valueOf(AsPrivacySuggestionContract.PRIVACY_TAG.NOT_SENSITIVE.ordinal()),
                   String.valueOf(AsPrivacySuggestionContract.PRIVACY_TAG.NONE.ordinal()),
                   String.valueOf(AsPrivacySuggestionContract.PRIVACY_TAG.NOT_TO_BE_PROCESSED.ordinal()));
   /**
    * Party counterpart of the list above. NOT_TO_BE_PROCESSED appears in both lists, so one such
    * row counts for both categories, while NONE counts only for sensitive.
    */
   private static final List<String> PROCESSED_SOCIAL_LIST =
           Arrays.asList(String.valueOf(AsPrivacySuggestionContract.PRIVACY_TAG.PARTY.ordinal()),
                   String.valueOf(AsPrivacySuggestionContract.PRIVACY_TAG.NOT_PARTY.ordinal()),
                   String.valueOf(AsPrivacySuggestionContract.PRIVACY_TAG.NOT_TO_BE_PROCESSED.ordinal()));
   private final Context mContext;
   private final VideoDao mVideoDao;
   private final VideoTagDao mVideoTagDao;
   /**
    * Passed to getVideosAddedAfter as the row limit, so one run handles at most this many videos.
    */
   private final int mVideoToProcess;
   private final VideoContentModeratorWrapper mVideoContentModerator;

   /**
    * Construct the task with video dao object
    *
    * @param context                 Context
    * @param cancelFlag              The cancelFlag
    * @param videoTagDao             VideoTagDao instance
    * @param videoDao                Video Dao instance
    * @param videoToProcess          Number of videos to be processed
    * @param videoContentModerator   VideoContentModerator instance
    */
   public VideoTagDetectionTask(Context context, AtomicBoolean cancelFlag,
                                VideoTagDao videoTagDao,
                                VideoDao videoDao, int videoToProcess,
                                VideoContentModeratorWrapper videoContentModerator) {
      super(cancelFlag);
      mContext = context;
      mVideoContentModerator = videoContentModerator;
      mVideoTagDao = videoTagDao;
      mVideoDao = videoDao;
      mVideoToProcess = videoToProcess;
   }

   /**
    * @return Please refer the JavaDoc in {@link BaseTask#doTask()}
    */
   @Override
   protected String doTask() {
      LogPrivacy.i(TAG, "Video Tag Analyzer Execute start");

      long videoSensitiveLastProcessedVideoId =
              mVideoTagDao.getLastAnalyzedVideoId(PROCESSED_SENSITIVE_LIST);
      long videoSocialLastProcessedVideoId =
              mVideoTagDao.getLastAnalyzedVideoId(PROCESSED_SOCIAL_LIST);

      LogPrivacy.i(TAG, "doTask() :: last processed video id for sensitive " + videoSensitiveLastProcessedVideoId +
              " party " + videoSocialLastProcessedVideoId);

      // The lower id is used so a video still untagged in either category is fetched. Example:
      // sensitive 120 and party 100 fetch from 100, and videos 101 to 120 then get only party
      // tags, because analysePrivacyTags compares each id with each category's own id.
      long lowestProcessedVideoId = Math.min(videoSensitiveLastProcessedVideoId, videoSocialLastProcessedVideoId);

      // fetch at most videoToProcess videos from DB added after videoId = lowestProcessedVideoId
      try (Cursor videos = mVideoDao.getVideosAddedAfter(lowestProcessedVideoId, mVideoToProcess)) {
         // A null or empty cursor returns before the moderator is initialised, so no deInit is
         // needed on this path.
         if (videos == null || videos.getCount() == 0) {
            LogPrivacy.i(TAG, "doTask() :: No data to process !!!");
            NotificationUtils.showNotification(mContext, NotificationUtils.NO_IMAGES_NOTIFICATION_ID, null);
            return "no_data_to_process";
         }

         int totalVideosToProcess = videos.getCount();
         String message = mContext.getString(R.string.notification_started) + " " + totalVideosToProcess;

         NotificationUtils.showNotification(mContext, NotificationUtils.START_NOTIFICATION_ID, message);

         // Init happens once per run; both cancellation returns and the normal end call deInit to
         // match it.
         mVideoContentModerator.init();
         LogPrivacy.i(TAG, "videos to be processed count :" + totalVideosToProcess);

         while (videos.moveToNext()) {
            // Checked before each row, so cancellation takes effect between videos.
            if (isCancelled()) {
               LogPrivacy.i(TAG, "Job cancelled, skipping remaining videos");

               NotificationUtils.showNotification(mContext, NotificationUtils.REFRESH_CANCELLED_NOTIFICATION_ID, null);
               mVideoContentModerator.deInit();
               return "cancelled";
            }

            // Declared inside the loop so no value from a previous video carries over.
            Uri mediaStoreUri = null;
            ContentModerationResult privateResult = null;

            try {
               long videoId = videos.getLong(videos.getColumnIndex("video_id"));
               int videoDuration = videos.getInt(videos.getColumnIndex("video_duration"));
               String videoFilePath = videos.getString(videos.getColumnIndex("video_file_path"));

               // The stored policy decides whether the video is evaluated, marked as excluded, or
               // skipped with no tags.
               int videoPolicyCheck = mVideoDao.getVideoPolicyCheck(videoId);
               if (videoPolicyCheck == PolicyCheck.TO_BE_PROCESSED.getId()) {

                  mediaStoreUri = Uri.withAppendedPath(MediaDao.VIDEO_URI, String.valueOf(videoId));

                  // get the result for private and party of the given video
                  privateResult = mVideoContentModerator.evaluateVideo(videoFilePath, videoDuration, mediaStoreUri);

                  // Checked again after evaluateVideo, which may take time; on cancellation this
                  // video's result is dropped unsaved.
                  if (isCancelled()) {
                     LogPrivacy.i(TAG, "Job cancelled, stop refresh");

                     NotificationUtils.showNotification(mContext, NotificationUtils.REFRESH_CANCELLED_NOTIFICATION_ID, null);
                     mVideoContentModerator.deInit();
                     return "cancelled";
                  }
               } else if (videoPolicyCheck == PolicyCheck.NOT_TO_BE_PROCESSED.getId()) {
                  // don't analyse tag
                  List<Long> privacyTags = new ArrayList<>();

                  // One NOT_TO_BE_PROCESSED row with analyzed time 0; both category lists include
                  // this tag.
                  privacyTags.add((long) AsPrivacySuggestionContract.PRIVACY_TAG.NOT_TO_BE_PROCESSED.ordinal());

                  ContentValues[] contentValues = toContentValues(
                          videoId, privacyTags, 0L);
                  mVideoTagDao.saveTags(contentValues);
                  continue;
               } else {
                  // any other policy has no tags to store
                  mVideoTagDao.saveTags(toContentValues(videoId, null, 0L));
                  continue;
               }

               List<Long> privacyTags = analysePrivacyTags(videoId, videoSensitiveLastProcessedVideoId, videoSocialLastProcessedVideoId, mediaStoreUri, privateResult);
               // Stored in whole seconds since the epoch, unlike the millisecond timing in
               // analysePrivacyTags.
               long analyzedTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
               ContentValues[] contentValues = toContentValues(videoId, privacyTags, analyzedTime);

               mVideoTagDao.saveTags(contentValues);
            } catch (Exception e) {
               // Per-row catch: the error is logged with the cursor's first column and the loop
               // moves to the next video.
               LogPrivacy.e(TAG, "Error processing video :" + videos.getLong(0), e);
            }
         }

         // Reached only when every row has been visited without cancellation.
         mVideoContentModerator.deInit();
         NotificationUtils.showNotification(mContext, NotificationUtils.END_NOTIFICATION_ID, null);

      } catch (Exception e) {
         // Covers failures outside the per-row catch, such as opening the cursor or init;
         // execution then falls through and still returns "success".
         LogPrivacy.e(TAG, "Exception while processing videos", e);
      }

      LogPrivacy.i(TAG, "Video Tag Analyzer Execute end");
      return "success";
   }

   /**
    * Builds one row per tag, all sharing the video id and analyzed time. Example: tags SENSITIVE
    * and NOT_PARTY yield two rows. A null or empty list gives null rather than an empty array.
    */
   private ContentValues[] toContentValues(
           long videoId, List<Long> tagsList, long analyzedTime) {

      if (tagsList == null || tagsList.size() == 0) {
         return null;
      }
      ContentValues[] contentValues = new ContentValues[tagsList.size()];
      for (int i = 0; i < tagsList.size(); i++) {
         ContentValues values = new ContentValues();
         values.put("video_id", videoId);
         values.put("tag_id", tagsList.get(i));
         values.put("tag_analysed_time", analyzedTime);
         contentValues[i] = values;
      }

      return contentValues;
   }

   @NonNull
   private List<Long> analysePrivacyTags(long videoId, long videoSensitiveLastProcessedVideoId, long socialLastProcessedVideoId, Uri mediaStoreUri, ContentModerationResult privateResult) {
      List<Long> privacyTags = new ArrayList<>();

      if (mediaStoreUri == null) {
         privacyTags.add((long) AsPrivacySuggestionContract.PRIVACY_TAG.NOT_SENSITIVE.ordinal());  // assumed as it can't be processed

         privacyTags.add((long) AsPrivacySuggestionContract.PRIVACY_TAG.NOT_PARTY.ordinal()); // assumed as it can't be processed

         return privacyTags;
      }


      // The timed span starts after evaluateVideo has already run, so it covers only reading the
      // result flags and building tags.
      final long startTime = System.currentTimeMillis();

      // privateResult is read only past the null-URI check, since doTask sets both together on the
      // evaluation path.
      if (videoId > videoSensitiveLastProcessedVideoId) {
         boolean isVideoSensitive = privateResult.getVideoSensitive();

         if (privateResult.getVideoSensitive()) {
            privacyTags.add((long) AsPrivacySuggestionContract.PRIVACY_TAG.SENSITIVE.ordinal());
         } else {
            privacyTags.add((long) AsPrivacySuggestionContract.PRIVACY_TAG.NOT_SENSITIVE.ordinal());
         }

         LogPrivacy.d(TAG, "Video is private : " + isVideoSensitive);
      } else {
         LogPrivacy.d(TAG, "Ignoring as already processed for sensitive !!! video id " + videoId);
      }

      // fetch for social
      if (videoId > socialLastProcessedVideoId) {
         // The result's vice flag decides PARTY versus NOT_PARTY.
         boolean isVideoParty = privateResult.getVideoVice();

         if (privateResult.getVideoVice()) {
            privacyTags.add((long) AsPrivacySuggestionContract.PRIVACY_TAG.PARTY.ordinal());
         } else {
            privacyTags.add((long) AsPrivacySuggestionContract.PRIVACY_TAG.NOT_PARTY.ordinal());
         }

         LogPrivacy.d(TAG, "Video is social : " + isVideoParty);
      } else {
         LogPrivacy.d(TAG, "Ignoring as already processed for party !!! video id " + videoId);
      }

      long endTime = System.currentTimeMillis();
      long inferenceTime = endTime - startTime;
      LogPrivacy.d(TAG, "Engine time for private model in milli = " + inferenceTime + "  video id = " + mediaStoreUri);

      return privacyTags;
   }

   @Override
   public Object getSynchronizationObject() {
      // Every instance returns the same Class object, not a per-instance one.
      return VideoTagDetectionTask.class;
   }
}
