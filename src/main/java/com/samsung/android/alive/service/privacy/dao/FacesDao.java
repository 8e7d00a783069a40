/*
 * Reads and writes the faces table at AsPrivacySuggestionContract.Faces.CONTENT_URI through the
 * Context's ContentResolver. Rows are addressed by FACE_ID (_id) and carry a DELETED flag.
 * getDeletedFacesCount and getAllDeletedFaceDataForSuggestion select rows with that flag, and
 * getListOfFaceIdsForDeletedGroups drains the second of these into a list of ids. Query methods
 * return open cursors for the caller to close; the count and list methods close their own. Updates
 * and deletes return the provider's affected-row count, and insert returns the new row id.
 */
package com.samsung.android.alive.service.privacy.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.Nullable;

import com.samsung.android.alive.service.privacy.util.LogPrivacy;
import com.samsung.android.alive.service.privacy.util.Utils;
import com.samsung.android.alive.service.sdk.common.suggestion.privacy.schema.AsPrivacySuggestionContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public class FacesDao {
    private static final String TAG = "FacesDao";
    public static final String MEDIA_ID = "media_id";
    public static final String GROUP_ID = "group_id";
    public static final String FACE_ID = "_id";
    public static final String FACE_DATA = "face_data";
    public static final String DELETED = "deleted";
    private Context mContext;

    public FacesDao(Context context) {
        this.mContext = context;
    }

    @Nullable
    public Cursor getAllFaceID() {

        String[] projection = {FACE_ID, GROUP_ID};

        String selectionClause = null;
        String[] selectionArgs = null;
        // Ordered by group so that faces of one group sit next to each other.
        String sortOrder = GROUP_ID + " ASC";

        Cursor cursor = mContext.getContentResolver().query(
                AsPrivacySuggestionContract.Faces.CONTENT_URI,
                projection,
                selectionClause, selectionArgs, sortOrder);

        if (cursor != null) {
            LogPrivacy.d(TAG, "getAllFaceID :: Faces cursor count = " + cursor.getCount());
        }
        return cursor;
    }

    @Nullable
    public Cursor getFacesData(String[] projection, String selectionClause,
                               String[] selectionArgs, String sortOrder) {
        Cursor cursor = mContext.getContentResolver().query(
                AsPrivacySuggestionContract.Faces.CONTENT_URI,
                projection,
                selectionClause, selectionArgs, sortOrder);
        if (cursor != null) {
            LogPrivacy.i(TAG, "getFacesData :: Faces cursor count = " + cursor.getCount());
        }
        return cursor;
    }

    @Nullable
    public Cursor getAllFacesData() {
        // No projection, filter or order: every column of every row, in the provider's default
        // order.
        return getFacesData(null, null, null, null);
    }

    public int updateFaceTable(ContentValues values, int face_id) {

        LogPrivacy.d(TAG, "updateFaceTable for _id = " + face_id);
        // face_id is bound as a string argument; the result is the number of rows updated, 0 when
        // no row has that _id.
        String whereClause = FACE_ID + " = ?";
        String[] whereArgs = {Integer.toString(face_id)};
        return mContext.getContentResolver().update(
                AsPrivacySuggestionContract.Faces.CONTENT_URI, values,
                whereClause, whereArgs);
    }

    /**
     * whereClause needs one ? per element of face_id; the values are bound in order.
     */
    public int updateFaceTable(ContentValues values, String whereClause, String[] face_id) {

        LogPrivacy.d(TAG, "updateFaceTable for " + Arrays.toString(face_id));
        return mContext.getContentResolver().update(
                AsPrivacySuggestionContract.Faces.CONTENT_URI, values,
                whereClause, face_id);
    }

    /**
     * faceId values bind to the ? placeholders of whereClause in order; the provider's deleted-row
     * count is returned.
     */
    public int deleteFromFaceTable(String whereClause, String[] faceId) {

        LogPrivacy.d(TAG, "Deleting faces");

        return mContext.getContentResolver().delete(
                AsPrivacySuggestionContract.Faces.CONTENT_URI, whereClause, faceId);
    }

    public long insert(ContentValues values) {

        LogPrivacy.d(TAG, "Inserting faces data");

        // The new row id is the last path segment of the returned Uri, so a Uri ending in /42
        // yields 42. A missing segment throws NullPointerException and a non-numeric one throws
        // NumberFormatException.
        return Long.parseLong(Objects.requireNonNull(mContext.getContentResolver().insert(
                AsPrivacySuggestionContract.Faces.CONTENT_URI, values).getLastPathSegment()));
    }

    public int getDeletedFacesCount() {

        int count = 0;

        String selectionClause = DELETED + " = 1";
        String[] selectionArgs = null;
        String sortOrder = null;

        String[] projection = {FACE_ID};

        // try-with-resources closes the cursor, and a null cursor leaves count at 0.
        try (Cursor cursor = mContext.getContentResolver()
                .query(AsPrivacySuggestionContract.Faces.CONTENT_URI, projection,
                        selectionClause, selectionArgs, sortOrder)) {
            if (cursor != null) {
                count = cursor.getCount();
            }
        }

        return count;
    }

    public ArrayList<Integer> getListOfFaceIdsForDeletedGroups() {

        ArrayList<Integer> invalidatedFaceIds = new ArrayList<>();

        // Reuses the deleted-face query and keeps only _id. The cursor closes when the block ends,
        // and a null cursor gives an empty list.
        try (Cursor deletedFaces = getAllDeletedFaceDataForSuggestion()) {

            if (deletedFaces != null) {
                while (deletedFaces.moveToNext()) {
                    // FACE_ID is in that query's projection, so getColumnIndex finds it on each
                    // row.
                    invalidatedFaceIds.add(deletedFaces.getInt(
                            deletedFaces.getColumnIndex(FACE_ID)));
                }
            }
        }

        LogPrivacy.d(TAG, "invalidatedFaceIds count - " + invalidatedFaceIds.size()
                + ", invalidatedFaceIds - " + invalidatedFaceIds);

        return invalidatedFaceIds;
    }

    public Cursor getAllDeletedFaceDataForSuggestion() {

        String[] projection = {FACE_ID, FACE_DATA, GROUP_ID};

        String selectionClause = DELETED + " = 1";
        String[] selectionArgs = null;
        String sortOrder = FACE_ID + " ASC";

        Cursor cursor = mContext.getContentResolver().query(
                AsPrivacySuggestionContract.Faces.CONTENT_URI,
                projection,
                selectionClause, selectionArgs, sortOrder);

        if (cursor != null) {
            LogPrivacy.i(TAG, "getAllDeletedFaceDataForSuggestion :: Faces cursor count = "
                    + cursor.getCount());
        }
        return cursor;
    }

    /**
     * Delegates to Utils.bulkInsert with the faces Uri.
     */
    public void bulkInsert(ArrayList<ContentValues> contentValues) {
        Utils.bulkInsert(mContext, AsPrivacySuggestionContract.Faces.CONTENT_URI, contentValues);
    }
}
