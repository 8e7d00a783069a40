/*
 * Gives access to the processed-images table through the content resolver. It offers a full query
 * sorted by face id, an insert that returns the new row id, an update with a caller-given clause,
 * and a delete of every row. Cursors it returns belong to the caller.
 */
package com.samsung.android.alive.service.privacy.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.Nullable;

import com.samsung.android.alive.service.privacy.util.LogPrivacy;
import com.samsung.android.alive.service.sdk.common.suggestion.privacy.schema.AsPrivacySuggestionContract;

import java.util.Arrays;
import java.util.Objects;

/**
 * Data Access Object for ProcessedImages Table
 */
public class ProcessedImagesDao {

    private static final String TAG = "ProcessedImagesDao";

    private Context mContext;

    public ProcessedImagesDao(Context context) {
        this.mContext = context;
    }

    @Nullable
    public Cursor getProcessedImages() {
        // A null projection and selection return every column of every row, ordered by face_id
        // ascending.
        Cursor cursor = mContext.getContentResolver().query(
                AsPrivacySuggestionContract.ProcessedImages.CONTENT_URI,
                null, null, null, "face_id ASC");

        if (cursor != null) {
            LogPrivacy.d(TAG, "getProcessedImages :: ProcessedImages cursor count = " +
                    cursor.getCount());
        }

        return cursor;
    }

    /**
     * Inserts processed image data to the ProcessedImages table
     */
    public long insert(ContentValues contentValues) {
        LogPrivacy.d(TAG, "Inserting processed images");
        // The new id is parsed from the last path segment of the returned Uri. requireNonNull
        // throws when that segment is missing, and parseLong throws when it is not numeric.
        String idString = mContext.getContentResolver().
                insert(AsPrivacySuggestionContract.ProcessedImages.CONTENT_URI, contentValues)
                .getLastPathSegment();

        return Long.parseLong(Objects.requireNonNull(idString));
    }

    public int updateProcessedImagesTable(ContentValues contentValues,
                                          String whereClause, String[] whereArgs) {

        LogPrivacy.d(TAG, "updateProcessedImagesTable for where: " + whereClause + " -> " + Arrays.toString(whereArgs));
        // Returns the number of rows the provider reports changed. A null where clause leaves the
        // choice of rows to the provider's default.
        return mContext.getContentResolver().update(
                AsPrivacySuggestionContract.ProcessedImages.CONTENT_URI,
                contentValues, whereClause, whereArgs);
    }

    public int deleteAll() {
        LogPrivacy.d(TAG, "Deleting all processed images");
        // A null selection with no arguments targets every row. The result is the provider's
        // deleted-row count.
        return mContext.getContentResolver().delete(
                AsPrivacySuggestionContract.ProcessedImages.CONTENT_URI, null, null);
    }

}
