/*
 * Stand-in for the device's MediaStore provider (authority "media"), registered by the start:
 * one SQLite table of the images and videos that `media add` puts in (one id space, as on a device), answering
 * content://media/external/images/media and .../video/media (and one item by its id) with the
 * projection, selection, arguments and sort order it is given, and opening the file behind an item.
 */
package com.samsung.android.alive.service.host.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {

    public static final String AUTHORITY = "media";
    /** MediaStore.Files.FileColumns.MEDIA_TYPE of images and of videos. */
    private static final int[] MEDIA_TYPES = {1, 3};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "external/images/media", 0);
        MATCHER.addURI(AUTHORITY, "external/video/media", 1);
        MATCHER.addURI(AUTHORITY, "external/images/media/#", 2);
        MATCHER.addURI(AUTHORITY, "external/video/media/#", 3);
    }

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, media_type INTEGER,"
                + " date_added INTEGER, mime_type TEXT, _data TEXT, width INTEGER, height INTEGER,"
                + " duration INTEGER)");
        return true;
    }

    /** The rows that a URI names, as a selection of the files table. */
    private String where(Uri uri, String selection) {
        int match = match(uri);
        String where = "media_type = " + MEDIA_TYPES[match % 2]
                + (match >= 2 ? " AND _id = " + ContentUris.parseId(uri) : "");
        return selection == null ? where : where + " AND (" + selection + ")";
    }

    private int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mDb.query("files", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("media_type", MEDIA_TYPES[match(uri) % 2]);
        long id = mDb.insert("files", null, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete("files", where(uri, selection), selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update("files", values, where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor c = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
            if (match(uri) < 2 || !c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }
}
