/*
 * Wraps the internal faces table behind the content resolver. Inserting a row returns its new id,
 * parsed from the Uri the provider gives back. Deletes and queries pass caller-supplied clauses
 * straight through, and two helpers build on the generic query. One lists each face id once in
 * ascending order; the other loads stored face image blobs for a set of face ids and groups them
 * by id into face-manager input objects. Cursors returned by the query methods belong to the
 * caller, who must close them.
 */
package com.samsung.android.alive.service.privacy.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.Nullable;

import com.samsung.android.alive.service.engine.face.FaceManager;
import com.samsung.android.alive.service.privacy.util.LogPrivacy;
import com.samsung.android.alive.service.privacy.util.Utils;
import com.samsung.android.alive.service.sdk.common.suggestion.privacy.schema.AsPrivacySuggestionContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Dao class for internal Faces table.
 */
public class InternalFacesDao {

    /**
     * Put in front of a column name in the projection so each value comes back only once.
     */
    private static final String DISTINCT_CLAUSE = " DISTINCT ";

    private static final String TAG = "InternalFacesDao";

    public static final String FACE_ID = "face_id";
    public static final String ID = "_id";
    public static final String FACE_IMAGE = "face_image";

    private Context mContext;

    public InternalFacesDao(Context context) {
        this.mContext = context;
    }

    /**
     * Inserts a faces data to the InternalFaces table
     */
    public long insert(ContentValues contentValues) {
        // The new row id is the last path segment of the returned Uri, so a Uri ending in /42
        // gives 42. requireNonNull throws when there is no segment, and parseLong throws when the
        // segment is not numeric.
        LogPrivacy.d(TAG, "Inserting faces data");
        String idString = mContext.getContentResolver().
                insert(AsPrivacySuggestionContract.InternalFaces.CONTENT_URI, contentValues)
                .getLastPathSegment();

        return Long.parseLong(Objects.requireNonNull(idString));
    }

    /**
     * Deletes rows from internal Faces Table
     */
    public int deleteFromInternalFaceTable(String whereClause, String[] whereArgs) {
        LogPrivacy.d(TAG, "Deleting faces");
        return mContext.getContentResolver().delete(
                AsPrivacySuggestionContract.InternalFaces.CONTENT_URI, whereClause, whereArgs);
    }

    /**
     * Queries internal Faces Table
     */
    @Nullable
    public Cursor getInternalFacesData(String[] projection,
                                       String selection,
                                       String[] selectionArgs,
                                       String sortOrder) {
        // The count is logged only when the provider returned a cursor; a null cursor is passed
        // back to the caller unchanged.
        Cursor cursor = mContext.getContentResolver().query(
                AsPrivacySuggestionContract.InternalFaces.CONTENT_URI,
                projection, selection, selectionArgs, sortOrder);

        if (cursor != null) {
            LogPrivacy.i(TAG, "getInternalFacesData :: InternalFaces cursor count = " +
                    cursor.getCount());
        }
        return cursor;
    }

    public Cursor getAllDistinctFaceIds() {
        // The projection becomes " DISTINCT face_id", so the query returns each face id once,
        // sorted ascending.
        String[] projection = {DISTINCT_CLAUSE + FACE_ID};

        return getInternalFacesData(projection, null, null, FACE_ID + " ASC");
    }

    public Map<Long, ArrayList<FaceManager.FaceInputObject>> getExtraFacesForFaceIds(
            ArrayList<Integer> faceIds) {
        LogPrivacy.d(TAG, "getExtraFacesForFaceIds START");

        Map<Long, ArrayList<FaceManager.FaceInputObject>> extraFaces = new HashMap<>();

        // An empty id list skips the query, and the result is an empty map.
        if (faceIds.size() > 0) {
            String faceIdsString = Utils.listToString(faceIds);
            // The joined id text goes into the clause itself rather than being bound as selection
            // arguments.
            String selection = FACE_ID + " IN ( " + faceIdsString + ")";
            LogPrivacy.d(TAG, "getExtraFacesForFaceIds :: faceIds - " + faceIdsString);
            // try-with-resources closes the cursor after the loop. The null check is needed
            // because getInternalFacesData can return null.
            try (Cursor cursor = getInternalFacesData(null, selection, null, null)) {
                if (cursor != null) {
                    LogPrivacy.e(TAG, "internal Faces Cursor size " + cursor.getCount());
                    int faceImageIndex = cursor.getColumnIndex(FACE_IMAGE);
                    int faceIdIndex = cursor.getColumnIndex(FACE_ID);

                    while (cursor.moveToNext()) {
                        byte[] faceImageBytes = cursor.getBlob(faceImageIndex);
                        // The face id is read as an int and widened to long, so map keys are Long
                        // values.
                        long faceId = cursor.getInt(faceIdIndex);
                        LogPrivacy.d(TAG, "processing extra faces with face id - " + faceId);

                        ArrayList<FaceManager.FaceInputObject> faceInputObjectList;

                        // Rows with no image blob are skipped, so a face id whose rows all lack
                        // images gets no entry in the map.
                        if (faceImageBytes != null) {
                            // The first image for an id creates its list, and later ones are
                            // appended. Three rows for face 5 give one key 5 holding three input
                            // objects.
                            if (extraFaces.containsKey(faceId)) {
                                faceInputObjectList = extraFaces.get(faceId);
                            } else {
                                faceInputObjectList = new ArrayList<>();
                                extraFaces.put(faceId, faceInputObjectList);
                            }


                            FaceManager.FaceInputObject extraFace =
                                    new FaceManager.FaceInputObject(faceImageBytes);

                            faceInputObjectList.add(extraFace);
                        }
                    }
                }
            }
        }

        LogPrivacy.d(TAG, "extraFaces count - " + extraFaces.size());

        return extraFaces;
    }

}
