/*
 * Manages the app's own videos table through the content resolver. It finds the highest stored
 * video id, saves rows, pages through rows after a given id, lists all ids, deletes by a list of
 * ids, and reads one row's policy-check value. The max-id query and the added-after query work
 * together so a caller can resume from the last stored video. getMaxVideoId and
 * getVideoPolicyCheck fall back to -1 when no row is read or the query fails.
 */
package com.samsung.android.alive.service.privacy.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.samsung.android.alive.service.privacy.util.LogPrivacy;
import com.samsung.android.alive.service.sdk.common.suggestion.privacy.schema.AsPrivacySuggestionContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Data Access Object for Video Data
 */
public class VideoDao {

    private static final String TAG = "VideoDao";

    private Context mContext;

    public VideoDao(Context context) {
        this.mContext = context;
    }

    public long getMaxVideoId() {

        // Asks for the aggregate MAX(video_id). The result stays -1 when the cursor is null, has
        // no row, or SQLiteException is thrown.
        String[] projection = new String[]{"MAX(video_id)"};
        long lastId = -1;
        try(Cursor cur = mContext.getContentResolver()
                .query(AsPrivacySuggestionContract.Videos.CONTENT_URI, projection, null, null, null)) {
            if (cur != null && cur.moveToNext()) {
                lastId = cur.getLong(0);
            }
        } catch (SQLiteException e) {
            LogPrivacy.e(TAG, "Error fetching max video id");
            e.printStackTrace();
        }
        LogPrivacy.d(TAG, "Max video id :" + lastId);
        return lastId;
    }

    /**
     * A null argument returns 0 without inserting. Otherwise the new id is parsed from the last
     * path segment of the returned Uri.
     */
    public long save(ContentValues contentValues) {
        if (contentValues == null)
            return 0;
        return Long.valueOf(mContext.getContentResolver().insert(
                AsPrivacySuggestionContract.Videos.CONTENT_URI, contentValues).getLastPathSegment());
    }

    public Cursor getVideosAddedAfter(long id, int limit) {
        LogPrivacy.i(TAG, "Fetching videos added after video with id :" + id);

        String[] projection = new String[]{"video_id", "video_created_time", "video_duration",
                "video_file_path", "video_policy_check"};
        String selection = "video_id > ? ";
        String[] selectionArgs = new String[]{String.valueOf(id)};
        // A limit of -1 means no limit. Any other value is appended after the ordering, so 50
        // gives "video_id ASC  LIMIT 50", which relies on the provider placing the sort order at
        // the end of its SQL.
        String sortOrder = (limit != -1) ? "video_id ASC " + " LIMIT " + limit : "video_id ASC ";

        return mContext.getContentResolver().query(
                AsPrivacySuggestionContract.Videos.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
    }

    public Cursor getAllVideos() {
        String[] projection = new String[]{"video_id"};
        return mContext.getContentResolver().query(
                AsPrivacySuggestionContract.Videos.CONTENT_URI,
                projection,
                null, null, "video_id ASC ");
    }

    public int delete(@NonNull List<Long> videoIds){

        int rows = 0;

        // An empty list skips the delete and returns 0.
        if(videoIds.size() > 0){
            List<String> temp = new ArrayList<>();
            String[] strings = new String[videoIds.size()];

            // Adds one placeholder per id and binds the ids as strings in list order. The list [4,
            // 9] gives "video_id IN(?,?)" with arguments "4" and "9".
            for (int i = 0; i < videoIds.size(); i++) {
                temp.add("?");
                strings[i] = String.valueOf(videoIds.get(i));
            }

            String selection = "video_id IN" + "(" + TextUtils.join(",", temp) + ")";

            LogPrivacy.d(TAG, "delete :: selection = " + selection);

            rows = mContext.getContentResolver().delete(
                    AsPrivacySuggestionContract.Videos.CONTENT_URI, selection, strings);
        }

        return rows;
    }

    public int getVideoPolicyCheck(long id) {
        LogPrivacy.i(TAG, "Fetching videos added after video with id :" + id);

        int res = -1;

        String[] projection = new String[]{"video_policy_check"};
        String selection = "video_id = ? ";
        String[] selectionArgs = new String[]{String.valueOf(id)};

        // Reads video_policy_check for the row with exactly this id. The result stays -1 when
        // there is no such row, the cursor is null, or SQLiteException is thrown.
        try (Cursor cursor = mContext.getContentResolver().query(
                AsPrivacySuggestionContract.Videos.CONTENT_URI,
                projection,
                selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToNext()) {
                res = cursor.getInt(0);
            }
        } catch (SQLiteException e) {
            LogPrivacy.e(TAG, "Error fetching status for video id " + id);
        }

        LogPrivacy.i(TAG, "Policy check for video id " + id + " is " + res);

        return res;
    }
}
