package com.samsung.android.alive.service.privacy.dao;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;

import com.samsung.android.alive.service.privacy.util.LogPrivacy;
import com.samsung.android.alive.service.privacy.util.Utils;

import java.util.List;

public class CmhFaceDao {
    private static final String TAG = "CmhFaceDao";
    private static final Uri CMH_FACES_URI = Uri.parse(
            "content://com.samsung.cmh/facesview");
    public static final Uri CMH_RAWQUERY_URI = Uri.parse(
            "content://com.samsung.cmh/rawquery");
    private static final Uri CMH_FILES_TABLE_URI = Uri.parse("content://com.samsung.cmh/files");
    public static final String MEDIA_ID = "media_id";
    public static final String MIN_MEDIA_ID = "min_media_id";
    public static final String IMAGE_COUNT = "image_count";
    public static final String GROUP_ID = "group_id";
    public static final String POS_RATIO = "pos_ratio";
    public static final String LATEST_MEDIA_ID = "latest_media_id";
    public static final String DATA = "data";
    public static final String DATE_TAKEN = "datetaken";

    /**
     * Bit tested against the serviceflag column in getFaceServicePendingCount.
     */
    public static final int FACE_SERVICE_FLAG = 0x200;
    /**
     * Limits the files table to rows whose media_type is 1.
     */
    private static final String IMAGE_CONTENT_SELECTION = "( media_type = 1)";
    private Context mContext;

    public CmhFaceDao(Context context) {
        this.mContext = context;
    }

    @Nullable
    public Cursor getAllCmhFaceData() {

        String[] projection = {MEDIA_ID, GROUP_ID};

        String selectionClause = null;
        String[] selectionArgs = null;
        String sortOrder = MEDIA_ID + " ASC";

        Cursor cursor = mContext.getContentResolver().query(CMH_FACES_URI, projection,
                selectionClause, selectionArgs, sortOrder);
        // A null cursor is returned unlogged, so callers must handle null.
        if (cursor != null) {
            Log.d(TAG, "getAllCmhFaceData :: CMH cursor count = " + cursor.getCount());
        }
        return cursor;
    }

    @Nullable
    public Cursor getCmhData(String[] projection, String selectionClause,
                             String[] selectionArgs, String sortOrder) {
        Cursor cursor = mContext.getContentResolver().query(CMH_FACES_URI, projection,
                selectionClause, selectionArgs, sortOrder);
        if (cursor != null) {
            Log.i(TAG, "getCmhData :: CMH cursor count = " + cursor.getCount());
        }
        return cursor;
    }

    public Cursor getClusteredCmhData(List<Long> listCmhGroupId) {
        String[] projection = {MEDIA_ID, GROUP_ID};

        // The ids are spliced into the SQL text by Utils.listLongToString, and the extra group_id
        // != 0 drops group 0 even when the list contains it.
        String selectionClause = GROUP_ID + " IN  (" + Utils.listLongToString(listCmhGroupId)
                + " ) AND " + GROUP_ID + " !=0 ";

        String sortOrder = MEDIA_ID + " ASC";

        Cursor cursor = mContext.getContentResolver().query(CMH_FACES_URI, projection,
                selectionClause, null, sortOrder);
        if (cursor != null) {
            LogPrivacy.i(TAG, " getClusteredCmhData :: CMH cursor count = " + cursor.getCount());
        }
        return cursor;
    }

    public Cursor getUnClusteredCmhData() {
        String[] projection = {MEDIA_ID, DATA, POS_RATIO};

        // Only group 0 rows, the exact complement of the group_id != 0 filter in
        // getClusteredCmhData.
        String selectionClause = GROUP_ID + " = 0 ";

        String[] selectionArgs = null;
        String sortOrder = MEDIA_ID + " ASC";

        Cursor cursor = mContext.getContentResolver().query(CMH_FACES_URI, projection,
                selectionClause, selectionArgs, sortOrder);
        if (cursor != null) {
            LogPrivacy.i(TAG, "getUnClusteredCmhData :: CMH cursor count = " + cursor.getCount());
        }
        return cursor;
    }

    /**
     * The mContext parameter shadows the field, so the query runs on the Context passed in, not
     * the one given to the constructor.
     */
    public Integer getFaceServicePendingCount(Context mContext) {
        LogPrivacy.i(TAG, "getFaceServicePendingCount START ");
        final String[] projection = {"_id"};
        StringBuilder where = new StringBuilder();
        where.append(IMAGE_CONTENT_SELECTION).append(" AND ");
        where.append("~serviceflag & ").append(FACE_SERVICE_FLAG);
        Cursor cursor = mContext.getContentResolver().query(
                CMH_FILES_TABLE_URI,
                projection, where.toString(), null,
                null);
        // Stays 0 when the provider returns no cursor.
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        LogPrivacy.i(TAG, "FaceServicePendingCount: " + count);
        return count;
    }

    public Cursor getSelectedCmhData(String idsCommaSeperated) {
        final String[] projection = {MEDIA_ID, GROUP_ID, DATA, POS_RATIO};

        // The caller's comma-separated ids go into IN (...) as raw text; rows come back ordered by
        // group, then media id.
        String selection = GROUP_ID + " <> 0 "
                + " AND " + GROUP_ID + " IN (" + idsCommaSeperated + ")";

        // Runs through a fresh CmhFaceDao on the same Context, which queries exactly as getCmhData
        // on this instance would.
        return new CmhFaceDao(mContext).getCmhData(
                projection, selection, null, GROUP_ID + " ASC, "
                        + MEDIA_ID + " ASC");
    }

    public Cursor getGroupIdMediaIdCountCursor() {

        final String[] projection = {GROUP_ID,
                " COUNT  (DISTINCT(" + MEDIA_ID + "))  AS " + IMAGE_COUNT};

        // "(1)" is an always-true condition; the GROUP BY and HAVING text after it keeps groups
        // other than 0 that have at least 5 distinct media ids, each returned with that count as
        // image_count.
        String selectionClause = " (1) GROUP BY ( " + CmhFaceDao.GROUP_ID + " ) "
                + "HAVING COUNT(DISTINCT(" + MEDIA_ID + ")) >= 5 "
                + "AND " + CmhFaceDao.GROUP_ID + " <> 0 ";

        Cursor cursor = new CmhFaceDao(mContext).getCmhData(
                projection, selectionClause,
                null, null);

        if (cursor != null) {
            LogPrivacy.d(TAG, "getCmhGroupIdsCount :: Cmh GroupIds cursor count = " +
                    cursor.getCount());
        }

        return cursor;
    }

    public Cursor getCmhDataByRawQuery(String rawQuery) {

        // The whole SQL string travels as the rawquery parameter of CMH_RAWQUERY_URI, so
        // projection, selection and sort are left null.
        Uri groupsUri = CmhFaceDao.CMH_RAWQUERY_URI.buildUpon()
                .appendQueryParameter("rawquery", rawQuery)
                .build();

        Cursor cursor = null;
        // Any exception from the provider is logged and results in a null return.
        try {
            cursor = mContext.getContentResolver().query(groupsUri,
                    null, null, null, null);
        } catch (Exception e) {
            LogPrivacy.i(TAG, "Exception occurred while retrieving data from cursor"
                    + e.toString());
        }
        return cursor;
    }
}
