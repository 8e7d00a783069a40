/*
 * Answers suggestion and face queries against a local SQLite database of analysed images and
 * videos, and keeps that database in step with MediaStore. Callers pass comma-joined tag and face
 * id strings in splitArgs. These are split, bound to generated "?" placeholders in IN clauses and
 * run with rawQuery, and the open Cursor is handed back to the caller. Before each suggestion
 * query, checkAndDeleteImages or checkAndDeleteVideos compares the stored ids with MediaStore ids
 * and deletes stale rows in chunks, but only when media read permission is held. queryFaces fills
 * the face table through the FaceDataLoader when it finds it empty. The context, database and
 * loader are set once at construction and shared by every method.
 */
package com.samsung.android.alive.service.privacy.provider;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.samsung.android.alive.service.privacy.dao.ImageDao;
import com.samsung.android.alive.service.privacy.dao.MediaDao;
import com.samsung.android.alive.service.privacy.dao.VideoDao;
import com.samsung.android.alive.service.privacy.service.tasks.FaceDataLoader;
import com.samsung.android.alive.service.privacy.util.LogPrivacy;
import com.samsung.android.alive.service.privacy.util.Utils;

import java.util.Collections;
import java.util.List;

public class QueryManager {

    private static final String TAG = "QueryManager";

    /**
     * Chunk size used when stale ids are deleted, so one delete call never receives a list longer
     * than 500 ids.
     */
    public static final int MAX_SQL_VARIABLE_ARGUMENT_LENGTH = 500;

    private Context mContext;
    private SQLiteDatabase mDatabase;
    private FaceDataLoader mFaceDataLoader;

    public QueryManager(Context context, SQLiteDatabase database, FaceDataLoader faceDataLoader) {
        mContext = context;
        mDatabase = database;
        mFaceDataLoader = faceDataLoader;
    }

    /**
     * Emits one "?" per id, so tagIds ["3","7"] and faceIds ["12"] give "tag_id IN (?,?)" and
     * "face_id IN (?)". The bind array must list the tags first and then the faces, which is the
     * order getSelectedArgForSuggestion builds. An empty array yields "IN ()", which SQLite
     * accepts and which matches nothing. The query selects whole image rows rather than COUNT(*).
     */
    public String getImageSuggestionCountQuery(String[] tagIds, String[] faceIds) {
        String getSuggestionsCountQuery = "SELECT * FROM "
                + "images" + " WHERE ("
                + "media_id" + " IN ("
                + "SELECT DISTINCT " + "media_id"
                + " FROM " + "image_tag"
                + " WHERE " + "tag_id" + " IN ("
                + TextUtils.join(",", Collections.nCopies(tagIds.length, "?")) + ")) OR "
                + "media_id" + " IN ("
                + "SELECT DISTINCT " + "media_id"
                + " FROM " + "image_face"
                + " WHERE " + "face_id" + " IN ("
                + TextUtils.join(",", Collections.nCopies(faceIds.length, "?")) + "))"
                + ") AND " + "irrelevant" + " =0";
        LogPrivacy.d(TAG, "getImageSuggestionCountQuery :" + getSuggestionsCountQuery);

        return getSuggestionsCountQuery;
    }

    /**
     * Video form of the count query: it has a tag filter only, with one "?" per tag id, and it
     * keeps rows whose irrelevant flag is 0.
     */
    public String getVideoSuggestionCountQuery(String[] tagIds) {
        String getVideoSuggestionsCountQuery = "SELECT * FROM "
                + "videos" + " WHERE ("
                + "video_id" + " IN ("
                + "SELECT DISTINCT " + "video_id"
                + " FROM " + "video_tag"
                + " WHERE " + "tag_id" + " IN ("
                + TextUtils.join(",", Collections.nCopies(tagIds.length, "?")) + "))"
                + ") AND " + "irrelevant" + " =0";
        LogPrivacy.d(TAG, "getVideoSuggestionCountQuery :" + getVideoSuggestionsCountQuery);

        return getVideoSuggestionsCountQuery;
    }

    /**
     * Each image can come back once for every combination of its tag rows and face rows that
     * passes the WHERE. For example, an image with 2 matching tags and 3 matching faces yields 6
     * rows. The placeholders again run tags first and then faces.
     */
    public String getImageSuggestionRawQuery(String[] tagIds, String[] faceIds) {
        // left joins on tags and faces, newest media ids first
        String getImageSuggestionRawQuery = "SELECT "
                + "i.media_id, i.media_created_time, itag.tag_analysed_time, "
                + "iface.face_analysed__time, itag.tag_id, iface.face_id "
                + "FROM " + "images" + " i "
                + "LEFT JOIN " + "image_tag" + " itag "
                + "ON i." + "media_id" + " = " + "itag." + "media_id"
                + " LEFT JOIN " + "image_face" + " iface "
                + "ON  i." + "media_id" + " = iface." + "media_id"
                + " WHERE ("
                + "itag." + "tag_id" + " IN ("
                + TextUtils.join(",", Collections.nCopies(tagIds.length, "?"))
                + ") "
                + "OR iface." + "face_id" + " IN ("
                + TextUtils.join(",", Collections.nCopies(faceIds.length, "?"))
                + ")) "
                + "AND " + "irrelevant" + " =0"
                + " ORDER BY i." + "media_id" + " DESC";
        LogPrivacy.d(TAG, "getImageSuggestionRawQuery :" + getImageSuggestionRawQuery);

        return getImageSuggestionRawQuery;
    }

    /**
     * The WHERE tests vtag.tag_id, so a video with no tag row has a NULL there and is dropped. A
     * video comes back once per matching tag row.
     */
    public String getVideoSuggestionRawQuery(String[] tagIds) {
        // left join on tags, newest video ids first
        String getVideoSuggestionRawQuery = "SELECT "
                + "v." + "video_id" + ", v." + "video_created_time" + ", "
                + "vtag." + "tag_analysed_time" + ", vtag." + "tag_id"
                + " FROM " + "videos" + " v "
                + "LEFT JOIN " + "video_tag" + " vtag "
                + "ON v." + "video_id" + " = vtag." + "video_id"
                + " WHERE vtag." + "tag_id" + " IN ("
                + TextUtils.join(",", Collections.nCopies(tagIds.length, "?"))
                + ") AND " + "irrelevant" + " =0"
                + " ORDER BY v." + "video_id" + " DESC";
        LogPrivacy.d(TAG, "getVideoSuggestionRawQuery :" + getVideoSuggestionRawQuery);

        return getVideoSuggestionRawQuery;
    }

    /**
     * splitArgs[0] holds the tag ids and splitArgs[1] the face ids, so the array needs at least
     * two elements. Stale images are pruned first so that deleted media are not counted. The
     * caller owns the returned cursor and must close it.
     */
    public Cursor getImageSuggestionsCount(String[] splitArgs) {
        checkAndDeleteImages();
        String[] tagIds = getSplitArray(splitArgs[0]);
        String[] faceIds = getSplitArray(splitArgs[1]);
        String[] selectionArgs = getSelectedArgForSuggestion(tagIds, faceIds);
        String getImageSuggestionsCountQuery = getImageSuggestionCountQuery(tagIds, faceIds);
        LogPrivacy.d(TAG, "getImageSuggestionsCount Query :" + getImageSuggestionsCountQuery);
        Cursor suggestionCursor = mDatabase.rawQuery(getImageSuggestionsCountQuery, selectionArgs);

        return suggestionCursor;
    }

    /**
     * Only splitArgs[0] is read. The bind array is a plain copy of the tag ids, matching the
     * single IN list.
     */
    public Cursor getVideoSuggestionsCount(String[] splitArgs) {
        checkAndDeleteVideos();
        String[] tagIds = getSplitArray(splitArgs[0]);
        String[] selectionArgs = new String[tagIds.length];
        System.arraycopy(tagIds, 0, selectionArgs, 0, tagIds.length);
        String getVideoSuggestionsCountQuery = getVideoSuggestionCountQuery(tagIds);
        LogPrivacy.d(TAG, "getVideoSuggestionsCount Query :" + getVideoSuggestionsCountQuery);
        Cursor suggestionCursor = mDatabase.rawQuery(getVideoSuggestionsCountQuery, selectionArgs);

        return suggestionCursor;
    }

    /**
     * Concatenates the two arrays in placeholder order, so tags ["3","7"] and faces ["12"] become
     * ["3","7","12"]. Empty arrays simply add nothing.
     */
    public String[] getSelectedArgForSuggestion(String[] tagIds, String[] faceIds) {
        String[] selectionArgs = new String[tagIds.length + faceIds.length];
        System.arraycopy(tagIds, 0, selectionArgs, 0, tagIds.length);
        System.arraycopy(faceIds, 0, selectionArgs, tagIds.length, faceIds.length);

        return selectionArgs;
    }

    /**
     * A null or empty input gives a zero-length array. Otherwise String.split drops trailing empty
     * pieces but keeps leading ones and does no trimming. So "3,7," gives ["3","7"], ",3" gives
     * ["","3"], and "3, 7" gives ["3"," 7"].
     */
    private String[] getSplitArray(String input) {
        String[] inputArr = new String[]{};
        inputArr =  !TextUtils.isEmpty(input) ? input.split(",") : inputArr;
        return inputArr;
    }

    /**
     * Queries a single table with no GROUP BY or HAVING. A null projection returns every column
     * and a null selection returns every row.
     */
    public Cursor getCursor(final Uri uri, final String tableName, final String[] projection,
                            final String selection, final String[] selectionArgs,
                            final String sortOrder) {
        Cursor cursor = null;
        LogPrivacy.d(TAG, "getCursor called");

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(tableName);
        cursor = queryBuilder.query(mDatabase, projection, selection, selectionArgs,
                null, null, sortOrder);

        // lets observers of uri be notified through this cursor
        if (cursor != null) {
            cursor.setNotificationUri(mContext.getContentResolver(), uri);
        }

        return cursor;
    }

    /**
     * The first, unfiltered cursor exists only to test whether the table has any rows. It is
     * closed before the filtered query runs, so at most one of the two cursors is open at a time.
     */
    public Cursor queryFaces(final Uri uri, final String tableName, final String[] projection,
                             final String selection, final String[] selectionArgs,
                             final String sortOrder) {
        LogPrivacy.i(TAG, "queryFaces called");

        // if there is no data, populate the table
        Cursor faceTableCursor = getCursor(uri, tableName, null, null, null, null);
        if (faceTableCursor != null && faceTableCursor.getCount() == 0) {
            LogPrivacy.i(TAG, "faceTableCursor size = " + faceTableCursor.getCount());
            //this should be called only once if table doesn't have any records
            LogPrivacy.d(TAG, "populate table");
            mFaceDataLoader.populateFaceInfoTable();
        }
        if (faceTableCursor != null) {
            faceTableCursor.close();
        }

        // Re-queries after a possible population so that freshly loaded face rows are included.
        Cursor cursor = getCursor(uri, tableName, projection, selection, selectionArgs, sortOrder);
        if (Utils.isDebug() && cursor != null) {
            LogPrivacy.i(TAG, "queryFaces :: count: " + cursor.getCount());
        }
        return cursor;
    }

    /**
     * Same argument layout as getImageSuggestionsCount: tags come from index 0 and faces from
     * index 1. Stale images are pruned before the query runs.
     */
    public Cursor getImageSuggestions(String[] splitArgs) {
        LogPrivacy.i(TAG, "In provider getImageSuggestions Start");
        checkAndDeleteImages();

        String[] tagIds = getSplitArray(splitArgs[0]);
        String[] faceIds = getSplitArray(splitArgs[1]);
        String[] selectionArgs = getSelectedArgForSuggestion(tagIds,faceIds);
        // Runs two extra COUNT queries purely for logging, and only in debug builds.
        if(Utils.isDebug()) {
            checkFaceAndTagCount(tagIds,faceIds);
        }
        Cursor cursor = null;
        String getImageSuggestionRawQuery = getImageSuggestionRawQuery(tagIds, faceIds);
        LogPrivacy.d(TAG, "getImageSuggestionRawQuery :" + getImageSuggestionRawQuery);
        LogPrivacy.i(TAG, "Tag Ids :" + String.join(",", tagIds));
        LogPrivacy.i(TAG, "Face Ids :" + String.join(",", faceIds));
        cursor = mDatabase.rawQuery(getImageSuggestionRawQuery, selectionArgs);
        // Calling getCount makes SQLiteCursor run the query and fill its window here, before the
        // cursor is returned.
        LogPrivacy.i(TAG, "In provider getImageSuggestions cursor count = " + cursor.getCount());
        LogPrivacy.i(TAG, "In provider getImageSuggestions End");

        return cursor;
    }

    public Cursor getVideoSuggestions(String[] splitArgs) {
        LogPrivacy.i(TAG, "In provider getVideoSuggestions Start");
        checkAndDeleteVideos();
        String[] tagIds = getSplitArray(splitArgs[0]);
        String[] selectionArgs = new String[tagIds.length];
        System.arraycopy(tagIds, 0, selectionArgs, 0, tagIds.length);
        String getVideoSuggestionRawQuery = getVideoSuggestionRawQuery(tagIds);
        LogPrivacy.d(TAG, "getVideoSuggestionRawQuery :" + getVideoSuggestionRawQuery);
        LogPrivacy.i(TAG, "Tag Ids :" + String.join(",", tagIds));

        Cursor cursor = mDatabase.rawQuery(getVideoSuggestionRawQuery, selectionArgs);
        LogPrivacy.i(TAG, "In provider getVideoSuggestions cursor count = " + cursor.getCount());
        LogPrivacy.i(TAG, "In provider getVideoSuggestions End");

        return cursor;
    }

    /**
     * Pruning happens only when read access to media is granted. Without it the stored image rows
     * are left untouched and the query still runs on them.
     */
    public void checkAndDeleteImages() {
        LogPrivacy.i(TAG, "Start checkAndDeleteImages");
        if (checkReadExternalPermission()) {
            checkAndDeleteImages(new ImageDao(mContext),new MediaDao(mContext));
        } else {
            LogPrivacy.i(TAG,"No Read Permission");
        }
    }

    /**
     * Same permission gate as for images, here guarding the video pruning.
     */
    public void checkAndDeleteVideos() {
        LogPrivacy.i(TAG, "Start checkAndDeleteVideos");
        if (checkReadExternalPermission()) {
            checkAndDeleteVideos(new VideoDao(mContext),new MediaDao(mContext));
        } else {
            LogPrivacy.i(TAG,"No Read Permission");
        }
    }

    /**
     * On API 33 and above, both READ_MEDIA_IMAGES and READ_MEDIA_VIDEO must be granted, even when
     * only images or only videos are being pruned. Below 33, READ_EXTERNAL_STORAGE alone decides.
     */
    private boolean checkReadExternalPermission() {
        boolean hasPermission;

        if (Build.VERSION.SDK_INT >= 33) {
            //TIRAMISU
            int result1 = mContext.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES);
            int result2 = mContext.checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO);
            LogPrivacy.d(TAG, "media image permission result: " + result1);
            LogPrivacy.d(TAG, "media video permission result: " + result2);
            hasPermission = result1 == PackageManager.PERMISSION_GRANTED &&
                            result2 == PackageManager.PERMISSION_GRANTED;
        } else {//Before Tiramisu
            int result = mContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            LogPrivacy.d(TAG, "permission result: " + result);
            hasPermission = result == PackageManager.PERMISSION_GRANTED;
        }
        return hasPermission;
    }

    /**
     * Compares the media_id column of the image table with the MediaStore _ID column through
     * Utils.getExtraItemsInLeftCursor, then deletes the resulting ids in chunks of
     * MAX_SQL_VARIABLE_ARGUMENT_LENGTH. The return value is the size of the id list, not the sum
     * of the delete counts. Both cursors are closed by try-with-resources on every path, including
     * the early return.
     */
    public int checkAndDeleteImages(ImageDao imageDao,MediaDao mediaDao) {
        //checking all image ids in table with mediaStore
        //if id is not available deleting from image table

        List<Long> deletedMediaIds;
        int deletedSize= 0;

        try (Cursor imageCursor = imageDao.getAllImage();
             Cursor mediaCursor = mediaDao.getAllMedia()) {
            if (imageCursor != null && imageCursor.getCount() != 0) {
                deletedMediaIds = Utils.getExtraItemsInLeftCursor(
                        imageCursor,
                        imageCursor.getColumnIndex("media_id"),
                        mediaCursor,
                        mediaCursor.getColumnIndex(MediaStore.Files.FileColumns._ID));

                List<List<Long>> chunks = Utils.divideIntoChunks(
                        deletedMediaIds,
                        MAX_SQL_VARIABLE_ARGUMENT_LENGTH);
                LogPrivacy.d(TAG, "checkAndDeleteImages :: deletedMediaIds " + deletedMediaIds
                    + " chunks " + chunks);

                for (List<Long> chunk : chunks) {
                    // Skips empty chunks so that delete is never handed an empty list.
                    if (chunk.size() > 0) { //List size can't be 0
                        int deleted = imageDao.delete(chunk); //Array size can't be 0
                        LogPrivacy.i(TAG, "checkAndDeleteImages :: " +
                                "image table deleted count = " + deleted);
                    }
                }
                // Counts the ids found stale even if some of the deletes removed fewer rows.
                deletedSize = deletedMediaIds.size();
            } else {
                LogPrivacy.i(TAG, "checkAndDeleteImages :: Image table is empty ");
                // An empty or null image table returns 0 before any comparison with MediaStore is
                // made.
                return 0;
            }
        }
        LogPrivacy.i(TAG, "End checkAndDeleteImages");

        return deletedSize;
    }

    /**
     * Video counterpart of checkAndDeleteImages. It compares the video_id column with MediaStore
     * _ID values from mediaDao.getAllVideo and deletes in the same 500-id chunks.
     */
    public int checkAndDeleteVideos(VideoDao videoDao,MediaDao mediaDao) {
        //checking all video ids in table with mediaStore
        //if id is not available deleting from video table

        List<Long> deletedMediaIds;
        int deletedSize = 0;
        try (Cursor videoCursor = videoDao.getAllVideos();
             Cursor mediaCursor = mediaDao.getAllVideo()) {
            if (videoCursor != null && videoCursor.getCount() != 0) {
                deletedMediaIds = Utils.getExtraItemsInLeftCursor(
                        videoCursor,
                        videoCursor.getColumnIndex("video_id"),
                        mediaCursor,
                        mediaCursor.getColumnIndex(MediaStore.Files.FileColumns._ID));

                List<List<Long>> chunks = Utils.divideIntoChunks(
                        deletedMediaIds,
                        MAX_SQL_VARIABLE_ARGUMENT_LENGTH);
                LogPrivacy.d(TAG, "checkAndDeleteVideos :: deletedVideoIds " + deletedMediaIds
                        + " chunks " + chunks);

                for (List<Long> chunk : chunks) {
                    if (chunk.size() > 0) { //List size can't be 0
                        int deleted = videoDao.delete(chunk); //Array size can't be 0
                        LogPrivacy.i(TAG, "checkAndDeleteVideos :: " +
                                "video table deleted count = " + deleted);
                    }
                }
                deletedSize = deletedMediaIds.size();
            } else {
                LogPrivacy.i(TAG, "checkAndDeleteVideos :: Video table is empty ");
                // An empty or null video table returns 0, and the cursors are still closed.
                return 0;
            }
        }
        LogPrivacy.i(TAG, "End checkAndDeleteVideos");

        return deletedSize;
    }

    /**
     * Debug helper that logs how many image_face rows match faceIds and how many image_tag rows
     * match tagIds. The id arrays are passed straight in as bind args, since the placeholder
     * counts equal their lengths.
     */
    private void checkFaceAndTagCount(String[] tagIds, String[] faceIds) {
        String tagIdPlaceHolders = TextUtils.join(",", Collections.
                nCopies(tagIds.length, "?"));
        String getImageSuggestionRawQuery = "SELECT "
                + " COUNT(*) "
                + " FROM " + "image_face"
                + " WHERE " + "face_id" + " IN ("
                + TextUtils.join(",", Collections.nCopies(faceIds.length, "?")) + ")";
        try (Cursor imageFaceCursor =
                     mDatabase.rawQuery(getImageSuggestionRawQuery, faceIds)){
            if(imageFaceCursor != null){
                // COUNT(*) without GROUP BY always returns exactly one row, so moveToFirst lands
                // on it and column 0 holds the count.
                imageFaceCursor.moveToFirst();
                LogPrivacy.i(TAG, "face ids: [" + String.join(",", faceIds) + "], suggestions count: " + imageFaceCursor.getInt(0));
            } else {
                LogPrivacy.i(TAG,"null imageFaceCursor");
            }
        }
        getImageSuggestionRawQuery = "SELECT "
                + " COUNT(*) "
                + " FROM " + "image_tag"
                + " WHERE " + "tag_id" + " IN ("
                + tagIdPlaceHolders + ")";
        try (Cursor tagCursor = mDatabase.rawQuery(getImageSuggestionRawQuery, tagIds)){
            if (tagCursor != null){
                tagCursor.moveToFirst();
                LogPrivacy.i(TAG, "tag ids: [" + String.join(",", tagIds) + "], tag count: " + tagCursor.getInt(0));
            } else {
                LogPrivacy.i(TAG,"null tagCursor");
            }
        }
    }

    /**
     * Runs the given SQL text with no bound arguments. A null or empty string returns null instead
     * of a cursor.
     */
    public Cursor handleRawQuery(final String query) {
        Cursor cursor = null;
        if (query != null && query.length() > 0) {
            cursor = mDatabase.rawQuery(query, null);
        }

        return cursor;
    }
}
