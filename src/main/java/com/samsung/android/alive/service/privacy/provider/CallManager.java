/*
 * Answers client call() requests for privacy suggestions. START and STOP refresh actions are
 * passed to the PrivacySuggestionRefreshManager singleton, and every other request returns a
 * Bundle under a fixed key. A pending count for one engine is found by asking the tag DAO for the
 * last analyzed media id among that engine's tags, then counting the media the MediaDao returns as
 * added after that id. The overall image or video figure is the largest of the engine counts. DAOs
 * are created fresh on each call from the stored context.
 */
package com.samsung.android.alive.service.privacy.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.IBinder;

import com.samsung.android.alive.service.privacy.dao.ImageTagDao;
import com.samsung.android.alive.service.privacy.dao.MediaDao;
import com.samsung.android.alive.service.privacy.dao.RefreshInfoDao;
import com.samsung.android.alive.service.privacy.dao.VideoTagDao;
import com.samsung.android.alive.service.privacy.dao.WorkInfoDao;
import com.samsung.android.alive.service.privacy.entities.RefreshCall;
import com.samsung.android.alive.service.privacy.service.policy.PrivacySuggestionRefreshManager;
import com.samsung.android.alive.service.privacy.util.CmhUtil;
import com.samsung.android.alive.service.privacy.util.LogPrivacy;
import com.samsung.android.alive.service.sdk.common.suggestion.privacy.schema.AsPrivacySuggestionContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the call() invoked by client and returns the corresponding (key,value)
 */
public class CallManager {
    private static final String TAG = "CallManager";

    /**
     * Used to build the DAOs and to obtain the refresh manager singleton on every call.
     */
    private Context mContext;

    public CallManager(Context context) {
        mContext = context;
    }

    /**
     * call is compared with the names of the START and STOP actions. Any other string, including
     * null, is only logged. The refreshCall is logged in every case.
     */
    public void handleCallForRefresh(String call, IBinder token, RefreshCall refreshCall) throws InterruptedException {

        if (AsPrivacySuggestionContract.AsRefreshAction.START.name().equals(call)) {
            PrivacySuggestionRefreshManager.getInstance(mContext).startRefresh(token, refreshCall);
        } else if (AsPrivacySuggestionContract.AsRefreshAction.STOP.name().equals(call)) {
            PrivacySuggestionRefreshManager.getInstance(mContext).stopRefresh(refreshCall);
        } else {
            LogPrivacy.i(TAG, "call: invalid argument " + call);
        }
        LogPrivacy.i(TAG, "refresh call : " + refreshCall);
    }

    /**
     * Takes the maximum across engines rather than the sum. For example, sensitive 5, party 12,
     * card 3 and face 7 give 12.
     */
    public Bundle handleCallForPendingImageCount() {
        // Maximum pending images count across all engines
        int sensitiveEnginePending = getSensitiveEnginePendingCount();
        int partyEnginePending = getPartyEnginePendingCount();
        int cardEnginePending = getCardEnginePendingCount();
        int facePending = CmhUtil.getFaceServicePendingCount(mContext);
        int pendingCount = Math.max(cardEnginePending,
                Math.max(sensitiveEnginePending, Math.max(partyEnginePending, facePending)));

        LogPrivacy.i(TAG, "Pending images : " + pendingCount);

        Bundle result = new Bundle();
        // Clients must read the result under the key "pending_images_count".
        result.putInt("pending_images_count", pendingCount);
        return result;
    }

    public Bundle handleCallForPendingVideoCount() {
        int pendingSensitiveCount = getSensitiveEnginePendingCountVideos();
        int pendingPartyCount = getPartyEnginePendingCountVideos();

        // For example, 4 pending for the sensitive engine and 9 for the party engine give 9.
        int pendingVideos = Math.max(pendingSensitiveCount, pendingPartyCount);
        LogPrivacy.i(TAG, "Pending video count :" + pendingVideos);

        Bundle result = new Bundle();
        result.putInt("pending_videos_count", pendingVideos);
        return result;
    }

    public Bundle handleCallForFacesSyncProgressStatus() {
        // Reports whatever WorkInfoDao says about face sync, under "is_face_sync_completed".
        boolean isFacesSyncCompleted = new WorkInfoDao(mContext).isFaceSyncCompleted();
        LogPrivacy.i(TAG, "isFacesSyncCompleted: " + isFacesSyncCompleted);

        Bundle result = new Bundle();
        result.putBoolean("is_face_sync_completed",
                isFacesSyncCompleted);
        return result;
    }

    /**
     * Counts images not yet covered by the SENSITIVE, NOT_SENSITIVE and NONE tags. Returns 0 when
     * the cursor is null or the query throws SQLiteException, so 0 can also mean the query failed.
     */
    public int getSensitiveEnginePendingCount()
    {
        int unProcessedImages = 0;
        MediaDao mediaDao = new MediaDao(mContext);
        ImageTagDao imageTagDao = new ImageTagDao(mContext);
        List<String> tags = new ArrayList<>();
        // Tags are stored as the string form of the PRIVACY_TAG ordinals, so reordering that enum
        // would change which rows match.
        tags.add(String.valueOf(AsPrivacySuggestionContract.PRIVACY_TAG.SENSITIVE.ordinal()));
        tags.add(String.valueOf(AsPrivacySuggestionContract.PRIVACY_TAG.NOT_SENSITIVE.ordinal()));
        tags.add(String.valueOf(AsPrivacySuggestionContract.PRIVACY_TAG.NONE.ordinal()));
        // The highest media id already tagged with any of these tags becomes the starting point.
        // For example, if it is 120, the count is the rows that getImagesAddedAfter(120) returns.
        long lastAnalyzedId = imageTagDao.getLastAnalyzedMediaId(tags);
        // Try-with-resources closes the cursor even when an exception is thrown. A null resource
        // is allowed and simply is not closed.
        try (Cursor cursor = mediaDao.getImagesAddedAfter(lastAnalyzedId)) {
            if(null != cursor) {
                unProcessedImages = cursor.getCount();
            }
        } catch (SQLiteException exception) {
            // Query errors are only logged
            LogPrivacy.e(TAG, "Error querying for images to be analyzed : sensitive" + exception.getMessage());
        }
        LogPrivacy.i(TAG,"Images unprocessed by sensitive tag engine = " + unProcessedImages);
        return unProcessedImages;
    }

    /**
     * Unlike the image count, the video tag set includes NOT_TO_BE_PROCESSED, so videos marked
     * that way count as analyzed.
     */
    public int getSensitiveEnginePendingCountVideos() {
        int unProcessedVideos = 0;
        MediaDao mediaDao = new MediaDao(mContext);
        VideoTagDao videoTagDao = new VideoTagDao(mContext);
        List<String> tags = new ArrayList<>();
        tags.add(String.valueOf(AsPrivacySuggestionContract.PRIVACY_TAG.SENSITIVE.ordinal()));
        tags.add(String.valueOf(AsPrivacySuggestionContract.PRIVACY_TAG.NOT_SENSITIVE.ordinal()));
        tags.add(String.valueOf(AsPrivacySuggestionContract.PRIVACY_TAG.NONE.ordinal()));
        tags.add(String.valueOf(AsPrivacySuggestionContract.PRIVACY_TAG.NOT_TO_BE_PROCESSED.ordinal()));
        long lastAnalyzedId = videoTagDao.getLastAnalyzedVideoId(tags);
        try (Cursor cursor = mediaDao.getVideosAddedAfter(lastAnalyzedId)) {
            if(null != cursor) {
                unProcessedVideos = cursor.getCount();
            }
        } catch (SQLiteException exception) {
            // Query errors are only logged
            LogPrivacy.e(TAG, "Error querying for videos to be analyzed : sensitive" + exception.getMessage());
        }
        LogPrivacy.i(TAG,"Videos unprocessed by sensitive tag engine = " + unProcessedVideos);
        return unProcessedVideos;
    }

    /**
     * Same counting as the sensitive image count, but over the PARTY and NOT_PARTY tags only.
     */
    public int getPartyEnginePendingCount()
    {
        int unProcessedImages = 0;
        MediaDao mediaDao = new MediaDao(mContext);
        ImageTagDao imageTagDao = new ImageTagDao(mContext);
        List<String> tags = new ArrayList<>();
        tags.add(String.valueOf(AsPrivacySuggestionContract.PRIVACY_TAG.PARTY.ordinal()));
        tags.add(String.valueOf(AsPrivacySuggestionContract.PRIVACY_TAG.NOT_PARTY.ordinal()));
        long lastAnalyzedId = imageTagDao.getLastAnalyzedMediaId(tags);

        try (Cursor cursor = mediaDao.getImagesAddedAfter(lastAnalyzedId)) {
            if (null != cursor) {
                unProcessedImages = cursor.getCount();
            }
        } catch (SQLiteException exception) {
            // Query errors are only logged
            LogPrivacy.e(TAG, "Error querying for images to be analyzed for party: " + exception.getMessage());
        }
        LogPrivacy.i(TAG,"Images unprocessed by party engine = " + unProcessedImages);
        return unProcessedImages;
    }

    /**
     * Same counting over the CARD and NOT_CARD tags. Its result feeds the image maximum.
     */
    public int getCardEnginePendingCount() {
        int unProcessedImages = 0;
        MediaDao mediaDao = new MediaDao(mContext);
        ImageTagDao imageTagDao = new ImageTagDao(mContext);
        List<String> tags = new ArrayList<>();
        tags.add(String.valueOf(AsPrivacySuggestionContract.PRIVACY_TAG.CARD.ordinal()));
        tags.add(String.valueOf(AsPrivacySuggestionContract.PRIVACY_TAG.NOT_CARD.ordinal()));
        long lastAnalyzedId = imageTagDao.getLastAnalyzedMediaId(tags);

        try (Cursor cursor = mediaDao.getImagesAddedAfter(lastAnalyzedId)) {
            if (null != cursor) {
                unProcessedImages = cursor.getCount();
            }
        } catch (SQLiteException exception) {
            // Query errors are only logged
            LogPrivacy.e(TAG, "Error querying for images to be analyzed for card: " + exception.getMessage());
        }
        LogPrivacy.i(TAG, "Images unprocessed by card engine = " + unProcessedImages);
        return unProcessedImages;
    }

    /**
     * Party video count. As with sensitive videos, NOT_TO_BE_PROCESSED is included in the set that
     * marks a video as analyzed.
     */
    public int getPartyEnginePendingCountVideos() {
        int unProcessedVideos = 0;
        MediaDao mediaDao = new MediaDao(mContext);
        VideoTagDao videoTagDao = new VideoTagDao(mContext);
        List<String> tags = new ArrayList<>();
        tags.add(String.valueOf(AsPrivacySuggestionContract.PRIVACY_TAG.PARTY.ordinal()));
        tags.add(String.valueOf(AsPrivacySuggestionContract.PRIVACY_TAG.NOT_PARTY.ordinal()));
        tags.add(String.valueOf(AsPrivacySuggestionContract.PRIVACY_TAG.NOT_TO_BE_PROCESSED.ordinal()));
        long lastAnalyzedId = videoTagDao.getLastAnalyzedVideoId(tags);
        try (Cursor cursor = mediaDao.getVideosAddedAfter(lastAnalyzedId)) {
            if (null != cursor) {
                unProcessedVideos = cursor.getCount();
            }
        } catch (SQLiteException exception) {
            // Query errors are only logged
            LogPrivacy.e(TAG, "Error querying for images to be analyzed for party: " + exception.getMessage());
        }
        LogPrivacy.i(TAG, "Video unprocessed by party engine = " + unProcessedVideos);
        return unProcessedVideos;
    }

    /**
     * Reads the live flag from the refresh manager singleton at the moment of the call.
     */
    public Bundle handleCallForGetRefreshStatus() {
        LogPrivacy.i(TAG, "handleCallForIsRefreshRunning");

        Bundle result = new Bundle();
        result.putBoolean("is_refresh_running",
                PrivacySuggestionRefreshManager.getInstance(mContext).isRefreshInProgress());
        return result;
    }

    /**
     * Returns the fixed PrivacySuggestionProvider.CompatibleAppVersion.VERSION_CODE under
     * "key_min_compatible_app_version".
     */
    public Bundle handleCallForGetMinCompatibleAppVersion() {
        LogPrivacy.i(TAG, "handleCallForGetMinCompatibleAppVersion");

        Bundle result = new Bundle();
        result.putInt("key_min_compatible_app_version",
                PrivacySuggestionProvider.CompatibleAppVersion.VERSION_CODE);
        return result;
    }

    /**
     * Returns the timestamp of the last successful run stored for the given refresh call, exactly
     * as RefreshInfoDao reports it.
     */
    public Bundle handleCallForLastAnalyzedTime (RefreshCall refreshCall) {
        LogPrivacy.i(TAG, "handleCallForLastAnalyzedTime");
        RefreshInfoDao refreshInfoDao = new RefreshInfoDao(mContext);
        Bundle result = new Bundle();
        long lastAnalyzedTime = refreshInfoDao.getLastSuccessfulRunTs(refreshCall);
        result.putLong("last_analyzed_time", lastAnalyzedTime);
        return result;
    }
}
