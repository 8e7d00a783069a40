/*
 * Records each run of a refresh call in the refresh-info table and reads back the end time of the
 * latest successful run of a given call. insert turns its typed arguments into stored ids or
 * values and writes both epoch and local-time forms of the start and end. getLastSuccessfulRunTs
 * filters on success status and the refresh call id, then takes the maximum end time. It gives -1
 * when nothing is found or the query fails.
 */
package com.samsung.android.alive.service.privacy.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.samsung.android.alive.service.privacy.database.PrivacySuggestionDbHelper;
import com.samsung.android.alive.service.privacy.entities.FailureReason;
import com.samsung.android.alive.service.privacy.entities.RefreshCall;
import com.samsung.android.alive.service.privacy.entities.RefreshType;
import com.samsung.android.alive.service.privacy.entities.Status;
import com.samsung.android.alive.service.privacy.util.LogPrivacy;
import com.samsung.android.alive.service.privacy.util.Utils;

/**
 * Data Access Object for RefreshInfo Table
 * This table stores the information of the runs of the refresh call.
 */
public class RefreshInfoDao {

    private static final String TAG = "RefreshInfoDao";

    private Context mContext;

    public RefreshInfoDao(Context context) {
        this.mContext = context;
    }

    public Uri insert(@NonNull RefreshType refreshType, long startTime, long endTime,
                      @NonNull Status status, @NonNull FailureReason reason, @Nullable int refreshCall) {
        // Type, status and reason are stored by their id or value rather than their names, so
        // later queries can match rows on those ids, as getLastSuccessfulRunTs does with status.
        ContentValues contentValues = new ContentValues();

        contentValues.put("refresh_type", refreshType.getId());
        contentValues.put("start_time", startTime);
        contentValues.put("end_time", endTime);
        // The local-time columns are derived from the same epoch-millis values; the query in this
        // class reads only the raw end_time.
        contentValues.put("local_start_time", Utils.epochMillisToLocalTime(startTime));
        contentValues.put("local_end_time", Utils.epochMillisToLocalTime(endTime));
        contentValues.put("status", status.getId());
        contentValues.put("reason", reason.getValue());
        // The call is stored as the raw int. getLastSuccessfulRunTs matches it against
        // RefreshCall.getId(), so insert must receive that same id for its rows to be found.
        contentValues.put("refresh_call", refreshCall);

        Uri insert = mContext.getContentResolver().insert(PrivacySuggestionDbHelper.RefreshInfo.CONTENT_URI, contentValues);

        LogPrivacy.i(TAG, "Inserting refresh info :: refreshType " + refreshType.getId()
                + " start " + startTime + " end " + endTime + " status " + status.name() +
                " reason " + reason + " refreshCall " + Utils.getRefreshCallName(refreshCall));

        return insert;
    }

    public long getLastSuccessfulRunTs(RefreshCall refreshCall) {
        LogPrivacy.i(TAG, "getLastSuccessfulRunTs ");
        LogPrivacy.i(TAG, "refreshCall : " + refreshCall);

        long lastEndTime = -1;

        String[] projection = new String[]{"MAX(end_time)"};
        // Both filters are bound as strings: the SUCCESS status id and the id of the requested
        // refresh call.
        String selection = "status = ?" + " AND " +
                "refresh_call = ?";

        String[] selectionArgs = new String[]{String.valueOf(Status.SUCCESS.getId()),
                String.valueOf(refreshCall.getId())};

        try (Cursor cursor = mContext.getContentResolver().query(PrivacySuggestionDbHelper.RefreshInfo.CONTENT_URI,
                projection, selection, selectionArgs, null)) {

            if (cursor != null && cursor.moveToNext()) {
                // The column is looked up by the aggregate's name "MAX(end_time)", which has to
                // match the projection text exactly.
                lastEndTime = cursor.getLong(cursor.getColumnIndex("MAX(end_time)"));
            }
        } catch (SQLiteException e) {
            // On SQLiteException the -1 default is kept and returned.
            LogPrivacy.e(TAG, "Error fetching last executed time :" + e.getMessage());
        }

        LogPrivacy.i(TAG, "Last run ts : " + lastEndTime + " , local time : " +
                Utils.epochMillisToLocalTime(lastEndTime));

        return lastEndTime;
    }

}
