/*
 * Serves a privacy-suggestion SQLite database to other components through URIs under one
 * authority, and answers named method calls. A static UriMatcher turns each URI path into an
 * integer code. getTableName maps that code to a table for plain delete, insert, update and
 * default queries, while query sends faces, raw SQL and the suggestion lists and counts to
 * QueryManager. onCreate must run before anything else, because it opens the single writable
 * database and builds the FaceDataLoader, QueryManager and CallManager that the other methods
 * share. call() sends method names to CallManager with the caller's Binder identity cleared, and
 * bulkInsert wraps faces and image_face inserts in one transaction.
 */
package com.samsung.android.alive.service.privacy.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.RequiresApi;
import androidx.annotation.RestrictTo;

import com.samsung.android.alive.service.privacy.database.PrivacySuggestionDbHelper;
import com.samsung.android.alive.service.privacy.entities.RefreshCall;
import com.samsung.android.alive.service.privacy.service.tasks.FaceDataLoader;
import com.samsung.android.alive.service.privacy.util.LogPrivacy;
import com.samsung.android.alive.service.sdk.common.suggestion.privacy.schema.AsPrivacySuggestionContract;

@RequiresApi(api = 26)
public class PrivacySuggestionProvider extends ContentProvider {
    private static final String TAG = "PrivacySuggestionProvider";
    /**
     * This is not final, gave special permission to init in test cases
     */
    private CallManager mCallManager;
    /**
     * The one writable database opened in onCreate, used directly by delete, insert, update and
     * bulkInsert and handed to QueryManager for reads, so every path goes through the same
     * connection.
     */
    private SQLiteDatabase mDatabase;
    private QueryManager mQueryManager;
    private FaceDataLoader mFaceDataLoader;
    /**
     * Built with NO_MATCH, so an unregistered URI yields -1, which reaches the default branch of
     * each switch and, through getTableName, an UnsupportedOperationException.
     */
    private static final UriMatcher sUriMatcher =
            new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Each code stands for one registered path; the values only need to be distinct, since they
     * are compared in the switches of query, bulkInsert and getTableName.
     */
    private static final int IMAGES = 1;
    private static final int FACES = 3;
    private static final int IMAGE_TAG = 4;
    private static final int IMAGE_FACE = 5;
    /**
     * The suggestion, count and raw query codes have no table in getTableName, so only query can
     * serve them; insert, update or delete on those URIs throws.
     */
    private static final int GET_IMAGE_SUGGESTIONS = 6;
    private static final int GET_IMAGE_SUGGESTION_COUNT = 7;
    private static final int WORK_INFO = 8;
    private static final int REFRESH_INFO = 9;
    private static final int WORK_HISTORY = 10;
    private static final int PROCESSED_IMAGES = 11;
    private static final int INTERNAL_FACES = 12;
    private static final int RAW_QUERY = 13;
    private static final int VIDEOS = 14;
    private static final int VIDEO_TAG = 15;
    private static final int GET_VIDEO_SUGGESTIONS = 16;
    private static final int GET_VIDEO_SUGGESTIONS_COUNT = 17;

    /**
     * GET_APP_VERSION is the method name that call() checks before asking CallManager for the
     * minimum compatible app version.
     */
    public interface CompatibleAppVersion {
        int VERSION_CODE = 1150300012;
        String GET_APP_VERSION =  "get_min_compatible_app_version" ;
        String KEY_APP_VERSION = "key_min_compatible_app_version";
    }

    static {
        // Every path is registered without wildcard segments, so a URI with an appended id, such
        // as the images/42 returned by insert, does not match and falls to the default branches.
        sUriMatcher.addURI("com.samsung.android.alive.service.privacysuggestion", "images", IMAGES);
        sUriMatcher.addURI("com.samsung.android.alive.service.privacysuggestion", "faces", FACES);
        sUriMatcher.addURI("com.samsung.android.alive.service.privacysuggestion", "image_tag", IMAGE_TAG);
        sUriMatcher.addURI("com.samsung.android.alive.service.privacysuggestion", "image_face", IMAGE_FACE);
        sUriMatcher.addURI("com.samsung.android.alive.service.privacysuggestion", "get_image_suggestion", GET_IMAGE_SUGGESTIONS);
        sUriMatcher.addURI("com.samsung.android.alive.service.privacysuggestion", "get_image_suggestion_count", GET_IMAGE_SUGGESTION_COUNT);
        sUriMatcher.addURI("com.samsung.android.alive.service.privacysuggestion", "work_info", WORK_INFO);
        sUriMatcher.addURI("com.samsung.android.alive.service.privacysuggestion", "refresh_info", REFRESH_INFO);
        sUriMatcher.addURI("com.samsung.android.alive.service.privacysuggestion", "work_history", WORK_HISTORY);
        sUriMatcher.addURI("com.samsung.android.alive.service.privacysuggestion", "processed_images", PROCESSED_IMAGES);
        sUriMatcher.addURI("com.samsung.android.alive.service.privacysuggestion", "internal_faces", INTERNAL_FACES);
        sUriMatcher.addURI("com.samsung.android.alive.service.privacysuggestion", "raw_query", RAW_QUERY);
        sUriMatcher.addURI("com.samsung.android.alive.service.privacysuggestion", "videos", VIDEOS);
        sUriMatcher.addURI("com.samsung.android.alive.service.privacysuggestion", "video_tag", VIDEO_TAG);
        sUriMatcher.addURI("com.samsung.android.alive.service.privacysuggestion", "get_video_suggestion", GET_VIDEO_SUGGESTIONS);
        sUriMatcher.addURI("com.samsung.android.alive.service.privacysuggestion", "get_video_suggestion_count", GET_VIDEO_SUGGESTIONS_COUNT);

    }

    /**
     * On create is called once per provider and after that it is accessed by ContentResolvers
     *
     * @return true if the database was opened.
     */
    @Override
    public boolean onCreate() {
        LogPrivacy.i(TAG, "onCreate");
        // getWritableDatabase throws SQLiteException if the file cannot be opened, so in practice
        // the null check in the return only matters if the helper returns null.
        mDatabase = new PrivacySuggestionDbHelper(getContext()).getWritableDatabase();
        mFaceDataLoader = FaceDataLoader.getInstance(getContext());
        // QueryManager receives the same database and face loader instances, so reads see the
        // writes made here without a separate connection.
        mQueryManager = new QueryManager(getContext(), mDatabase, mFaceDataLoader);
        mCallManager = new CallManager(getContext());
        return mDatabase != null;
    }

    /**
     * Deletes rows from the table matching the uri.
     *
     * @param selection - SQL query selection part
     * @param aUri      - Uri where operation should occur
     * @return The count of rows deleted.
     */
    @Override
    public int delete(Uri aUri, String selection, String[] selectionArgs) {
        LogPrivacy.d(TAG, "delete uri = " + aUri.toString() + " selection = " + selection);
        // getTableName is resolved first, so a delete on a suggestion or raw_query URI throws
        // before the database is touched; unlike insert, no change notification is sent.
        String tableName = getTableName(aUri);
        // A null selection deletes every row of the table, and the returned count is the number of
        // rows removed.
        int delete = mDatabase.delete(tableName, selection, selectionArgs);
        LogPrivacy.d(TAG, "delete count = " + delete);
        return delete;
    }

    /**
     * Inserts a record into the table matching the uri in the internal database.
     *
     * @param aUri       Parent Uri to store data
     * @param aValues    ContentValues object  with data to be inserted.
     * @return new created Uri of newly inserted records
     */
    @Override
    public Uri insert(Uri aUri, ContentValues aValues) {
        LogPrivacy.d(TAG, "insert");
        String tableName = getTableName(aUri);
        // insertOrThrow throws SQLException on a constraint failure instead of returning -1, so
        // the caller sees that exception, and the else branch below handles only a non-positive id
        // that is returned without an exception.
        long id = mDatabase.insertOrThrow(tableName, "", aValues);
        LogPrivacy.i(TAG, "rowID : " + id + " uri : " + aUri);
        // Only a positive row id counts as success; for example, id 42 inserted through the images
        // URI yields images/42, and observers of that URI are notified.
        if (id > 0) {
            Uri uri = ContentUris.withAppendedId(aUri, id);
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        } else {
            throw new SQLiteException("Failed to add a record into " + aUri);
        }
    }

    /**
     * Performs a query on the internal database.
     *
     * @param aUri            - Uri where operation should occur
     * @param aProj           - projections of SQL query
     * @param selection       - SQL query selection part
     * @param selectionArgs   - selection args
     * @param sortOrder       - SQL query sort order
     * @return cursor created using the query parameters
     */
    @Override
    public Cursor query(Uri aUri, String[] aProj, String selection, String[] selectionArgs, String sortOrder) {
        LogPrivacy.d(TAG, "query " + aUri);
        switch (sUriMatcher.match(aUri)) {
            case FACES:
                // The faces table name is fixed here instead of going through getTableName, and
                // the full projection, selection and sort order are passed on.
                return mQueryManager.queryFaces(aUri, "faces", aProj, selection, selectionArgs, sortOrder);
            case RAW_QUERY:
                // The SQL comes from the raw_query parameter of the URI itself, for example
                // raw_query?raw_query=<sql>; the projection, selection and sort arguments are
                // ignored, and a missing parameter passes null on.
                String rawQuery = aUri.getQueryParameter("raw_query");
                LogPrivacy.i(TAG, "RAW_QUERY: " + rawQuery);
                return mQueryManager.handleRawQuery(rawQuery);
            case GET_IMAGE_SUGGESTIONS:
                LogPrivacy.i(TAG, "query: GET_IMAGE_SUGGESTION_RAW_QUERY called");
                // The suggestion and count paths use only selectionArgs; projection, selection and
                // sortOrder are dropped.
                return mQueryManager.getImageSuggestions(selectionArgs);
            case GET_IMAGE_SUGGESTION_COUNT:
                LogPrivacy.i(TAG, "query: GET_IMAGE_SUGGESTION COUNT  called");
                return mQueryManager.getImageSuggestionsCount(selectionArgs);
            case GET_VIDEO_SUGGESTIONS:
                LogPrivacy.i(TAG, "query: GET_VIDEO_SUGGESTION_RAW_QUERY called");
                return mQueryManager.getVideoSuggestions(selectionArgs);
            case GET_VIDEO_SUGGESTIONS_COUNT:
                LogPrivacy.i(TAG, "query: GET_VIDEO_SUGGESTION COUNT  called");
                return mQueryManager.getVideoSuggestionsCount(selectionArgs);
            default:
                // Only table-backed codes reach this point safely; an unmatched URI throws in
                // getTableName.
                String tableName = getTableName(aUri);
                return mQueryManager.getCursor(aUri, tableName, aProj, selection, selectionArgs, sortOrder);
        }
    }

    /**
     * Overriding the call method to use it as a cross application communication API.
     *
     * @param aMethod - method to get/set information or to make other communications
     * @param aArg    - argument required as argument for special operations
     * @param aExtra  - reserve for any special additional arguments
     * @return Bundle to be passed to the caller clients in form of key val.
     */
    @Override
    public Bundle call(final String aMethod, final String aArg, final Bundle aExtra) {
        LogPrivacy.i(TAG, "Call() START:" + aMethod + ", arg:" + aArg);
        // CallManager work runs with this process's identity instead of the caller's, and the
        // finally block restores the caller's identity on every exit, including returns and the
        // caught exception.
        long token = Binder.clearCallingIdentity();
        try {
            if ("image_suggestion_refresh".equals(aMethod)) {
                IBinder callbackToken = null;
                // The callback binder is optional; without extras, or without a binder_token
                // entry, a null token is passed to CallManager.
                if (aExtra != null) {
                    callbackToken = aExtra.getBinder("binder_token");
                    LogPrivacy.i(TAG, "Call method binder = " + callbackToken);
                }
                // aArg is passed through unchecked and may be null; both refresh methods return a
                // null Bundle once CallManager has returned.
                mCallManager.handleCallForRefresh(aArg, callbackToken, RefreshCall.IMAGES);
                LogPrivacy.i(TAG, "Call() Refresh End");
                return null;
            } else if ("video_suggestion_refresh".equals(aMethod)) {
                IBinder callbackToken = null;
                if (aExtra != null) {
                    callbackToken = aExtra.getBinder("binder_token");
                    LogPrivacy.i(TAG, "Call method binder = " + callbackToken);
                }
                mCallManager.handleCallForRefresh(aArg, callbackToken, RefreshCall.VIDEOS);
                LogPrivacy.i(TAG, "Call() Refresh End");
                return null;
            } else if ("get_pending_images_count".equals(aMethod)) {
                // Each of the remaining recognised methods returns whatever Bundle CallManager
                // builds.
                return mCallManager.handleCallForPendingImageCount();
            } else if ("get_pending_videos_count".equals(aMethod)) {
                return mCallManager.handleCallForPendingVideoCount();
            } else if ("get_last_analyzed_time_image".equals(aMethod)) {
                return mCallManager.handleCallForLastAnalyzedTime(RefreshCall.IMAGES);
            } else if ("get_last_analyzed_time_video".equals(aMethod)) {
                return mCallManager.handleCallForLastAnalyzedTime(RefreshCall.VIDEOS);
            } else if ("get_refresh_status".equals(aMethod)) {
                return mCallManager.handleCallForGetRefreshStatus();
            } else if (CompatibleAppVersion.GET_APP_VERSION.equals(aMethod)) {
                return mCallManager.handleCallForGetMinCompatibleAppVersion();
            } else if (AsPrivacySuggestionContract.GET_FACES_SYNC_PROGRESS_STATUS_METHOD_CALL.equals(aMethod)) {
                return mCallManager.handleCallForFacesSyncProgressStatus();
            }
            LogPrivacy.d(TAG, "call: Invalid method name " + aMethod);
            // Unknown method names fall back to ContentProvider.call, which returns null unless a
            // subclass changes it.
            return super.call(aMethod, aArg, aExtra);
        } catch (InterruptedException e) {
            LogPrivacy.e(TAG, "Exception occurred", e);
            return null;
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * Takes array of contentValues to be inserted and performs routine insert for each entry in an array
     *
     * @param aUri     Parent Uri to store data
     * @param aValues  array of contentValues to be inserted
     * @return count of newly inserted entries values
     */
    @Override
    public int bulkInsert(Uri aUri, ContentValues[] aValues) {
        int insertCount = 0;
        // The table is looked up before the switch, so an unmatched URI throws here even though
        // the switch has a default branch.
        String tableName = getTableName(aUri);
        LogPrivacy.d(TAG, "tableName: " + tableName);
        // Only faces and image_face take the single-transaction path; other table URIs go to the
        // base bulkInsert, which calls insert() once per value, so each row is notified and
        // committed separately.
        switch (sUriMatcher.match(aUri)) {
            case FACES:
            case IMAGE_FACE:
                mDatabase.beginTransaction();
                try {
                    for (ContentValues value : aValues) {
                        long rowId = mDatabase.insertOrThrow(tableName, "", value);
                        if (rowId > 0) {
                            insertCount++;
                        } else {
                            LogPrivacy.e(TAG, "unable to insert record for : " + value.toString());
                        }
                    }
                    LogPrivacy.i(TAG, "Successful Inserts: " + insertCount + ", Total insertion requests: " + aValues.length);
                    // The transaction is marked successful only after every value has been tried
                    // without an exception. If, for example, the 7th of 10 values throws, the six
                    // earlier rows are rolled back by endTransaction and the catch reports 0, so
                    // the count matches what was actually kept.
                    mDatabase.setTransactionSuccessful();
                } catch (SQLException exception) {
                    LogPrivacy.e(TAG, "bulkInsert_error: " + exception);
                    insertCount = 0;
                } finally {
                    // endTransaction commits or rolls back depending on setTransactionSuccessful;
                    // this path sends no change notification.
                    mDatabase.endTransaction();
                }
                return insertCount;
            default:
                return super.bulkInsert(aUri, aValues);
        }
    }

    @Override
    public int update(Uri aUri,
                      ContentValues aValues,
                      String selection, String[] selectionArgs) {
        LogPrivacy.d(TAG, "update");
        String tableName = getTableName(aUri);
        // Returns the number of rows changed; a null selection updates every row in the table, and
        // no observers are notified.
        return mDatabase.update(tableName, aValues, selection, selectionArgs);
    }

    @Override
    public String getType(Uri aUri) {
        // No MIME type is reported for any URI.
        return null;
    }

    /**
     * Maps matched codes to table names, each equal to its URI path segment; the suggestion, count
     * and raw query codes are deliberately absent, so they throw like unmatched URIs.
     */
    public String getTableName(Uri aUri) {
        String tableName;
        switch (sUriMatcher.match(aUri)) {
            case FACES:
                tableName = "faces";
                break;
            case IMAGES:
                tableName = "images";
                break;
            case IMAGE_FACE:
                tableName = "image_face";
                break;
            case IMAGE_TAG:
                tableName = "image_tag";
                break;
            case WORK_INFO:
                tableName = "work_info";
                break;
            case REFRESH_INFO:
                tableName = "refresh_info";
                break;
            case PROCESSED_IMAGES:
                tableName = "processed_images";
                break;
            case WORK_HISTORY:
                tableName = "work_history";
                break;
            case INTERNAL_FACES:
                tableName = "internal_faces";
                break;
            case VIDEOS:
                tableName = "videos";
                break;
            case VIDEO_TAG:
                tableName = "video_tag";
                break;
            default:
                // For example, a get_image_suggestion URI matches code 6, finds no case here and
                // throws, which is why query handles that code before calling this method.
                throw new UnsupportedOperationException("Not yet implemented");
        }
        return tableName;
    }

    /**
     * Replaces the CallManager that call() uses; onCreate assigns a fresh instance, so this must
     * be called after onCreate or its value is overwritten.
     */
    @RestrictTo(RestrictTo.Scope.TESTS)
    public void setCallManager(final CallManager aCallManager) {
        mCallManager = aCallManager;
    }
}
