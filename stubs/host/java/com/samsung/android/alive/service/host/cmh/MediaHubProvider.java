/*
 * Stand-in for the device's media hub provider (authority "com.samsung.cmh"), registered by the
 * start: an SQLite database with `files` (_id, media_type, serviceflag: the MediaStore stand-in's
 * items, copied in at each query) and `facesview` (media_id, group_id, pos_ratio "l,t,r,b", data,
 * datetaken: filled by MediaHubFaceService). content://com.samsung.cmh/TABLE answers queries with
 * the selection appended as given (it may carry GROUP BY ... HAVING), inserts, updates and deletes;
 * content://com.samsung.cmh/rawquery?rawquery=SQL runs the SQL as given.
 */
package com.samsung.android.alive.service.host.cmh;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaHubProvider extends ContentProvider {

    public static final String AUTHORITY = "com.samsung.cmh";

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, media_type INTEGER,"
                + " serviceflag INTEGER DEFAULT 0)");
        mDb.execSQL("CREATE TABLE facesview (media_id INTEGER, group_id INTEGER, pos_ratio TEXT,"
                + " data TEXT, datetaken INTEGER)");
        return true;
    }

    /** Copies in the MediaStore items the files table does not hold yet. */
    private void copyMedia() {
        for (Uri uri : new Uri[]{MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI}) {
            try (Cursor c = getContext().getContentResolver().query(uri,
                    new String[]{"_id", "media_type"}, null, null, null)) {
                while (c != null && c.moveToNext()) {
                    mDb.execSQL("INSERT OR IGNORE INTO files (_id, media_type) VALUES (?, ?)",
                            new Object[]{c.getLong(0), c.getInt(1)});
                }
            }
        }
    }

    private static String table(Uri uri) {
        String table = uri.getLastPathSegment();
        if (!"files".equals(table) && !"facesview".equals(table)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        copyMedia();
        if ("rawquery".equals(uri.getLastPathSegment())) {
            return mDb.rawQuery(uri.getQueryParameter("rawquery"), selectionArgs);
        }
        return mDb.rawQuery("SELECT " + (projection == null ? "*" : String.join(", ", projection))
                + " FROM " + table(uri) + (selection == null ? "" : " WHERE " + selection)
                + (sortOrder == null ? "" : " ORDER BY " + sortOrder), selectionArgs);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        mDb.insert(table(uri), null, values);
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        copyMedia();
        return mDb.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
