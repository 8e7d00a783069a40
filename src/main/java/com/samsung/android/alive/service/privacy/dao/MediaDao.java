/*
 * Queries the platform media store for images and videos on external storage. The added-after
 * queries return rows whose id is greater than a given id and whose MIME type is in a fixed
 * supported list, sorted by ascending id, so a caller can page forward from the last id it
 * processed. The all-media queries return only ids, with no type filter. The static type lists are
 * filled once in the static block, and their sizes set how many placeholders each selection gets.
 * Returned cursors belong to the caller.
 */
package com.samsung.android.alive.service.privacy.dao;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.samsung.android.alive.service.privacy.util.LogPrivacy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Data Access Object for Media Data
 */
public class MediaDao {

    private static final String TAG = "MediaDao";

    public static final Uri MEDIA_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    public static final String MEDIA_ID = MediaStore.Images.ImageColumns._ID;
    public static final String MEDIA_CREATED_TIME = MediaStore.Images.ImageColumns.DATE_ADDED;

    public static final Uri VIDEO_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    public static final String VIDEO_ID = MediaStore.Video.Media._ID;
    public static final String VIDEO_CREATED_TIME = MediaStore.Video.Media.DATE_ADDED;
    public static final String VIDEO_DURATION = MediaStore.Video.Media.DURATION;
    public static final String VIDEO_FILE_PATH = MediaStore.Video.Media.DATA;
    public static final String VIDEO_RESOLUTION_HEIGHT = MediaStore.Video.Media.HEIGHT;
    public static final String VIDEO_RESOLUTION_WIDTH = MediaStore.Video.Media.WIDTH;

    private static final String MEDIA_MIME_TYPE = MediaStore.Images.ImageColumns.MIME_TYPE;
    private static final String VIDEO_MIME_TYPE = MediaStore.Video.Media.MIME_TYPE;

    /**
     * List supported image types
     */
    private static final List<String> SUPPORTED_IMAGE_MIME_TYPE_LIST = new ArrayList<>();
    /**
     * List supported video types
     */
    private static final List<String> SUPPORTED_VIDEO_MIME_TYPE_LIST = new ArrayList<>();

    static {
        // The order of adds here is the order the types are bound after the id argument in
        // getImagesAddedAfter.
        SUPPORTED_IMAGE_MIME_TYPE_LIST.add("image/jpeg");
        SUPPORTED_IMAGE_MIME_TYPE_LIST.add("image/jpg");
        SUPPORTED_IMAGE_MIME_TYPE_LIST.add("image/png");
        SUPPORTED_IMAGE_MIME_TYPE_LIST.add("image/bmp");
        SUPPORTED_IMAGE_MIME_TYPE_LIST.add("image/webp");
        SUPPORTED_IMAGE_MIME_TYPE_LIST.add("image/x-ms-bmp");

        SUPPORTED_VIDEO_MIME_TYPE_LIST.add("video/mp4");
    }

    private Context mContext;

    public MediaDao(Context context) {
        this.mContext = context;
    }

    public Cursor getImagesAddedAfter(long id) {
        LogPrivacy.i(TAG, "Fetching images added after media with id :  " + id);

        String[] projection = new String[]{MEDIA_ID, MEDIA_CREATED_TIME};
        // One placeholder is for the id, then one per image type. With six types the clause is
        // "_id > ? AND mime_type IN (?,?,?,?,?,?)" and the argument array has seven entries, with
        // the id first.
        String selection = MEDIA_ID + " > ? AND " + MEDIA_MIME_TYPE + " IN (" + TextUtils.join(",", Collections.nCopies(SUPPORTED_IMAGE_MIME_TYPE_LIST.size(), "?")) + ")";
        List<String> tempList = new ArrayList<>();
        tempList.add(String.valueOf(id));
        tempList.addAll(SUPPORTED_IMAGE_MIME_TYPE_LIST);
        String[] selectionArgs = tempList.toArray(new String[tempList.size()]);

        return mContext.getContentResolver().query(
                MEDIA_URI,
                projection,
                selection, selectionArgs, MEDIA_ID + " ASC ");
    }

    public Cursor getVideosAddedAfter(long id) {
        LogPrivacy.i(TAG, "Fetching videos added after video with id :  " + id);

        String[] projection = new String[]{VIDEO_ID, VIDEO_CREATED_TIME, VIDEO_DURATION,
                VIDEO_FILE_PATH, VIDEO_RESOLUTION_HEIGHT, VIDEO_RESOLUTION_WIDTH};

        // With a single supported video type there is one IN placeholder, so the arguments are the
        // id followed by "video/mp4".
        String selection = VIDEO_ID + " > ? AND " + VIDEO_MIME_TYPE + " IN (" + TextUtils.join(",", Collections.nCopies(SUPPORTED_VIDEO_MIME_TYPE_LIST.size(), "?")) + ")";
        List<String> tempList = new ArrayList<>();
        tempList.add(String.valueOf(id));
        tempList.addAll(SUPPORTED_VIDEO_MIME_TYPE_LIST);
        String[] selectionArgs = tempList.toArray(new String[tempList.size()]);

        return mContext.getContentResolver().query(
                VIDEO_URI,
                projection,
                selection, selectionArgs, VIDEO_ID + " ASC ");
    }

    public boolean isEmpty() {
        // Passing -1 matches every image of a supported type. The cursor is closed by
        // try-with-resources, and a null cursor counts as empty. Videos are not counted.
        try (Cursor cursor = getImagesAddedAfter(-1)) {
            return cursor == null || cursor.getCount() == 0;
        }
    }

    /**
     * Unlike getImagesAddedAfter, this applies no MIME filter and returns every image id in
     * ascending order.
     */
    public Cursor getAllMedia() {
        String[] projection = new String[]{MEDIA_ID};

        return mContext.getContentResolver().query(
                MEDIA_URI,
                projection,
                null, null, MEDIA_ID + " ASC ");
    }

    /**
     * Returns every video id in ascending order, with no MIME filter.
     */
    public Cursor getAllVideo() {
        String[] projection = new String[]{VIDEO_ID};

        return mContext.getContentResolver().query(
                VIDEO_URI,
                projection,
                null, null, VIDEO_ID + " ASC ");
    }
}
