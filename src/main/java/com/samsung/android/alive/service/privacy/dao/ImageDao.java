/*
 * Keeps media ids in the images table at AsPrivacySuggestionContract.Images.CONTENT_URI through
 * the Context's ContentResolver. getMaxMediaId returns the highest stored id. getImagesAddedAfter
 * returns rows with ids strictly above a given value in ascending order, optionally capped. save
 * inserts one row, and delete removes a list of ids in a single statement.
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

public class ImageDao {
    private static final String TAG = "ImageDao";
    private Context mContext;
    public ImageDao(Context mContext) {
        this.mContext = mContext;
    }


    public long getMaxMediaId() {

        // Stays -1 when the query throws SQLiteException or returns no row.
        long maxMediaId = -1;

        String selectionClause = null;
        String[] selectionArgs = null;
        String sortOrder = null;

        String[] projection = {"MAX(media_id)"};

        try (Cursor cursor = mContext.getContentResolver().query(
                AsPrivacySuggestionContract.Images.CONTENT_URI, projection,
                selectionClause, selectionArgs, sortOrder)) {

            if (cursor != null && cursor.moveToNext()) {
                maxMediaId = cursor.getLong(0);
            }
        } catch (SQLiteException e) {
            LogPrivacy.e(TAG, "Error fetching max media id");
        }

        LogPrivacy.d(TAG, "Max media id :" + maxMediaId);

        return maxMediaId;
    }

    public long save(ContentValues contentValues) {
        // A null input inserts nothing and returns 0.
        if (contentValues == null) {
            return 0L;
        }
        // Row id parsed from the last path segment of the returned Uri; a non-numeric segment
        // throws NumberFormatException.
        return Long.valueOf(mContext.getContentResolver().insert(
                AsPrivacySuggestionContract.Images.CONTENT_URI, contentValues).getLastPathSegment());
    }

    public Cursor getImagesAddedAfter(long maxMediaId, int limit) {
        LogPrivacy.i(TAG, "Fetching images added after media with id :" + maxMediaId);
        String[] projection = new String[]{
                "media_id"};

        // The id is bound as a ? argument, and only rows with media_id strictly greater are
        // returned.
        String[] selectArgs = new String[]{String.valueOf(maxMediaId)};
        String sortOrder = "";
        // A limit of -1 means no cap. Otherwise LIMIT is appended to the sort order: limit 50
        // gives "media_id ASC  LIMIT 50", which returns at most 50 rows.
        if (limit != -1) {
            sortOrder = "media_id" + " ASC "
                    + " LIMIT " + limit;
        } else {
            sortOrder = "media_id" + " ASC ";
        }

        return mContext.getContentResolver().query(
                AsPrivacySuggestionContract.Images.CONTENT_URI, projection,
                "media_id" + " > ?",
                selectArgs,
                sortOrder
        );
    }

    public Cursor getAllImage() {
        String[] projection = new String[]{
                "media_id"};

        String sortOrder = "media_id" + " ASC ";
        String selectionClause = null;
        String[] selectionArgs = null;
        return mContext.getContentResolver().query(
                AsPrivacySuggestionContract.Images.CONTENT_URI, projection,
                selectionClause,
                selectionArgs,
                sortOrder
        );
    }

    public int delete(@NonNull List<Long> toDeleteIds) {

        int deletedRowsCount = 0;

        // An empty list sends no delete and returns 0.
        if (toDeleteIds.size() > 0) {
            List<String> selectionArgsList = new ArrayList<>();
            String[] selectionArgs = new String[toDeleteIds.size()];
            // One ? per id keeps each value bound; three ids give "media_id IN(?,?,?)" with the
            // arguments in list order.
            for (int i = 0; i < toDeleteIds.size(); i++) {
                selectionArgsList.add("?");
                selectionArgs[i] = String.valueOf(toDeleteIds.get(i));
            }

            String whereClause = "media_id"
                    + " IN(" + TextUtils.join(",", selectionArgsList) + ")";

            LogPrivacy.d(TAG, "delete :: selection = " + whereClause);

            deletedRowsCount = mContext.getContentResolver().delete(
                    AsPrivacySuggestionContract.Images.CONTENT_URI,
                    whereClause, selectionArgs);
        }

        return deletedRowsCount;
    }
}
