/*
 * Reads and writes video tag rows through the app's content resolver at the VIDEO_TAG URI.
 * saveTags bulk-inserts prepared rows. The two getLastAnalyzedVideoId overloads ask the same table
 * for the highest video_id, either across all rows or only for rows whose tag_id is in a given
 * list, so callers can tell how far earlier analysis got.
 */
package com.samsung.android.alive.service.privacy.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.samsung.android.alive.service.privacy.database.PrivacySuggestionDbHelper;
import com.samsung.android.alive.service.privacy.util.LogPrivacy;

import java.util.Collections;
import java.util.List;

public class VideoTagDao {
    private static final String TAG = "VideoTagDao";
    private Context mContext;

    public VideoTagDao(Context ctx) {
        mContext = ctx;
    }

    public int saveTags(ContentValues[] videoTagsContentValues) {
        // Null or empty input skips the resolver and reports 0 rows inserted; otherwise the count
        // comes from bulkInsert.
        if(videoTagsContentValues != null && videoTagsContentValues.length != 0) {
            return mContext.getContentResolver().bulkInsert(PrivacySuggestionDbHelper.CONTENT_URI.VIDEO_TAG, videoTagsContentValues);
        }
        return 0;
    }

    public long getLastAnalyzedVideoId(@NonNull List<String> tagIdList) {
        long toReturn = -1;
        String[] projection = { "MAX(video_id)" };
        // Builds one placeholder per tag, e.g. three ids give "tag_id IN (?,?,?) ", so the ids are
        // bound as selection arguments rather than spliced into the SQL text.
        String whereClause = "tag_id IN "
                + "(" + TextUtils.join(",", Collections.nCopies(tagIdList.size(), "?")) + ")" + " ";
        String[] selectionArgs = tagIdList.toArray(new String[0]);
        // Get last analyzed video id
        try (Cursor cursor = mContext.getContentResolver().query(PrivacySuggestionDbHelper.CONTENT_URI.VIDEO_TAG,
                projection, whereClause, selectionArgs, null)) {
            if (cursor != null) {
                // MAX over no matching rows still yields one row holding NULL, so the isNull check
                // keeps -1 as the "nothing analyzed" value instead of reading 0.
                if (cursor.moveToNext() && !cursor.isNull(0)) {
                    toReturn = cursor.getLong(0);
                }
            }
        } catch (SQLiteException e) {
            LogPrivacy.e(TAG, "Error fetching max video id for tag list " + tagIdList);
        }
        LogPrivacy.i(TAG, "LastAnalyzedVideoId: " + "for tag type " + tagIdList + " and found video id: " + toReturn);
        return toReturn;
    }

    public long getLastAnalyzedVideoId() {
        long toReturn = -1;
        String[] projection = { "MAX(video_id)" };
        // Get last analyzed video id
        try (Cursor cursor = mContext.getContentResolver().query(PrivacySuggestionDbHelper.CONTENT_URI.VIDEO_TAG,
                projection, null, null, null)) {
            if (cursor != null) {
                if (cursor.moveToNext() && !cursor.isNull(0)) {
                    toReturn = cursor.getLong(0);
                }
            }
        } catch (SQLiteException e) {
            LogPrivacy.e(TAG, "Error fetching max videoId id");
        }
        LogPrivacy.i(TAG, "LastAnalyzedVideoId: " + toReturn + " ,partyEngineEnabled: true");
        return toReturn;
    }
}
