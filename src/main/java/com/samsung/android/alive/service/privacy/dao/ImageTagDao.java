/*
 * Reads and writes rows of the image-tag table through the content resolver, each row linking a
 * media id to a tag id and the time that tag was analysed. Writes go one row at a time or as a
 * bulk array. Reads return the highest stored media id, either over the whole table or among a set
 * of tag ids, so a caller can resume past the last analysed item. A delete removes every row
 * carrying the party tag. The only state is the context whose content resolver each call uses.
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
import com.samsung.android.alive.service.sdk.common.suggestion.privacy.schema.AsPrivacySuggestionContract;

import java.util.Collections;
import java.util.List;

/**
 * To manage the image_tag data
 */
public class ImageTagDao {

    private static final String TAG = "ImageTagDao";

    private Context mContext;

    public ImageTagDao(Context context) {
        this.mContext = context;
    }

    /**
     * Inserts one row per tag id, all sharing the same media id and analysed time. The count goes
     * up once per insert call, so tags [3, 7] return 2, and an empty list inserts nothing and
     * returns 0.
     */
    public int addTags(long id, List<Long> tagIds, long updatedTime) {
        LogPrivacy.i(TAG, "Adding tags to :" + id);
        int tagCount = 0;
        for (long tag : tagIds) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("media_id", id);
            contentValues.put("tag_id", tag);
            contentValues.put("tag_analysed_time", updatedTime);

            mContext.getContentResolver().insert(
                    PrivacySuggestionDbHelper.CONTENT_URI.IMAGE_TAG,
                    contentValues);
            tagCount += 1;
        }

        return tagCount;
    }

    /**
     * A null or empty array returns 0 without calling the resolver; otherwise the result is the
     * count bulkInsert reports.
     */
    public int saveTags(ContentValues[] contentValues){
        if( contentValues == null || contentValues.length == 0) {
            return 0;
        }

        int inserted = mContext.getContentResolver().bulkInsert(
                PrivacySuggestionDbHelper.CONTENT_URI.IMAGE_TAG,
                contentValues);
        return inserted;
    }

    /**
     * Inserts one prepared row as given; a null argument returns without doing anything.
     */
    public void saveTag(@NonNull ContentValues values){
        if(values == null)
            return;

        mContext.getContentResolver().insert(
                PrivacySuggestionDbHelper.CONTENT_URI.IMAGE_TAG,
                values);
    }

    /**
     * Asks the provider for MAX(media_id) over every row. The result stays -1 when the cursor is
     * null, has no row, or the query throws SQLiteException.
     */
    public long getLastAnalyzedMediaId() {
        String[] projection = new String[]{"MAX(media_id)"};
        long lastId = -1;

        try (Cursor cur = mContext.getContentResolver()
                .query(PrivacySuggestionDbHelper.CONTENT_URI.IMAGE_TAG, projection, null, null, null)) {
            if (cur != null && cur.moveToNext()) {
                lastId = cur.getLong(0);
            }
        } catch (SQLiteException e) {
            LogPrivacy.e(TAG, "Error fetching max media id");
        }

        LogPrivacy.i(TAG, "LastAnalyzedMediaId: " + lastId + " ,partyEngineEnabled: true");

        return lastId;
    }

    public long getLastAnalyzedMediaId(@NonNull List<String> tagNames) {
        String[] projection = new String[]{"MAX(media_id)"};
        // Builds one placeholder per tag name and binds the names in list order, so two names give
        // "tag_id IN (?,?) " with those two names as arguments.
        String selection = "tag_id IN (" + TextUtils.join(",", Collections.nCopies(tagNames.size(), "?")) + ") ";
        String[] selectionArgs = tagNames.toArray(new String[0]);
        long lastId = -1;

        try (Cursor cur = mContext.getContentResolver()
                .query(PrivacySuggestionDbHelper.CONTENT_URI.IMAGE_TAG, projection, selection, selectionArgs, null)) {
            if (cur != null && cur.moveToNext()) {
                lastId = cur.getLong(0);
            }
        } catch (SQLiteException e) {
            LogPrivacy.e(TAG, "Error fetching max media id for tag list " + tagNames);
        }
        LogPrivacy.i(TAG, "LastAnalyzedMediaId: for tag type " + tagNames + " and found media id: " + lastId);
        return lastId;
    }

    /**
     * Matches rows whose tag_id equals the PARTY constant's ordinal, bound as a string argument,
     * and returns the row count the provider reports deleted.
     */
    public int deleteAllPartyTags() {
        LogPrivacy.d(TAG, "deleteAllPartyTags start");
        String[] args = new String[]{String.valueOf(AsPrivacySuggestionContract.PRIVACY_TAG.PARTY.ordinal())};
        int count = mContext.getContentResolver().delete(
                PrivacySuggestionDbHelper.CONTENT_URI.IMAGE_TAG,
                "tag_id = ?",
                args);
        LogPrivacy.i(TAG, "deletedCount count:"+count);
        return  count;
    }
}
