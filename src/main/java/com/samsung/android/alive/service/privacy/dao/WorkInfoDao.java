/*
 * Tracks background work results per refresh type in the WorkInfo table and turns a completed set
 * of works into one refresh record. markWorkFinished is the main path: it writes the work row
 * through insert and asks isAllWorkCompleted whether enough finished rows now exist for the
 * refresh call. If so, it combines getStartTime and getFailedWork into a RefreshInfoDao entry with
 * a SUCCESS or FAILED status and a reason. insertWorkStatus writes a row without that check, and
 * isWorkCompleted checks a single work type. clear removes a refresh type's rows so the next run
 * starts counting from zero.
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
import com.samsung.android.alive.service.privacy.entities.WorkType;
import com.samsung.android.alive.service.privacy.util.LogPrivacy;
import com.samsung.android.alive.service.privacy.util.Utils;

public class WorkInfoDao {
    private static final String TAG = "WorkInfoDao";
    private Context mContext;

    public WorkInfoDao(Context ctx) {
        this.mContext = ctx;
    }

    /**
     * Insert status of a finished work into work info and work history
     */
    private Uri insert(@NonNull WorkType workType,
                       @NonNull RefreshType refreshType,
                       long startTs,
                       long endTs,
                       @NonNull Status status) {
        ContentValues values = new ContentValues();
        values.put("work_id", workType.getId());
        values.put("refresh_type", refreshType.getId());
        values.put("start_time", startTs);
        values.put("end_time", endTs);
        values.put("status", status.getId());

        // Only the WorkInfo result is returned and logged. clear later deletes only through the
        // WorkInfo URI, so the rows written to the WorkHisotry URI are kept after a clear.
        Uri uri = mContext.getContentResolver().insert(PrivacySuggestionDbHelper.WorkInfo.CONTENT_URI, values);
        mContext.getContentResolver().insert(PrivacySuggestionDbHelper.WorkHisotry.CONTENT_URI, values);

        LogPrivacy.i(TAG, "Inserting work info - workType:" + workType
                + ", refreshType:" + refreshType
                + ", startTs:" + Utils.epochMillisToLocalTime(startTs)
                + ", endTs:" + Utils.epochMillisToLocalTime(endTs)
                + " uri " + uri);

        return uri;
    }


    /**
     * Clear work status
     * @param refreshType : Clear works for this scenario
     */
    public int clear(RefreshType refreshType) {
        String whereClause = "refresh_type =? ";
        String[] whereArgs = { String.valueOf(refreshType.getId()) };
        // Deletes every work row for this refresh type whatever its status, which resets the count
        // that isAllWorkCompleted compares against the job count.
        int deletedRowsCount = mContext.getContentResolver()
                .delete(PrivacySuggestionDbHelper.WorkInfo.CONTENT_URI, whereClause, whereArgs);
        LogPrivacy.i(TAG, "Cleared work info, removed rows count :" + deletedRowsCount);
        return deletedRowsCount;
    }


    public long getStartTime(@NonNull RefreshType refreshType) {
        long toReturn = 0;
        LogPrivacy.i(TAG, "getStartTime for refresh type: " + refreshType.name());
        // Unlike the completion checks, this query also counts TO_BE_CONTINUED rows, so the
        // scenario start is the earliest start among finished and paused works alike.
        String[] projection = new String[]{"MIN(start_time)"};

        String selection = "refresh_type = ? "
                + " AND status"
                + " IN(?, ?, ?, ?)";
        String[] selectionArgs = {String.valueOf(refreshType.getId()),
                String.valueOf(Status.SUCCESS.getId()),
                String.valueOf(Status.FAILED.getId()),
                String.valueOf(Status.CANCELLED.getId()),
                String.valueOf(Status.TO_BE_CONTINUED.getId())
        };
        String orderBy = null;

        try (Cursor cursor = mContext.getContentResolver()
                .query(PrivacySuggestionDbHelper.WorkInfo.CONTENT_URI,
                        projection,                                     // The columns to return for each row
                        selection,
                        selectionArgs,
                        orderBy)) {                                     // The sort order for the returned rows

            if (null != cursor) {
                while (cursor.moveToNext()) {
                    // The column is looked up by the literal expression text, which has to match
                    // the projection string exactly. The loop reads only the first row, and an
                    // ungrouped MIN yields a single row anyway.
                    toReturn = cursor.getLong(cursor.getColumnIndex("MIN(start_time)"));
                    break;
                }
            }
        } catch (SQLiteException e) {
            // On a query error the method falls back to returning the initial 0.
            LogPrivacy.e(TAG,"Error fetching start time for scenario :" + e.getMessage());
        }
        LogPrivacy.i(TAG, "Scenario start time :" + toReturn);
        return toReturn;
    }


    public boolean isAllWorkCompleted(@NonNull RefreshType refreshType, @NonNull int refreshCall) {
        boolean toReturn = false;
        LogPrivacy.i(TAG, "Checking if works completed for : " + refreshType.name() + " for "+Utils.getRefreshCallName(refreshCall));
        // Only SUCCESS, FAILED and CANCELLED rows count as finished. TO_BE_CONTINUED rows are left
        // out, so a paused work keeps the scenario open.
        String selection = "refresh_type = ? "
                + " AND status"
                + " IN(?, ?, ?)";

        String[] selectionArgs = {String.valueOf(refreshType.getId()),
                String.valueOf(Status.SUCCESS.getId()),
                String.valueOf(Status.FAILED.getId()),
                String.valueOf(Status.CANCELLED.getId())
        };
        String orderBy = null;
        try (Cursor cursor = mContext.getContentResolver()
                .query(PrivacySuggestionDbHelper.WorkInfo.CONTENT_URI,
                        null,                                           // The columns to return for each row - send null to get all columns
                        selection,
                        selectionArgs,
                        orderBy)) {                                     // The sort order for the returned rows

            if (cursor != null) {
                // Completion is an exact count match. For IMAGES the finished rows must equal
                // refreshType.getJobCount(): with a job count of 2, one SUCCESS and one FAILED row
                // give true, but a third finished row for the same type gives false. VIDEOS needs
                // exactly one finished row, and any other refreshCall value returns false.
                if(refreshCall == RefreshCall.IMAGES.getId() && cursor.getCount() == refreshType.getJobCount()){
                    toReturn = true;
                }else if(refreshCall == RefreshCall.VIDEOS.getId() && cursor.getCount() == 1){
                    toReturn = true;
                }
            }
        } catch (SQLiteException e) {
            LogPrivacy.e(TAG,"Error checking workCompleted :" + e.getMessage());
        }
        LogPrivacy.i(TAG, "Work completions status for scenario " + refreshType.name() + " = " + toReturn + " for " +
                Utils.getRefreshCallName(refreshCall));
        Utils.dumpDB(mContext);
        return toReturn;
    }

    public int getFailedWork(@NonNull RefreshType refreshType) {
        int failedWorkId = 0;
        String selection = "refresh_type = ? "
                + " AND status"
                + " IN(?, ?)";

        String[] selectionArgs = {String.valueOf(refreshType.getId()),
                String.valueOf(Status.FAILED.getId()),
                String.valueOf(Status.CANCELLED.getId())
        };
        String orderBy = null;
        try (Cursor cursor = mContext.getContentResolver()
                .query(PrivacySuggestionDbHelper.WorkInfo.CONTENT_URI,
                        null,                                           // The columns to return for each row - send null to get all columns
                        selection,
                        selectionArgs,
                        orderBy)) {                                     // The sort order for the returned rows

            // Returns the work_id of the first FAILED or CANCELLED row, or 0 when none exists. No
            // sort order is given, so when several works failed the query does not fix which one
            // comes first.
            if (cursor != null && cursor.moveToNext()) {
                failedWorkId =  cursor.getInt(cursor.getColumnIndex("work_id"));
            }
        } catch (SQLiteException e) {
            LogPrivacy.e(TAG, "Error getFailedWork ", e);
        }
        LogPrivacy.i(TAG, "getFailedWork for refresh type: " + refreshType.name()
                + " work id " + failedWorkId);
        return failedWorkId;
    }


    public void markWorkFinished(@NonNull WorkType workType, @NonNull RefreshType refreshType,
                                 long startTime, @NonNull Status status, @Nullable int refreshCall) {
        LogPrivacy.i(TAG, "Marking work finished " + workType
                + " " + refreshType.name()
                + " " + status.name()
                + " for "+ Utils.getRefreshCallName(refreshCall));

        // The end time is taken once and reused for the refresh record, so the work row and the
        // refresh summary share the same end instant.
        long endTime = System.currentTimeMillis();
        insert(workType, refreshType, startTime, endTime, status);

        // The insert has to come before this check, because isAllWorkCompleted counts the row just
        // written. Checking first would leave the last finishing work unable to close the
        // scenario.
        boolean refreshCompleted = isAllWorkCompleted(refreshType, refreshCall);
        // If all works completed for this scenario, update the finished status
        if (refreshCompleted) {
            LogPrivacy.i(TAG, "Refresh completed for type :" + refreshType);
            long scenarioStartTime = getStartTime(refreshType);
            RefreshInfoDao refreshInfoDao = new RefreshInfoDao(mContext);
            // Only one failed work id is inspected, even if several works failed.
            int failedWorkId = getFailedWork(refreshType);
            // For IMAGES, a failed TAG_DETECTION or FACE_SUGGESTIONS work records a FAILED refresh
            // with the matching reason. A failure of any other work type, or no failure at all,
            // records SUCCESS.
            if(refreshCall == RefreshCall.IMAGES.getId()){
                if (failedWorkId == WorkType.TAG_DETECTION.getId()) {
                    refreshInfoDao.insert(refreshType, scenarioStartTime, endTime, Status.FAILED,
                            FailureReason.TAG_DETECTION_FAILED, refreshCall);
                } else if (failedWorkId == WorkType.FACE_SUGGESTIONS.getId()) {
                    refreshInfoDao.insert(refreshType, scenarioStartTime, endTime, Status.FAILED,
                            FailureReason.FACE_SUGGESTIONS_FAILED, refreshCall);
                } else {
                    refreshInfoDao.insert(refreshType, scenarioStartTime, endTime, Status.SUCCESS,
                            FailureReason.NO_REASON, refreshCall);
                }
            }else if(refreshCall == RefreshCall.VIDEOS.getId()) {
                // For VIDEOS only a TAG_DETECTION failure marks the refresh FAILED; every other
                // outcome is stored as SUCCESS.
                if (failedWorkId == WorkType.TAG_DETECTION.getId()) {
                    refreshInfoDao.insert(refreshType, scenarioStartTime, endTime, Status.FAILED,
                            FailureReason.TAG_DETECTION_FAILED, refreshCall);
                } else {
                    refreshInfoDao.insert(refreshType, scenarioStartTime, endTime, Status.SUCCESS,
                            FailureReason.NO_REASON, refreshCall);
                }
            }
        }
    }


    public boolean isWorkCompleted(@NonNull RefreshType refreshType, @NonNull WorkType workType) {
        LogPrivacy.i(TAG, "Checking if " + workType.name() + " completed for " + refreshType.name());
        boolean toReturn = false;
        // Becomes true as soon as any finished row exists for this work and refresh type; a
        // TO_BE_CONTINUED row on its own leaves it false.
        String selection = "refresh_type = ? "
                + " AND work_id = ?"
                + " AND status"
                + " IN(?, ?, ?)";

        String[] selectionArgs = {String.valueOf(refreshType.getId()),
                String.valueOf(workType.getId()),
                String.valueOf(Status.SUCCESS.getId()),
                String.valueOf(Status.FAILED.getId()),
                String.valueOf(Status.CANCELLED.getId())
        };
        String orderBy = null;
        try (Cursor cursor = mContext.getContentResolver()
                .query(PrivacySuggestionDbHelper.WorkInfo.CONTENT_URI,
                        null,                                           // The columns to return for each row - send null to get all columns
                        selection,
                        selectionArgs,
                        orderBy)) {                                     // The sort order for the returned rows

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    toReturn = true;
                }
            }
        } catch (SQLiteException e) {
            LogPrivacy.e(TAG,"Error checking workCompleted :" + e.getMessage());
        }
        LogPrivacy.i(TAG, "Work completions status for " + workType.name() + " scenario " + refreshType.name() + " = " + toReturn);
        return toReturn;
    }

    public boolean isFaceSyncCompleted(){
        LogPrivacy.i(TAG, "isFaceSyncCompleted START");
        // Returns true without querying the database.
        return true;
    }

    public void insertWorkStatus(@NonNull WorkType workType,
                                 @NonNull RefreshType refreshType,
                                 long startTs,
                                 @NonNull Status status) {
        LogPrivacy.i(TAG, "saving work finished for :" + workType
                + " " + refreshType.name()
                + " " + status.name());
        // Writes the work row with the current time as its end time but skips the completion
        // check. No refresh record is written from here, even if this was the last outstanding
        // work.
        insert(workType, refreshType, startTs, System.currentTimeMillis(), status);
    }
}
