/*
 * Accesses the image_face table through PrivacySuggestionDbHelper.CONTENT_URI entries: plain
 * queries, single and bulk inserts, a delete with no filter, and the highest stored media_id.
 * getGroupIdMediaIdCountCursor joins image_face to faces on faces._id = image_face.face_id in a
 * raw SQL string sent as a Uri parameter. getAllData and getGroupIdMediaIdCountCursor leave their
 * cursors open for the caller; getMaxMediaId closes its own.
 */
package com.samsung.android.alive.service.privacy.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;

import com.samsung.android.alive.service.privacy.database.PrivacySuggestionDbHelper;
import com.samsung.android.alive.service.privacy.util.LogPrivacy;
import com.samsung.android.alive.service.privacy.util.Utils;

import java.util.ArrayList;
import java.util.Objects;

public class ImageFacesDao {

    private static final String TAG = "ImageFacesDao";
    private static final String IMAGE_FACE_TABLE = "image_face";
    private static final String FACES_TABLE = "faces";
    public static final String IMAGE_COUNT = "image_count";

    private Context mContext;

    public ImageFacesDao(Context context) {
        this.mContext = context;
    }


    @Nullable
    public Cursor getAllData() {

        String selectionClause = null;
        String[] projection = null;
        String[] selectionArgs = null;
        // No projection or filter, so every column of every row comes back in media_id order.
        String sortOrder = "media_id" + " ASC";

        Cursor cursor = mContext.getContentResolver().query(
                PrivacySuggestionDbHelper.CONTENT_URI.IMAGE_FACE, projection,
                selectionClause, selectionArgs, sortOrder);

        if (cursor != null) {
            Log.d(TAG, "getAllData :: ImageFaces cursor count = " + cursor.getCount());
        }
        return cursor;
    }

    @Nullable
    public Cursor getGroupIdMediaIdCountCursor() {

        Cursor cursor = null;

        // Grouping is by faces._id, so each row is one face with its group_id and the number of
        // image_face rows that reference it; a group with two faces yields two rows.
        final String raw_query =
                "SELECT " + FACES_TABLE + ".group_id"
                        + ", COUNT( " + IMAGE_FACE_TABLE + ".media_id) AS " + IMAGE_COUNT
                        + " FROM " + IMAGE_FACE_TABLE + "," + FACES_TABLE
                        + " WHERE " + FACES_TABLE + "._id == " + IMAGE_FACE_TABLE + ".face_id"
                        + " GROUP BY " + FACES_TABLE + "._id";

        LogPrivacy.d(TAG, "Query :" + raw_query);

        try {

            // The SQL goes as the raw_query parameter of the RAW_QUERY Uri; any exception is
            // logged and leaves the result null.
            Uri groupIdUri = PrivacySuggestionDbHelper.CONTENT_URI.RAW_QUERY.buildUpon()
                    .appendQueryParameter("raw_query", raw_query)
                    .build();

            cursor = mContext.getContentResolver().query(groupIdUri,
                    null, null, null, null);
        } catch (Exception e) {
            LogPrivacy.e(TAG, e.getMessage());
        }

        return cursor;
    }

    public long insert(ContentValues values) {

        LogPrivacy.d(TAG, "Inserting image face data");

        // The new row id is parsed from the last path segment of the returned Uri; a missing
        // segment throws NullPointerException.
        return Long.parseLong(Objects.requireNonNull(mContext.getContentResolver().insert(
                PrivacySuggestionDbHelper.CONTENT_URI.IMAGE_FACE, values).getLastPathSegment()));
    }

    public int deleteAll() {

        LogPrivacy.d(TAG, "Deleting all image face data");
        // A null where clause and no arguments put no row filter on the delete; the provider's
        // deleted-row count is returned.
        String whereClause = null;
        String[] faceId = null;
        return mContext.getContentResolver().delete(PrivacySuggestionDbHelper.CONTENT_URI.IMAGE_FACE,
                whereClause, faceId);
    }

    public long getMaxMediaId() {

        LogPrivacy.d(TAG, "getMaxMediaId start");

        // Stays -1 on SQLiteException or when the cursor has no row.
        long maxMediaId = -1;

        String selectionClause = null;
        String[] selectionArgs = null;
        String sortOrder = null;

        String[] projection = {"MAX(media_id)"};

        try (Cursor cursor = mContext.getContentResolver().query(
                PrivacySuggestionDbHelper.CONTENT_URI.IMAGE_FACE, projection,
                selectionClause, selectionArgs, sortOrder)) {

            if (cursor != null && cursor.moveToNext()) {
                maxMediaId = cursor.getLong(0);
            }

        } catch (SQLiteException e) {
            LogPrivacy.e(TAG, "Error fetching max media id");
        }

        LogPrivacy.i(TAG, "Max media id :" + maxMediaId);

        return maxMediaId;
    }

    /**
     * Delegates to Utils.bulkInsert with the image_face Uri.
     */
    public void bulkInsert(ArrayList<ContentValues> contentValues) {
        Utils.bulkInsert(mContext, PrivacySuggestionDbHelper.CONTENT_URI.IMAGE_FACE, contentValues);
    }

}
