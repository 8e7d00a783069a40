/*
 * Defines and versions the SQLite schema for stored media, detected faces, their tags and links,
 * and records of background work and refreshes. Android's SQLiteOpenHelper drives it: onConfigure
 * turns on foreign keys for each connection, then onCreate builds every table on a fresh install,
 * or onUpgrade or onDowngrade moves an existing file between versions. Link tables point back to
 * images, videos or faces with ON DELETE CASCADE, so deleting a parent row removes its links. The
 * nested interfaces hold table names, column names and content URIs for other code, and both
 * migration paths reset face data through deleteFacesData.
 */
package com.samsung.android.alive.service.privacy.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import com.samsung.android.alive.service.privacy.entities.RefreshType;
import com.samsung.android.alive.service.privacy.entities.Status;
import com.samsung.android.alive.service.privacy.entities.WorkType;
import com.samsung.android.alive.service.privacy.util.LogPrivacy;
import com.samsung.android.alive.service.privacy.util.Utils;

/**
 * Opens PrivacySuggestion.db. Raising DATABASE_VERSION is what makes the helper call onUpgrade on
 * devices holding an older file, so a new table or column needs both a create query for fresh
 * installs and a matching step in onUpgrade.
 */
public class PrivacySuggestionDbHelper extends SQLiteOpenHelper {
    private static final String TAG = "PrivacyDbHelper";
    private static final String DATABASE_NAME = "PrivacySuggestion.db";
    private static final int DATABASE_VERSION = 5;

    /**
     * Kept only so deleteFacesData can pass a context to Utils.removeFromSp.
     */
    private Context mContext;

    /**
     * These names are used both in the SQL below and as the last path segment of the content URIs.
     */
    public interface TABLE {
        String IMAGES = "images";
        String FACES = "faces";
        String IMAGE_TAG = "image_tag";
        String VIDEO_TAG = "video_tag";
        String IMAGE_FACE = "image_face";
        String WORK_INFO = "work_info";
        String REFRESH_INFO = "refresh_info";
        String WORK_HISTORY = "work_history";
        String PROCESSED_IMAGES = "processed_images";
        String INTERNAL_FACES = "internal_faces";
        String VIDEOS = "videos";

    }

    public interface WorkInfo extends BaseColumns {

        /**
         * Each URI joins the fixed authority string, a slash and a table name, here work_info.
         */
        Uri CONTENT_URI = Uri.parse("content://com.samsung.android.alive.service.privacysuggestion/" + TABLE.WORK_INFO);

        String WORK_ID = "work_id";

        String REFRESH_TYPE = "refresh_type";

        String START_TIME = "start_time";

        String END_TIME = "end_time";

        String STATUS = "status";
    }

    public interface RefreshInfo extends BaseColumns {

        Uri CONTENT_URI = Uri.parse("content://com.samsung.android.alive.service.privacysuggestion/" + TABLE.REFRESH_INFO);

        String REFRESH_TYPE = "refresh_type";

        String START_TIME = "start_time";

        String END_TIME = "end_time";

        String STATUS = "status";

        String LOCAL_START_TIME = "local_start_time";

        String LOCAL_END_TIME = "local_end_time";

        String REASON = "reason";

        String REFRESH_CALL = "refresh_call";


    }

    /**
     * Holds only a URI; work_history reuses the WorkInfo column names, so the two tables have the
     * same columns.
     */
    public interface WorkHisotry extends BaseColumns {

        Uri CONTENT_URI = Uri.parse("content://com.samsung.android.alive.service.privacysuggestion/" + TABLE.WORK_HISTORY);

    }

    public interface CONTENT_URI {

        Uri IMAGE_TAG = Uri.parse("content://com.samsung.android.alive.service.privacysuggestion/"
                + TABLE.IMAGE_TAG);

        Uri VIDEO_TAG = Uri.parse("content://com.samsung.android.alive.service.privacysuggestion/"
                + TABLE.VIDEO_TAG);

        Uri IMAGE_FACE = Uri.parse("content://com.samsung.android.alive.service.privacysuggestion/"
                + TABLE.IMAGE_FACE);

        /**
         * Unlike the other paths, raw_query names no table in this schema.
         */
        Uri RAW_QUERY = Uri.parse("content://com.samsung.android.alive.service.privacysuggestion/"
                + "raw_query");
    }

    public PrivacySuggestionDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * media_id is UNIQUE because image_face and image_tag declare foreign keys on it, and SQLite
     * requires a parent key to be a primary key or to have a unique index. SQLite gives the LONG
     * and BOOLEAN declarations NUMERIC affinity.
     */
    private static final String IMAGES_CREATE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS "
            + TABLE.IMAGES
            + " ( "
            + BaseColumns._ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "media_id"
            + " LONG UNIQUE, "
            + "media_uri"
            + " TEXT, "
            + "media_created_time"
            + " LONG, "
            + "irrelevant"
            + " BOOLEAN"
            + " DEFAULT 0"
            + ");";

    /**
     * group_id is unique, so a second row with the same group_id fails to insert. This table's _id
     * is the parent key for image_face, processed_images and internal_faces.
     */
    private static final String FACES_CREATE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS "
            + TABLE.FACES
            + " ( "
            + BaseColumns._ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "face_data"
            + " BLOB, "
            + "group_id"
            + " LONG UNIQUE, "
            + "media_id"
            + " LONG, "
            + "deleted"
            + " BOOLEAN"
            + " DEFAULT 0"
            + ", "
            + "selected"
            + " BOOLEAN"
            + " DEFAULT 0"
            + " ) ";

    /**
     * Starts with a closing parenthesis because it ends the parent column list of each REFERENCES
     * clause before adding the cascade rule.
     */
    private static final String DB_DELETE_CASCADE_QUERY = ") ON DELETE CASCADE ";

    /**
     * A repeated (face_id, media_id) pair is skipped without error because of ON CONFLICT IGNORE.
     * A row is deleted when either its image or its face is deleted.
     */
    private static final String IMAGE_FACE_CREATE_TABLE_QUERY = "CREATE TABLE "
            + TABLE.IMAGE_FACE
            + " ( "
            + BaseColumns._ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "media_id"
            + " LONG, "
            + "face_id"
            + " INTEGER, "
            + "face_analysed__time"
            + " LONG, "
            + "UNIQUE ("
            + "face_id"
            + ", "
            + "media_id"
            + ") ON CONFLICT IGNORE,"
            + "FOREIGN KEY ("
            + "media_id"
            + ") REFERENCES "
            + TABLE.IMAGES
            + " ("
            + "media_id"
            + DB_DELETE_CASCADE_QUERY
            + ", FOREIGN KEY ("
            + "face_id"
            + ") REFERENCES "
            + TABLE.FACES
            + " ("
            + BaseColumns._ID
            + DB_DELETE_CASCADE_QUERY
            + " );";


    /**
     * Has no uniqueness rule, so the same tag can be stored twice for one media_id. Rows are
     * deleted along with their image.
     */
    private static final String IMAGE_TAG_CREATE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS "
            + TABLE.IMAGE_TAG
            + " ( "
            + BaseColumns._ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "media_id"
            + " LONG, "
            + "tag_id"
            + " INTEGER, "
            + "tag_analysed_time"
            + " LONG, "
            + "FOREIGN KEY ("
            + "media_id"
            + ") REFERENCES "
            + TABLE.IMAGES
            + " ("
            + "media_id"
            + DB_DELETE_CASCADE_QUERY
            + " );";


    /**
     * video_id is UNIQUE for the same reason as images.media_id: video_tag references it.
     */
    private static final String VIDEOS_CREATE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS "
            + TABLE.VIDEOS
            + " ( "
            + BaseColumns._ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "video_id"
            + " LONG UNIQUE, "
            + "video_uri"
            + " TEXT, "
            + "video_created_time"
            + " LONG, "
            + "irrelevant"
            + " BOOLEAN"
            + " DEFAULT 0"
            + ","
            + "video_duration"
            + " LONG"
            + ","
            + "video_file_path"
            + " TEXT"
            + ","
            + "video_policy_check"
            + " INTEGER"
            + " );";
    private static final String VIDEO_TAG_CREATE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS "
            + TABLE.VIDEO_TAG
            + " ( "
            + BaseColumns._ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "video_id"
            + " LONG, "
            + "tag_id"
            + " INTEGER, "
            + "tag_analysed_time"
            + " LONG, "
            + "FOREIGN KEY ("
            + "video_id"
            + ") REFERENCES "
            + TABLE.VIDEOS
            + " ("
            + "video_id"
            + DB_DELETE_CASCADE_QUERY
            + " );";
    /**
     * Rows are keyed by their own _id, not by work_id, so several rows may share a work_id.
     */
    private static final String WORK_INFO_CREATE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS "
            + TABLE.WORK_INFO +
            " ( " +
            WorkInfo._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            WorkInfo.WORK_ID + " INTEGER, " +
            WorkInfo.REFRESH_TYPE + " INTEGER, " +
            WorkInfo.START_TIME + " LONG, " +
            WorkInfo.END_TIME + " LONG, " +
            WorkInfo.STATUS + " INTEGER" +
            " );";


    /**
     * This table is dropped and rebuilt during migrations rather than altered. A change here takes
     * effect on upgrade from version 4 or lower and on downgrade from version 5 or higher, and any
     * stored refresh rows are lost.
     */
    private static final String REFRESH_INFO_CREATE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS "
            + TABLE.REFRESH_INFO +
            " ( " +
            RefreshInfo._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            RefreshInfo.REFRESH_TYPE + " INTEGER, " +
            RefreshInfo.START_TIME + " LONG, " +
            RefreshInfo.END_TIME + " LONG, " +
            RefreshInfo.LOCAL_START_TIME + " TEXT, " +
            RefreshInfo.LOCAL_END_TIME + " TEXT, " +
            RefreshInfo.STATUS + " INTEGER, " +
            RefreshInfo.REASON + " TEXT," +
            RefreshInfo.REFRESH_CALL + " TEXT" +
            " );";

    private static final String WORK_HISTORY_CREATE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS "
            + TABLE.WORK_HISTORY +
            " ( " +
            WorkHisotry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            WorkInfo.WORK_ID + " INTEGER, " +
            WorkInfo.REFRESH_TYPE + " INTEGER, " +
            WorkInfo.START_TIME + " LONG, " +
            WorkInfo.END_TIME + " LONG, " +
            WorkInfo.STATUS + " INTEGER" +
            " );";

    /**
     * face_id is UNIQUE ON CONFLICT IGNORE, so the first row for a face is kept and later inserts
     * for that face are dropped without error.
     */
    private static final String PROCESSED_IMAGES_CREATE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS "
            + TABLE.PROCESSED_IMAGES +
            " ( " +
            BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            "face_id" + " INTEGER UNIQUE ON CONFLICT IGNORE, " +
            "media_id_list" + " TEXT, " +
            "FOREIGN KEY ("
            + "face_id"
            + ") REFERENCES "
            + TABLE.FACES
            + " ("
            + BaseColumns._ID
            + DB_DELETE_CASCADE_QUERY
            + " );";

    private static final String INTERNAL_FACES_CREATE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS "
            + TABLE.INTERNAL_FACES +
            " ( " +
            BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            "face_id " + " INTEGER," +
            "face_image" + " BLOB, " +
            "FOREIGN KEY ("
            + "face_id"
            + ") REFERENCES "
            + TABLE.FACES
            + " ("
            + BaseColumns._ID
            + DB_DELETE_CASCADE_QUERY
            + " );";

    /**
     * Each table with a foreign key is created after the tables it references.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        LogPrivacy.i(TAG, "onCreate() called ");
        db.execSQL(IMAGES_CREATE_TABLE_QUERY);
        db.execSQL(FACES_CREATE_TABLE_QUERY);
        db.execSQL(IMAGE_TAG_CREATE_TABLE_QUERY);
        db.execSQL(IMAGE_FACE_CREATE_TABLE_QUERY);
        db.execSQL(WORK_INFO_CREATE_TABLE_QUERY);
        db.execSQL(REFRESH_INFO_CREATE_TABLE_QUERY);
        db.execSQL(WORK_HISTORY_CREATE_TABLE_QUERY);
        db.execSQL(PROCESSED_IMAGES_CREATE_TABLE_QUERY);
        db.execSQL(INTERNAL_FACES_CREATE_TABLE_QUERY);
        db.execSQL(VIDEOS_CREATE_TABLE_QUERY);
        db.execSQL(VIDEO_TAG_CREATE_TABLE_QUERY);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // SQLite leaves foreign key enforcement off by default. SQLiteOpenHelper calls onConfigure
        // before onCreate, onUpgrade and onDowngrade, so every cascade declared above depends on
        // this line.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogPrivacy.i(TAG, "onUpgrade() called, oldVersion - " + oldVersion + ", newVersion- " + newVersion);
        // Runs on every upgrade; IF NOT EXISTS makes it do nothing when the table is already
        // present.
        db.execSQL(PROCESSED_IMAGES_CREATE_TABLE_QUERY);
        // The steps add up rather than exclude each other: upgrading from 3 to 5 runs this block
        // and the next one, while upgrading from 4 to 5 runs only the next one.
        if (oldVersion <= 3) {
            // Deleting faces with foreign keys on also removes the image_face, processed_images
            // and internal_faces rows tied to them.
            deleteFacesData(db);
            db.execSQL(INTERNAL_FACES_CREATE_TABLE_QUERY);

            LogPrivacy.i(TAG, "marking face sync status as 'TO_BE_CONTINUED' in db");
            // Adds a work_info row for face suggestions with refresh type MANUAL and status
            // TO_BE_CONTINUED after the face data is wiped.
            db.execSQL(WORK_INFO_INSERT_QUERY);
        }

        if (oldVersion <= 4) {
            LogPrivacy.i(TAG, "onUpgrade() called inside");
            db.execSQL(VIDEOS_CREATE_TABLE_QUERY);
            db.execSQL(VIDEO_TAG_CREATE_TABLE_QUERY);

            // The drop is needed for the newer refresh_info columns to apply, because the create
            // query uses IF NOT EXISTS and would otherwise keep the old table.
            db.execSQL(TABLE_DROP_REFRESH_INFO);
            db.execSQL(REFRESH_INFO_CREATE_TABLE_QUERY);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogPrivacy.i(TAG, "onDowngrade() called, oldVersion - " + oldVersion + ", newVersion- " + newVersion);
        // Example: going from 5 to 3 runs both blocks, while going from 5 to 4 runs only the
        // refresh_info rebuild.
        if (oldVersion >= 4 && newVersion < 4) {
            deleteFacesData(db);
            LogPrivacy.i(TAG, "marking face sync status as 'TO_BE_CONTINUED' in db");
            db.execSQL(WORK_INFO_INSERT_QUERY);
        }
        if (oldVersion >= 5 && newVersion < 5) {

            db.execSQL(TABLE_DROP_REFRESH_INFO);
            db.execSQL(REFRESH_INFO_CREATE_TABLE_QUERY);
        }
    }

    /**
     * Has no IF EXISTS, so it expects refresh_info to be present when it runs.
     */
    private static final String TABLE_DROP_REFRESH_INFO = "DROP TABLE " + TABLE.REFRESH_INFO;

    /**
     * The string is built once when the class is initialized, so both timestamps hold the
     * class-load time rather than the moment a migration runs. Each execution inserts a new row
     * with those same values.
     */
    private static final String WORK_INFO_INSERT_QUERY = "INSERT INTO "
            + TABLE.WORK_INFO
            + "( "
            + WorkInfo.WORK_ID
            + ", "
            + WorkInfo.REFRESH_TYPE
            + ", "
            + WorkInfo.START_TIME
            + ", "
            + WorkInfo.END_TIME
            + ", "
            + WorkInfo.STATUS
            + " ) VALUES ( "
            + WorkType.FACE_SUGGESTIONS.getId()
            + ", "
            + RefreshType.MANUAL.getId()
            + ", "
            + System.currentTimeMillis()
            + ", "
            + System.currentTimeMillis()
            + ", "
            + Status.TO_BE_CONTINUED.getId()
            + " );";

    /**
     * Has no WHERE clause, so every face row is deleted.
     */
    private static final String FACES_DELETE_TABLE_QUERY = "DELETE FROM "
            + TABLE.FACES
            + ";";

    /**
     * Called from both migration paths. It clears the faces table, and through the cascades the
     * rows linked to it, then passes the sync_status key to Utils.removeFromSp, so the table and
     * that entry are reset together.
     */
    private void deleteFacesData(SQLiteDatabase db) {
        db.execSQL(FACES_DELETE_TABLE_QUERY);
        Utils.removeFromSp(mContext, "sync_status");
    }

}
