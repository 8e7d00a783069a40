/*
 * Keeps a local Faces table and an ImageFaces suggestion table in step with the CMH face groups,
 * and stores a few extra reference images per face in an internal faces table. A resync reads CMH
 * group cursors and crops each group's face from its image file into a downscaled byte blob. It
 * then joins the CMH rows with the Faces rows by group id to decide which rows to insert, refresh,
 * invalidate or delete. Most steps only collect ContentValues, UpdateEntry objects and maps, and
 * callers later flush them through the insert, update and delete helpers. An invalidated Faces row
 * gets group id minus its face id, so every negative group id marks a deleted group. Counters in
 * the "sync_status" preferences, compared with live CMH counts, decide whether a resync is needed.
 */
package com.samsung.android.alive.service.privacy.service.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.samsung.android.alive.service.engine.face.FaceManager;
import com.samsung.android.alive.service.privacy.dao.CmhFaceDao;
import com.samsung.android.alive.service.privacy.dao.FacesDao;
import com.samsung.android.alive.service.privacy.dao.ImageFacesDao;
import com.samsung.android.alive.service.privacy.dao.InternalFacesDao;
import com.samsung.android.alive.service.privacy.dao.ProcessedImagesDao;
import com.samsung.android.alive.service.privacy.util.ImageUtils;
import com.samsung.android.alive.service.privacy.util.LogPrivacy;
import com.samsung.android.alive.service.privacy.util.PrivacySuggestionConstants;
import com.samsung.android.alive.service.privacy.util.PrivacyFaceCursorJoiner;
import com.samsung.android.alive.service.privacy.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Process-wide singleton that holds only the context and a flag; every DAO is created fresh inside
 * each call from that context.
 */
public class FaceDataLoader {
    private static final String TAG = "FaceDataLoader";
    // indexes into the image info array (path, face rect)
    public static final int IMAGE_PATH_INDEX = 0;
    public static final int IMAGE_FACE_RECT_INDEX = 1;
    /**
     * Length a valid image info array must have: path at index 0 and face rect string at index 1;
     * isValidImageInfo rejects any other length.
     */
    public static final int IMAGE_INFO_ARRAY_SIZE = 2;
    /**
     * Returned by getFaceId when a group id has no Faces row; every caller skips the group when it
     * gets this value.
     */
    private static final int INVALID_FACEID = -1;
    /**
     * Value of the "selected" column for faces the user has not picked; such rows are deleted
     * outright instead of being kept with an invalidated group id.
     */
    private static final int FACE_NOT_SELECTED = 0;
    /**
     * Written to "deleted" together with the negative group id; deleteUnusedFaces later removes
     * rows that have this value and are still not selected.
     */
    private static final int FACE_DELETED = 1;
    private static final int FACE_EXIST = 0;
    /**
     * A cluster can merge a deleted Faces row with an active CMH group only when it holds exactly
     * two group ids.
     */
    private static final int VALID_GROUP_SIZE = 2;
    // used for decoding the bitmap
    private static BitmapFactory.Options sBitmapOptions;
    /**
     * A compareTwoImages score at or above this counts as the same face: such a face goes to the
     * backup list in saveExtraFaces and marks a duplicate in isDuplicateInInsertList.
     */
    public static final int CONFIDENCE_SCORE_THRESHOLD = 1000;
    public static final int MAX_CONFIDENCE_SCORE = 1024;
    public static final int CLUSTERING_BATCH_SIZE = 100;
    /**
     * A CMH group must cover at least this many distinct media ids to be returned by
     * getClusteredCmhGroupCursor.
     */
    public static final int MIN_COUNT_FOR_FACE_CLUSTER = 5;
    /**
     * Upper limit of extra faces stored per face id in the internal faces table, and of unique
     * faces gathered per group in saveExtraFaces.
     */
    public static final int MAX_EXTRA_FACES_COUNT = 3;
    /**
     * Group id 0 is left out of the clustered CMH query, and a clustering result under key 0 is
     * treated as faces that matched nothing.
     */
    private static final int COMMON_CLUSTER_ID = 0;
    /**
     * Sentinel meaning "no negative group id found"; deleted group ids are always negative, so 0
     * can never be one of them.
     */
    private static final int NO_DELETED_GROUP = 0;
    /**
     * Number of group-id keys collected in one batch map by prepareFacesBatches before it is
     * handed to finalBatches.
     */
    private static final int PRIVACY_BATCH_SIZE = 50;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private volatile static FaceDataLoader sFaceDataLoaderInstance;
    private Context mContext;
    boolean mSyncInProgress;

    static {
        // Shared decode options for every crop; ARGB_8888 keeps 4 bytes per pixel before the face
        // is cropped and downscaled.
        sBitmapOptions = new BitmapFactory.Options();
        sBitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
    }

    private FaceDataLoader(Context context) {
        this.mContext = context;
    }

    /**
     * Only the context of the first caller is kept; later calls return the same instance and
     * ignore their argument.
     */
    public static FaceDataLoader getInstance(Context context) {
        if (sFaceDataLoaderInstance == null) {
            synchronized (FaceDataLoader.class) {
                if (sFaceDataLoaderInstance == null) {
                    sFaceDataLoaderInstance = new FaceDataLoader(context);
                }
            }
        }
        return sFaceDataLoaderInstance;
    }

    /**
     * Inserts one Faces row per clustered CMH group straight into the table, without looking at
     * rows already there, so it suits an empty Faces table. Nothing is done while the needed
     * permissions are revoked.
     */
    public void populateFaceInfoTable() {
        LogPrivacy.i(TAG, "populateFaceInfoTable : start");
        if (Utils.isPermissionsRevoked(mContext)) {
            return;
        }
        int mediaIdCol;
        int groupIdCol;
        int pathCol;
        int posRatioCol;

        // try-with-resources also copes with a null cursor, because Java skips close() for a null
        // resource.
        try (Cursor cmhGroupCursor = getClusteredCmhGroupCursor()) {
            if ((cmhGroupCursor != null) && cmhGroupCursor.moveToFirst()) {
                int cursorCount = cmhGroupCursor.getCount();
                LogPrivacy.i(TAG, "populate Faces Table, cursor count: " + cursorCount);
                // Column indexes are looked up once and reused for every row of the loop.
                pathCol = cmhGroupCursor.getColumnIndex("data");
                mediaIdCol = cmhGroupCursor.getColumnIndex("latest_media_id");
                groupIdCol = cmhGroupCursor.getColumnIndex("group_id");
                posRatioCol = cmhGroupCursor.getColumnIndex("pos_ratio");
                do {
                    // The boolean result is ignored: groups without a file path or without a
                    // decodable face are skipped and the loop goes on with the next group.
                    checkAndInsertEntry(cmhGroupCursor, mediaIdCol, groupIdCol, pathCol, posRatioCol);
                } while (cmhGroupCursor.moveToNext());
            } else {
                LogPrivacy.e(TAG, "cmh cursor is null or empty");
            }
        }
        LogPrivacy.i(TAG, "populateFaceInfoTable : ends");
    }

    /**
     * This function creates a hashMap contains all the candidate entry that is required tp be processed for further clustering
     * @param facesCursor cursor over the Faces table
     * @param cmhCursor cursor over the clustered CMH groups
     * @return number of insertion candidates
     */

    int createClusterMap(Cursor facesCursor, Cursor cmhCursor, Map<Long, FaceTableEntry> clusterMap,
                            ArrayList<Integer> deletedCandidateIds,
                            ArrayList<UpdateEntry> facesUpdateEntryList) {
        // Walks the CMH groups and the Faces rows together, ordered by group_id, and fills three
        // outputs: clusterMap (positive CMH group id for insertion candidates, negative id for
        // invalidated faces), deletedCandidateIds (unselected face ids to delete) and
        // facesUpdateEntryList (invalidations and image refreshes). The face-to-media mapping from
        // ImageFaces tells whether a group's oldest media id was already suggested for that face.
        Map<Integer, HashSet<Long>> faceIdMediaIdMap = getFaceIdToMediaIdsMapping();
        int insertionCandidateCount = 0;
        int deletedCandidateCount = 0;

        // Intialize indexes
        int groupIdCol;
        int mediaIdCol;
        int groupIdMinValueCol;
        int groupIdLatestValueCol;
        int pathCol;
        int posRatioCol;
        int deleteFaceIdCol;
        int deleteGroupIdCol;
        int deleteMediaIdCol;
        int deleteFaceDataCol;
        int selectedCol;

        // The "delete" prefixed indexes simply read columns of the Faces cursor, which is the
        // right-hand side of the join.
        deleteFaceIdCol = facesCursor.getColumnIndex("_id");
        deleteGroupIdCol = facesCursor.getColumnIndex("group_id");
        deleteMediaIdCol = facesCursor.getColumnIndex("media_id");
        deleteFaceDataCol = facesCursor.getColumnIndex("face_data");

        selectedCol = facesCursor.getColumnIndex("selected");

        groupIdCol = cmhCursor.getColumnIndex("group_id");
        groupIdMinValueCol = cmhCursor.getColumnIndex("min_media_id");
        groupIdLatestValueCol = cmhCursor.getColumnIndex("latest_media_id");
        pathCol = cmhCursor.getColumnIndex("data");
        posRatioCol = cmhCursor.getColumnIndex("pos_ratio");

        FacesDao facesDao = new FacesDao(mContext);

        // Both cursors are read in ascending group_id order: getPrivacyFaceCursor sorts by
        // group_id and the CMH query ends with ORDER BY group_id ASC. A LEFT result is a CMH group
        // with no Faces row, RIGHT is a Faces row with no CMH group, and BOTH is a match.
        for (PrivacyFaceCursorJoiner.Result result:
                new PrivacyFaceCursorJoiner(
                     cmhCursor,
                     new String[] { "group_id" },
                     facesCursor,
                     new String[] { "group_id" },
                     PrivacyFaceCursorJoiner.JoinColumnType.LONG,
                     PrivacyFaceCursorJoiner.OrderType.ASC)) {
            String logMessageSuffix = "Cursor joiner Result: " + result + ", group id: ";
            switch (result) {
                case LEFT:
                    // Insert from CMH
                    logMessageSuffix = logMessageSuffix + cmhCursor.getLong(groupIdCol) + " marked for insertion";
                    // id 0 marks an entry that has no Faces row yet; the path and pos_ratio
                    // strings are kept so the face is cropped only if the entry is later inserted
                    // or clustered.
                    FaceTableEntry entry = new FaceTableEntry(0, cmhCursor.getLong(groupIdCol),
                            cmhCursor.getLong(groupIdLatestValueCol),
                            new String[] {cmhCursor.getString(pathCol), cmhCursor.getString(posRatioCol)});
                    clusterMap.put(cmhCursor.getLong(groupIdCol), entry);
                    insertionCandidateCount++;
                    break;
                // The face's group no longer appears among the clustered CMH groups, for example
                // because it now covers fewer than MIN_COUNT_FOR_FACE_CLUSTER images.
                case RIGHT:

                    logMessageSuffix = logMessageSuffix + facesCursor.getLong(deleteGroupIdCol) +
                            " marked for deletion";

                    // check if entry is in SELECTED state
                    int isSelectedByUser = facesCursor.getInt(selectedCol);
                    if (isSelectedByUser == FACE_NOT_SELECTED) {
                        deletedCandidateIds.add(facesCursor.getInt(deleteFaceIdCol));
                        // continue moves on to the next joined row and skips the debug log at the
                        // bottom of the loop.
                        continue;
                    }

                    // In this case, we should not delete the entry from Faces Table, even if the CMH group has become inactive. (Maybe cropped or quality is poor, etc.)
                    // Invalidate the group ID
                    long invalidGroupId = invalidateGroupId(facesDao, facesCursor, deleteFaceIdCol, deleteGroupIdCol, facesUpdateEntryList);
                    // This entry carries the stored face blob, not a path, so clustering compares
                    // the image already saved in Faces.
                    FaceTableEntry entryDelete = new FaceTableEntry(facesCursor.getInt(deleteFaceIdCol), facesCursor.getLong(deleteGroupIdCol),
                            facesCursor.getLong(deleteMediaIdCol),
                            facesCursor.getBlob(deleteFaceDataCol));
                    // Keyed by a negative id, so it cannot overwrite any positive CMH group id in
                    // the map.
                    clusterMap.put(invalidGroupId, entryDelete);
                    deletedCandidateCount++;
                    break;
                case BOTH:
                    // update the data
                    logMessageSuffix = logMessageSuffix + facesCursor.getLong(deleteGroupIdCol);
                    long mediaIdMin = cmhCursor.getLong(groupIdMinValueCol);
                    long mediaIdLatest = cmhCursor.getLong(groupIdLatestValueCol);
                    int currentFaceId = facesCursor.getInt(deleteFaceIdCol);
                    long currentGroupMediaId = facesCursor.getLong(deleteMediaIdCol);
                    HashSet<Long> mediaIdsSet = faceIdMediaIdMap.get(currentFaceId);
                    // Example: face 7 has ImageFaces media ids {10, 11} and the CMH group's
                    // min_media_id is 9, so 9 is missing and the group is queued for clustering
                    // again, while the old row is deleted or invalidated.
                    if (mediaIdsSet == null || !mediaIdsSet.contains(mediaIdMin)) {
                        // The minimum media id of the group is not yet linked to this face; put in clusterMap for Clustering
                        FaceTableEntry faceTableEntryInsert = new FaceTableEntry(0,
                                cmhCursor.getLong(groupIdCol),
                                cmhCursor.getLong(groupIdLatestValueCol),
                                new String[]{cmhCursor.getString(pathCol),
                                        cmhCursor.getString(posRatioCol)});
                        // The same positive group id becomes an insertion candidate, while the
                        // invalidated old row is stored under its negative key below, so both
                        // survive in the map.
                        clusterMap.put(cmhCursor.getLong(groupIdCol), faceTableEntryInsert);
                        insertionCandidateCount++;

                        // check if entry is in SELECTED state
                        int selectedByUser = facesCursor.getInt(selectedCol);
                        if (selectedByUser == FACE_NOT_SELECTED) {
                            deletedCandidateIds.add(facesCursor.getInt(deleteFaceIdCol));
                            continue;
                        }

                        // Selected entries are kept in Faces Table, with their group ID invalidated
                        long invalidatedGroupId = invalidateGroupId(facesDao, facesCursor, deleteFaceIdCol, deleteGroupIdCol, facesUpdateEntryList);
                        FaceTableEntry entryDel = new FaceTableEntry(facesCursor.getInt(deleteFaceIdCol),
                                facesCursor.getLong(deleteGroupIdCol),
                                facesCursor.getLong(deleteMediaIdCol),
                                facesCursor.getBlob(deleteFaceDataCol));
                        clusterMap.put(invalidatedGroupId, entryDel);
                        logMessageSuffix = logMessageSuffix + "groupId added for both insertion and deletion";
                        deletedCandidateCount++;
                    } else if (mediaIdLatest != currentGroupMediaId) {
                        // The latest image of the group has changed; update the face image for this faceId
                        String filePath = cmhCursor.getString(pathCol);
                        if (filePath == null) {
                            LogPrivacy.d(TAG, "No valid path - ignore record");
                            continue;
                        }
                        byte[] blob = getImageFace(cmhCursor.getString(posRatioCol), filePath);
                        if (blob == null) {
                            LogPrivacy.i(TAG,"Image byte[] is null");
                            // break only leaves the switch: the row keeps its old image and the
                            // debug log still runs.
                            break;
                        }
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("face_data", blob);
                        contentValues.put("media_id", mediaIdLatest);
                        facesUpdateEntryList.add(new UpdateEntry(contentValues, currentFaceId));
                        LogPrivacy.i(TAG, "Updating face image : " + mediaIdLatest);
                    }
                    break;
                default:
                    break;
            }

            if (Utils.isDebug()) {
                LogPrivacy.i(TAG, logMessageSuffix);
            }
        }
        LogPrivacy.i(TAG, "clusterMap : insertionCandidateCount  " + insertionCandidateCount + " deletedCandidateCount " + deletedCandidateCount);
        // Only the insertion count is returned; the deletion count appears only in the log.
        return insertionCandidateCount;
    }

    /**
     * Faces rows ordered by group_id for the join in createClusterMap; invalidated rows have
     * negative group ids and so come first.
     */
    @Nullable
    Cursor getPrivacyFaceCursor() {
        FacesDao facesDao = new FacesDao(mContext);
        return facesDao.getFacesData(new String[]{"_id","face_data", "media_id", "group_id", "deleted", "selected"}, null,
                null, "group_id");
    }

    /**
     * Returns one row per CMH group holding group_id, min_media_id, latest_media_id, pos_ratio and
     * data, in ascending group_id order. Groups need at least MIN_COUNT_FOR_FACE_CLUSTER distinct
     * media ids, and group 0 is excluded. Example: a group with media ids 3, 5, 5, 8, 9 has only
     * four distinct ids and is left out.
     */
    @Nullable
    Cursor getClusteredCmhGroupCursor() {
        String rawQuery = "SELECT group_id,"
                + "MIN(media_id) AS "
                + "min_media_id,media_id AS latest_media_id,pos_ratio,data"
                + " FROM "
                + "(SELECT group_id,media_id,pos_ratio,data,datetaken"
                + " FROM "
                + " FACESVIEW "
                + "ORDER BY media_id DESC) "
                + "GROUP BY (group_id) HAVING COUNT(DISTINCT(media_id)) >= " + MIN_COUNT_FOR_FACE_CLUSTER
                + " AND group_id <> " + COMMON_CLUSTER_ID
                + " AND datetaken =  MAX(datetaken)"
                + "ORDER BY group_id ASC";
        CmhFaceDao cmhFaceDao = new CmhFaceDao(mContext);
        return cmhFaceDao.getCmhDataByRawQuery(rawQuery);
    }

    /**
     * Entries built from a stored blob have no image info, so validateAndGetImageByteArray returns
     * null and they are never inserted a second time. With a non-null cvList the row is only
     * buffered until insertIntoFacesTable runs.
     */
    private void insertFromFaceTableEntry(FaceTableEntry faceTableEntry, ArrayList<ContentValues> cvList) {
        LogPrivacy.d(TAG, "no existing face for group id : " + faceTableEntry.mGroupId);
        byte[] imageByteArray = validateAndGetImageByteArray(faceTableEntry.mImageInfo);
        if (imageByteArray == null) {
            LogPrivacy.d(TAG, "image byte array is null, do not insert");
            return;
        }
        addEntry(imageByteArray, faceTableEntry.mMediaId, faceTableEntry.mGroupId, cvList);
    }

    /**
     * Turns the clusterMap from createClusterMap into buffered inserts (cvList) and updates
     * (faceUpdateEntryList); nothing is written here. Clustering is needed only when the map has a
     * negative key, because only then could a new CMH group be the same person as an existing
     * deleted face.
     */
    void updateOrInsertCandidates(FaceEngineWrapper faceEngineWrapper, Map<Long, FaceTableEntry> clusterMap,
                                 ArrayList<ContentValues> cvList, ArrayList<UpdateEntry> faceUpdateEntryList) {
        LogPrivacy.d(TAG, "updateOrInsertCandidates(): start");
        // If no deleted group , there is no possibility of duplicate insertions and hence - do not even perform clustering
        if (getDeletedFaceGroupIdFromCluster(clusterMap.keySet()) == NO_DELETED_GROUP) {
            LogPrivacy.d(TAG, "No deleted group ; insert all items directly without clustering");
            for (Long groupId : clusterMap.keySet()) {
                FaceTableEntry faceTableEntry = clusterMap.get(groupId);
                // Every candidate is inserted; in this branch all keys are positive CMH group ids
                // that carry path and rect info.
                insertFromFaceTableEntry(faceTableEntry, cvList);
            }
            return;
        } else {
            // Clustering required
            HashMap<Long, ArrayList<FaceManager.FaceInputObject>> clusterMapInput = new HashMap<>();
            for (Map.Entry<Long, FaceTableEntry> entry : clusterMap.entrySet()) {
                long key = entry.getKey();
                FaceTableEntry value = entry.getValue();
                LogPrivacy.d(TAG, "processing Group ids " + key);
                if (value == null) {
                    continue;
                }
                byte[] imageByteArray = value.mImageByteArray;
                if (imageByteArray != null) {
                    addEntryToMap(clusterMapInput, key, new FaceManager.FaceInputObject(imageByteArray));
                } else if (isValidImageInfo(value.mImageInfo)) {
                    addEntryToMap(clusterMapInput, key, new FaceManager.FaceInputObject(value.mImageInfo[IMAGE_PATH_INDEX],
                                      ImageUtils.stringToRectF(value.mImageInfo[IMAGE_FACE_RECT_INDEX])));
                } else {
                    LogPrivacy.d(TAG, "invalid entry; skipping Group id " + key +  " for clustering");
                }
            }
            // extra faces of the invalidated faces are used for clustering as well
            ArrayList<Integer> faceIds = getInvalidatedFaceIds(clusterMap);
            InternalFacesDao internalFacesDao = new InternalFacesDao(mContext);
            // The result maps a cluster key to the group ids placed in that cluster; a null result
            // leaves both output lists unchanged.
            Map<Integer, List<Long>> resultMap = faceEngineWrapper.getClusters(clusterMapInput,
                    internalFacesDao.getExtraFacesForFaceIds(faceIds));
            if (resultMap == null) {
                LogPrivacy.e(TAG, "Result not valid,resultMap is null");
                return;
            }
            if (Utils.isDebug()) {
                // printing clusters list
                LogPrivacy.i(TAG, "Clustering Result");
                for (Map.Entry cluster : resultMap.entrySet()) {
                    LogPrivacy.i(TAG, "cluster no : " + cluster.getKey() +
                            ", Group id list : " + Arrays.toString(((List<Long>)cluster.getValue()).toArray()));
                }
            }
            // process the clusters / iterating through clusters
            for (Map.Entry<Integer, List<Long>> entry : resultMap.entrySet()) {
                List<Long> groupIds = entry.getValue();

                // cluster size is one or has no ID - ignore
                if (groupIds.size() == 1 || (entry.getKey() == COMMON_CLUSTER_ID)) {
                    FaceTableEntry faceTableEntryInsert;
                    for (Long groupId : groupIds) {
                        // deleted groups will already exist in Faces table ; so do not add them
                        if (isDeletedGroup(groupId)) {
                            LogPrivacy.d(TAG, "Entry is from faces table - need not insert again");
                            continue;
                        }
                        // since, the entry was not available in Faces - find it from clusterMap
                        faceTableEntryInsert = clusterMap.get(groupId);
                        insertFromFaceTableEntry(faceTableEntryInsert, cvList);
                    }
                } else {
                    // As per Algo for updating the deleted groupId with the active one
                    // check the result should not be same
                    if (!isValidClusterForUpdate(groupIds)) {
                        continue;
                    }
                    // Deleted ids are negative, so minId is the invalidated Faces row and maxId
                    // the active CMH group. Example: [-7, 42] gives minId -7 and maxId 42, and row
                    // 7 is updated to group 42 with deleted reset to 0.
                    long minId = Math.min(groupIds.get(0), groupIds.get(1));
                    long maxId = Math.max(groupIds.get(0), groupIds.get(1));
                    FaceTableEntry entryTobeUpdated = clusterMap.get(maxId);
                    // The new face_data is cropped from the active group's image; if cropping
                    // fails the deleted row is left as it is.
                    byte[] blob = validateAndGetImageByteArray(entryTobeUpdated.mImageInfo);
                    if (blob == null) {
                        LogPrivacy.d(TAG, "image byte array is null, do not insert");
                        continue;
                    }
                    // Update the deleted face entry with the active group
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("group_id", entryTobeUpdated.mGroupId);
                    contentValues.put("media_id", entryTobeUpdated.mMediaId);
                    contentValues.put("face_data", blob);
                    contentValues.put("deleted", FACE_EXIST);
                    // The update targets the Faces id of the deleted entry, so that face keeps its
                    // id and the ImageFaces rows that refer to it.
                    faceUpdateEntryList.add(new UpdateEntry(contentValues, clusterMap.get(minId).mId));
                    LogPrivacy.d(TAG, "group id "+ clusterMap.get(minId).mId + " and " + entryTobeUpdated.mGroupId + " having same face, updated entry in DB");
                }
            }
        }
        LogPrivacy.d(TAG, "updateOrInsertCandidates(): end");
    }

    /**
     * Exactly two ids with exactly one negative pass. Example: [5, -3] passes, while [-3, -4] and
     * [5, 6] fail.
     */
    private boolean isValidClusterForUpdate(List<Long> clusterGroupIds) {
        // As per Algo for updating the deleted groupId with the active one
        // check the result should not be same
        if (clusterGroupIds.size() != VALID_GROUP_SIZE) {
            return false;
        }
        // exactly one of them has to be a deleted group
        return (!isDeletedGroup(clusterGroupIds.get(0)) && isDeletedGroup(clusterGroupIds.get(1)))
                || (isDeletedGroup(clusterGroupIds.get(0)) && !isDeletedGroup(clusterGroupIds.get(1)));
    }

    /**
     * Crops the group's face and inserts it into Faces right away, because addEntry gets a null
     * list. Returns false for a null path or when no blob can be made; the bitmap is recycled on
     * both the failing and the succeeding path.
     */
    private boolean checkAndInsertEntry(Cursor cmhCursor,
                                        int mediaIdCol,
                                        int groupIdCol,
                                        int pathCol,
                                        int posRatioCol) {
        LogPrivacy.d(TAG, "checkAndInsertEntry: start");
        RectF rect = ImageUtils.stringToRectF(cmhCursor.getString(posRatioCol));

        String filePath = cmhCursor.getString(pathCol);
        if (filePath == null) {
            LogPrivacy.d(TAG, "No valid path - ignore record");
            return false;
        }
        // The crop may give null; getBytes then gets null, and a null blob leads to the "No valid
        // face" branch below.
        Bitmap bitmap = ImageUtils.decodeFaceByCropBitmap(filePath, sBitmapOptions, rect);
        LogPrivacy.d(TAG, "------------------------------------------");
        LogPrivacy.d(TAG, "MediaID: " + cmhCursor.getLong(mediaIdCol) + ", GroupId: " + cmhCursor.getLong(groupIdCol));
        LogPrivacy.d(TAG, "------------------------------------------");
        byte[] blob = ImageUtils.getBytes(bitmap, PrivacySuggestionConstants.IMAGE_DOWNSCALE_THRESHOLD);
        if (blob == null) {
            LogPrivacy.d(TAG, "No valid face - ignore record");
            if (bitmap != null) {
                bitmap.recycle();
            }
            return false;
        }
        LogPrivacy.d(TAG, "blob size " + blob.length);
        addEntry(blob, cmhCursor.getLong(mediaIdCol),
                cmhCursor.getLong(groupIdCol), null);

        if (bitmap != null) {
            bitmap.recycle();
        }
        LogPrivacy.d(TAG, "checkAndInsertEntry: end");
        return true;
    }

    /**
     * With a null cvList the row goes straight into Faces, and an SQLiteException is only logged.
     * With a list, the row is buffered for one bulk insert through insertIntoFacesTable.
     */
    private void addEntry(@NonNull byte[] blob, long mediaId, long groupId, ArrayList<ContentValues> cvList) {
        LogPrivacy.d(TAG, "add entry");
        ContentValues faceTuple = new ContentValues();
        faceTuple.put("face_data", blob);
        faceTuple.put("group_id", groupId);
        faceTuple.put("media_id", mediaId);
        if (cvList != null) {
            cvList.add(faceTuple);
        } else {
            try {
                FacesDao facesDao = new FacesDao(mContext);
                facesDao.insert(faceTuple);
            } catch (SQLiteException sqe) {
                LogPrivacy.e(TAG, "Failed to add a record into Faces table");
                sqe.printStackTrace();
            }
        }
    }

    /**
     * groupIdToFaceIdMap maps group id to face id, as built by populateHashMap.
     */
    ArrayList<ContentValues> getClusteredSuggestions(HashMap<Long, Integer> groupIdToFaceIdMap,
                                                     List<Long> insertedGroupIds) {
        // For each CMH row of the given group ids, pairs its media id with the face id of its
        // group to build an ImageFaces suggestion; rows whose group has no face id are skipped.
        // Returns null, not an empty list, when the cursor is null or empty, and
        // insertIntoImageFace accepts that null.
        LogPrivacy.d(TAG, "getClusteredSuggestions START");
        ArrayList<ContentValues> clusteredSuggestionList = null;
        int filterMediaIdCol;
        int groupIdFilterCol;
        int cmhTotalCount;
        // One timestamp in seconds is shared by every row built in this call.
        long timestamp = System.currentTimeMillis() / 1000;

        CmhFaceDao cmhFaceDao = new CmhFaceDao(mContext);

        try (Cursor cmhFaceCursor = cmhFaceDao.getClusteredCmhData(insertedGroupIds);) {
            if ((cmhFaceCursor != null) && cmhFaceCursor.moveToFirst()) {
                filterMediaIdCol = cmhFaceCursor.getColumnIndex("media_id");
                groupIdFilterCol = cmhFaceCursor.getColumnIndex("group_id");
                clusteredSuggestionList = new ArrayList<>();
                do {
                    // get mediaId ,get faceId from group,
                    long mediaId = cmhFaceCursor.getLong(filterMediaIdCol);
                    // now get faceid and make pair
                    long groupId = cmhFaceCursor.getLong(groupIdFilterCol);
                    long validFaceId = getFaceId(groupId, groupIdToFaceIdMap);
                    if (Utils.isDebug()) {
                        LogPrivacy.i(TAG, "adding suggestion - mediaId:" + mediaId + ", groupId:" + groupId +
                                        ", faceId: " + validFaceId);
                    }
                    if (validFaceId != INVALID_FACEID) {
                        ContentValues cv = populateContentValues(mediaId, validFaceId, timestamp);
                        clusteredSuggestionList.add(cv);
                    }
                } while (cmhFaceCursor.moveToNext());
            }
            // The count is read after the loop, and is 0 when the cursor is null.
            cmhTotalCount = (cmhFaceCursor != null) ? cmhFaceCursor.getCount() : 0;
            LogPrivacy.i(TAG, "cmhFaceCursor count : " + cmhTotalCount);
        }
        LogPrivacy.d(TAG, "getClusteredSuggestions END");
        return clusteredSuggestionList;
    }

    /**
     * Builds ImageFaces suggestions from a clustering result. In each cluster except the common
     * one, the first negative id gives the face, and every other positive value in the cluster is
     * used as a media id. Example: cluster [-7, 120, 130] with -7 mapped to face 7 gives the rows
     * (120, 7) and (130, 7).
     */
    ArrayList<ContentValues> processCurrentCluster(Map<Integer, List<Long>> resultMap, HashMap<Long, Integer> groupIdToFaceIdMap) {
        LogPrivacy.d(TAG, "processCurrentCluster() START");
        long timestamp = System.currentTimeMillis() / 1000;

        ArrayList<ContentValues> suggestionList = new ArrayList<>();
        for (Map.Entry<Integer, List<Long>> currentCluster : resultMap.entrySet()) {
            if (currentCluster.getKey() == COMMON_CLUSTER_ID) {
                continue;
            }
            List<Long> clusterGroupIds = currentCluster.getValue();
            // Only the first negative id in the list is used; any further negatives are dropped by
            // the "<= 0" check below.
            long deletedGroupId = getDeletedFaceGroupIdFromCluster(clusterGroupIds);
            if (deletedGroupId == NO_DELETED_GROUP) {
                LogPrivacy.d(TAG, "Cluster does not contain a valid face group");
                continue;
            }
            long validFaceId = getFaceId(deletedGroupId, groupIdToFaceIdMap);
            if (validFaceId == INVALID_FACEID) {
                continue;
            }
            // return the current suggestions
            for (long mediaId : clusterGroupIds) {
                if (mediaId == deletedGroupId || mediaId <= 0) {
                    // do not create suggestion for the deleted face group and remove all entries with group Id < 0
                    continue;
                }
                if (Utils.isDebug()) {
                    LogPrivacy.i(TAG, "UnClustered suggestions - mediaId:" + mediaId + ", groupId:" + deletedGroupId +
                            ", faceId: " + validFaceId);
                }
                ContentValues cvClustered = populateContentValues(mediaId, validFaceId, timestamp);
                suggestionList.add(cvClustered);
            }
        }

        return suggestionList;
    }

    /**
     * Returns the first negative id in iteration order; for a HashMap key set that order is
     * unspecified, so with several negatives any of them may come back.
     */
    private long getDeletedFaceGroupIdFromCluster(Collection<Long> clusterGroupIds) {
        for (Long groupId : clusterGroupIds) {
            if (isDeletedGroup(groupId)) {
                return groupId;
            }
        }
        return NO_DELETED_GROUP;
    }

    /**
     * A null or empty list only logs; otherwise all rows go in through one bulk insert.
     */
    void insertIntoImageFace(ArrayList<ContentValues> contentValuesList) {
        LogPrivacy.d(TAG, "insertIntoImageFace START");
        if ((contentValuesList != null) && !contentValuesList.isEmpty()) {
            ImageFacesDao imageFacesDao = new ImageFacesDao(mContext);
            imageFacesDao.bulkInsert(contentValuesList);
            LogPrivacy.d(TAG, "insertIntoImageFace END");
        } else {
            LogPrivacy.d(TAG, "null or empty suggestions list: " + contentValuesList);
        }
    }

    void insertIntoFacesTable(ArrayList<ContentValues> contentValuesList) {
        LogPrivacy.i(TAG, "insertIntoFacesTable START");
        if (contentValuesList != null && !contentValuesList.isEmpty()) {
            FacesDao facesDao = new FacesDao(mContext);
            facesDao.bulkInsert(contentValuesList);
            LogPrivacy.i(TAG, "insertIntoFacesTable END");
        } else {
            LogPrivacy.d(TAG, "null or empty contentValuesList " + contentValuesList);
        }
    }

    /**
     * Updates run in list order, each against the Faces row of its face id, so a queued
     * invalidation and a later refresh of the same face are both applied in sequence; the list
     * must not be null.
     */
    void updateFacesTable(ArrayList<UpdateEntry> updateEntryList) {
        LogPrivacy.i(TAG, "updateFacesTable START");
        FacesDao facesDao = new FacesDao(mContext);
        for (UpdateEntry updateEntry : updateEntryList) {
            LogPrivacy.d(TAG, "updating value " + updateEntry.mContentValues.toString() + " face id: " + updateEntry.mFaceId);
            facesDao.updateFaceTable(updateEntry.mContentValues, updateEntry.mFaceId);
        }
        LogPrivacy.i(TAG, "updateFacesTable END");
    }

    /**
     * Maps every Faces group_id to its _id, including the negative ids of invalidated rows; if two
     * rows share a group id, the later row wins.
     */
    HashMap<Long, Integer> populateHashMap() {
        LogPrivacy.d(TAG, "populateHashMap START");
        HashMap<Long, Integer> groupIdToFaceIdMap = new HashMap<>();
        // populate map; <groupId ,  faceId>
        FacesDao facesDao = new FacesDao(mContext);
        try (Cursor facesCursor = facesDao.getFacesData(new String[]{"_id", "group_id"}, null, null, null);) {
            if (facesCursor != null && facesCursor.getCount() > 0) {
                while (facesCursor.moveToNext()) {
                    int faceID = facesCursor.getInt(facesCursor.getColumnIndex("_id"));
                    long groupId = facesCursor.getLong(facesCursor.getColumnIndex("group_id"));
                    LogPrivacy.d(TAG, "putting to map: groupId : " + groupId + " and  faceId : " + faceID);
                    groupIdToFaceIdMap.put(groupId, faceID);
                }
            }
        }
        LogPrivacy.d(TAG, "populateHashMap END");
        return groupIdToFaceIdMap;
    }

    /**
     * Counts of ImageFaces media per group id, read as ints; a repeated group id keeps the last
     * count read.
     */
    public HashMap<Integer, Integer> mapFaceGroupIdWithCount() {
        HashMap<Integer, Integer> imageFaceMap = new HashMap<>();
        int groupId;
        int mediaIdCount;
        ImageFacesDao imageFacesDao = new ImageFacesDao(mContext);
        try (Cursor imageFaceCountCursor = imageFacesDao.getGroupIdMediaIdCountCursor();) {
            if (imageFaceCountCursor != null && imageFaceCountCursor.getCount() > 0) {
                int imageCountIndex = imageFaceCountCursor.getColumnIndex("image_count");
                int groupIdIndex = imageFaceCountCursor.getColumnIndex("group_id");
                while (imageFaceCountCursor.moveToNext()) {
                    mediaIdCount = imageFaceCountCursor.getInt(imageCountIndex);
                    groupId = imageFaceCountCursor.getInt(groupIdIndex);
                    imageFaceMap.put(groupId, mediaIdCount);
                }
            }
        }
        // To display the whole map
        imageFaceMap.forEach((key, value) -> LogPrivacy.d(TAG, "groupId : mediaIdCount - " + key + " : " + value.toString()));
        return imageFaceMap;
    }

    /**
     * Same mapping as mapFaceGroupIdWithCount, built from the CMH counts.
     */
    public HashMap<Integer, Integer> mapCmhGroupIdWithCount() {
        HashMap<Integer, Integer> cmhMap = new HashMap<>();
        int groupId;
        int mediaIdCount;
        CmhFaceDao cmhFaceDao = new CmhFaceDao(mContext);
        try (Cursor cmhImageCountCursor = cmhFaceDao.getGroupIdMediaIdCountCursor();) {
            if (cmhImageCountCursor != null && cmhImageCountCursor.getCount() > 0) {
                int imageCountIndex = cmhImageCountCursor.getColumnIndex("image_count");
                int groupIdIndex = cmhImageCountCursor.getColumnIndex("group_id");
                while (cmhImageCountCursor.moveToNext()) {
                    mediaIdCount = cmhImageCountCursor.getInt(imageCountIndex);
                    groupId = cmhImageCountCursor.getInt(groupIdIndex);
                    cmhMap.put(groupId, mediaIdCount);
                }
            }
        }
        // To display the whole map
        cmhMap.forEach((key, value) -> LogPrivacy.d(TAG, "groupid : mediaIdCount - " + key + " : " + value.toString()));
        return cmhMap;
    }

    /**
     * One ImageFaces row; the column name "face_analysed__time" is used exactly as the table
     * defines it.
     */
    private ContentValues populateContentValues(long mediaId, long validFaceId, long timestamp) {
        LogPrivacy.d(TAG, "populateContentValues START");
        LogPrivacy.d(TAG, "mediaId : " + mediaId + " faceId : " + validFaceId);
        ContentValues imageFacesCV = new ContentValues();
        imageFacesCV.put("media_id", mediaId);
        imageFacesCV.put("face_id", validFaceId);
        imageFacesCV.put("face_analysed__time", timestamp);
        LogPrivacy.d(TAG, "populateContentValues END");
        return imageFacesCV;
    }

    // This method returns faceId from groupIdToFaceIdMap if groupId exist in it
    // Returns INVALID_FACEID otherwise
    private int getFaceId(long groupId, HashMap<Long, Integer> groupIdToFaceIdMap) {
        // getOrDefault gives INVALID_FACEID for an unknown group id, and the Integer is unboxed to
        // int.
        int faceIdFromMap = groupIdToFaceIdMap.getOrDefault(groupId, INVALID_FACEID);
        LogPrivacy.d(TAG, "getFaceId from map for groupId : " + groupId + " faceId : " + faceIdFromMap);
        return faceIdFromMap;
    }

    // invalidGroupId = -1 * faceId, by this the groupId is always deleted.
    // No need to find min groupId to generate invalidGroupId.
    // Do not delete the entry from Faces Table, even if the CMH group has become inactive.
    private long invalidateGroupId(FacesDao facesDao,
                                   Cursor facesCursor,
                                   int deleteFaceIdCol,
                                   int deleteGroupIdCol,
                                   ArrayList<UpdateEntry> facesUpdateEntryList) {
        // Only queues the change; the Faces row stays as it is until updateFacesTable runs.
        // Example: face id 7 queues deleted=1 and group_id -7, and -7 is returned as the
        // clusterMap key.
        LogPrivacy.i(TAG, "invalidateGroupId() START");
        long existingGroupId = facesCursor.getLong(deleteGroupIdCol);
        if (isDeletedGroup(existingGroupId)) {
            LogPrivacy.i(TAG, "Already invalidated ; returning");
            return existingGroupId;
        }

        int existingFaceId = facesCursor.getInt(deleteFaceIdCol);
        // The multiplication uses a long literal, so the product is computed in long.
        long invalidGroupId = (existingFaceId * -1L);
        ContentValues cv = new ContentValues();
        cv.put("deleted", FACE_DELETED);
        cv.put("group_id", invalidGroupId);
        facesUpdateEntryList.add(new UpdateEntry(cv, existingFaceId));
        LogPrivacy.d(TAG, "invalidating group id for Face Table id  : " + existingFaceId + ", old group id : " + existingGroupId);
        LogPrivacy.i(TAG, "invalidateGroupId() END");
        return invalidGroupId;
    }

    // Delete the given face ids from Faces table
    int deleteFaces(ArrayList<Integer> deletedCandidateList) {
        // Builds one placeholder per id. Example: [3, 8] gives "_id IN(?,?)" with the args {"3",
        // "8"}. An empty list runs no query and returns 0.
        LogPrivacy.i(TAG, "deleteFaces START");
        int countDeletedFaces = 0;
        LogPrivacy.i(TAG, "deleteFaces :: Face Ids to delete= " + deletedCandidateList);
        if (deletedCandidateList.size() > 0) {
            FacesDao facesDao = new FacesDao(mContext);
            String whereClause;
            ArrayList<String> questionMarks = new ArrayList<>();
            String[] whereArgs = new String[deletedCandidateList.size()];
            for (int i = 0; i < deletedCandidateList.size(); i++) {
                questionMarks.add("?");
                whereArgs[i] = String.valueOf(deletedCandidateList.get(i));
            }
            whereClause = "_id IN" + "(" + TextUtils.join(",", questionMarks) + ")";
            countDeletedFaces = facesDao.deleteFromFaceTable(whereClause, whereArgs);
            LogPrivacy.i(TAG, "Number of Face Ids deleted = " + countDeletedFaces);
            LogPrivacy.d(TAG, "deleteFaces END");
        }
        return countDeletedFaces;
    }

    /**
     * Function to get the sync status of CMH FACES i.e. the total count, the max of _mediaId of the data
     * and the pending count.
     */
    public int[] getSyncStatusFromCmh() {
        // Returns {totalCount, maxMediaId, pendingCount} in the index order that
        // isSyncFacesRequired and the updateSync methods read, or null when the count cursor is
        // null or empty.
        LogPrivacy.i(TAG, "getSyncStatusFromCmh(): START");
        int totalCount;
        int maxMediaId;
        int pendingCount = 0;
        int[] syncInfoArray = null;
        String[] projection = new String[] { "COUNT(*) as totalCount", "MAX(media_id) as maxMediaId" };

        // Sending null as "selection" parameter ultimately
        // returns all the records from the CMH table
        CmhFaceDao cmhFaceDao = new CmhFaceDao(mContext);
        try (Cursor cmhCountCursor = cmhFaceDao.getCmhData(projection, null, null, null);) {
            if ((cmhCountCursor != null) && cmhCountCursor.moveToFirst()) {
                totalCount = cmhCountCursor.getInt(cmhCountCursor.getColumnIndex("totalCount"));
                maxMediaId = cmhCountCursor.getInt(cmhCountCursor.getColumnIndex("maxMediaId"));
                pendingCount = cmhFaceDao.getFaceServicePendingCount(mContext);
                syncInfoArray = new int[] { totalCount, maxMediaId, pendingCount };
                LogPrivacy.i(TAG, "cmhTotalCount: " + totalCount + ", cmhMaxMediaID: " + maxMediaId
                        + ", pendingImageCount: " + pendingCount);
            }
        }
        LogPrivacy.i(TAG, "getSyncStatusFromCmh(): END");
        return syncInfoArray;
    }

    /**
     * Returns null while the user is locked. Otherwise returns five values in the order
     * totalCount, maxMediaId, pendingCount, latestMediaId, unprocessedImages, with -1 for any key
     * never written.
     */
    public int[] getLastSyncStatusFromSp() {
        SharedPreferences sp;
        if (Utils.isUserLocked(mContext)) {
            return null;
        }
        sp = mContext.getSharedPreferences("sync_status", Context.MODE_PRIVATE);
        int[] syncStatusArray = new int[] { sp.getInt("totalCount", -1),
                                            sp.getInt("maxMediaId", -1),
                                            sp.getInt("pendingCount", -1),
                                            sp.getInt("latestMediaId", -1),
                                            sp.getInt("unprocessedImages",-1) };
        LogPrivacy.i(TAG, "Shared Preference values - "+ Arrays.toString(syncStatusArray));
        return syncStatusArray;
    }

    /**
     * A Faces resync is needed when either array is malformed or any of the first three counters
     * differ. Example: on first run the stored values are -1, which never equals a count of zero
     * or more, so the result is true.
     */
    public boolean isSyncFacesRequired(int[] cmhSyncInfo, int[] spSyncInfo) {
        return (SyncStatus.isValidCmhSyncStatusObject(cmhSyncInfo) == false
                || SyncStatus.isValidSpSyncStatusObject(spSyncInfo) == false
                || spSyncInfo[0] != cmhSyncInfo[0]      // totalCount
                || spSyncInfo[1] != cmhSyncInfo[1]      // maxMediaId
                || spSyncInfo[2] != cmhSyncInfo[2]);    // pendingCount
    }

    /**
     * ImageFaces need syncing when the stored latestMediaId is behind the CMH max media id, or
     * when the pending counts differ. Example: stored 120 against CMH 130 gives true.
     */
    public boolean isSyncImageFacesRequired(int[] cmhSyncInfo, int[] spSyncInfo) {
        return (SyncStatus.isValidCmhSyncStatusObject(cmhSyncInfo) == false
                || SyncStatus.isValidSpSyncStatusObject(spSyncInfo) == false
                || (spSyncInfo[3] < cmhSyncInfo[1])     // latestMediaId < cmhMaxMediaId
                || (spSyncInfo[4] != cmhSyncInfo[2]));  // unprocessedImages != cmhPendingCount
    }

    /**
     * Only the array lengths are checked: 3 for the CMH status and 5 for the stored preference
     * status.
     */
    static final class SyncStatus {
        static final boolean isValidCmhSyncStatusObject(int[] syncStatus) {
            LogPrivacy.i(TAG, "CMH syncStatus array: "+ Arrays.toString(syncStatus));
            return (syncStatus != null && syncStatus.length == 3);
        }

        static final boolean isValidSpSyncStatusObject(int[] syncStatus) {
            LogPrivacy.i(TAG, "SP syncStatus array: "+ Arrays.toString(syncStatus));
            return (syncStatus != null && syncStatus.length == 5);
        }
    }

    /**
     * Function to be called after all the sync operations are complete.
     * This function updates the sync_status file with the CMH status
     * @param cmhSyncInfo CMH sync status array
     */
    public void updateSyncFacesStatusToSp(int[] cmhSyncInfo) {
        // Writes only the three Faces counters; apply() updates the in-memory preferences at once
        // and writes them to disk in the background.
        LogPrivacy.d(TAG, "updateSyncFacesStatusToSp(): START");
        SharedPreferences syncSharedPref;

        if (Utils.isUserLocked(mContext)) {
            return;
        }

        if (SyncStatus.isValidCmhSyncStatusObject(cmhSyncInfo) == false) {
            return;
        }

        syncSharedPref = mContext.getSharedPreferences("sync_status", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = syncSharedPref.edit();
        editor.putInt("totalCount", cmhSyncInfo[0]);
        editor.putInt("maxMediaId", cmhSyncInfo[1]);
        editor.putInt("pendingCount", cmhSyncInfo[2]);
        //Commit the edits!
        editor.apply();
        LogPrivacy.d(TAG, "updateSyncFacesStatusToSp(): END");
    }

    /**
     * Stores the CMH max media id and pending count under the keys that isSyncImageFacesRequired
     * reads at indexes 3 and 4.
     */
    public void updateSyncImageFacesStatusToSp(int[] cmhSyncInfo) {
        LogPrivacy.d(TAG, "updateSyncImageFacesStatusToSp(): START");
        SharedPreferences spSyncImageFaces;

        if (Utils.isUserLocked(mContext)) {
            return;
        }

        if (SyncStatus.isValidCmhSyncStatusObject(cmhSyncInfo) == false) {
            return;
        }

        spSyncImageFaces = mContext.getSharedPreferences("sync_status", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spSyncImageFaces.edit();
        editor.putInt("latestMediaId", cmhSyncInfo[1]);
        editor.putInt("unprocessedImages", cmhSyncInfo[2]);
        //Commit the edits!
        editor.apply();
        LogPrivacy.d(TAG, "updateSyncImageFacesStatusToSp(): END");
    }

    /**
     * Removes invalidated rows the user never selected, with the args "1" and "0"; selected
     * invalidated rows stay.
     */
    public int deleteUnusedFaces() {
        FacesDao facesDao = new FacesDao(mContext);
        return facesDao.deleteFromFaceTable("deleted = ?" + " AND " + "selected = ?",
                new String[]{String.valueOf(FACE_DELETED), String.valueOf(FACE_NOT_SELECTED)});
    }

    /**
     * A null selection deletes every row of the Faces table.
     */
    private int clearFacesTable() {
        FacesDao facesDao = new FacesDao(mContext);
        return facesDao.deleteFromFaceTable(null, null);
    }

    /**
     * With an empty CMH, the Faces rows and the sync status are cleared; otherwise the rows are
     * kept and only each one's selected flag is reset to FACE_NOT_SELECTED. A null CMH cursor
     * changes nothing.
     */
    public void handleSetupNotCompleted() {
        LogPrivacy.i(TAG, "Handling Setup not completed case");
        // Fetch all the data from Cmh table
        CmhFaceDao cmhFaceDao = new CmhFaceDao(mContext);
        try (Cursor cmhCursor = cmhFaceDao.getAllCmhFaceData()) {
            if (cmhCursor != null) {
                // If cmh is empty
                if (cmhCursor.getCount() == 0) {
                    LogPrivacy.i(TAG, "CMH face count is 0, Hence clearing Faces table");
                    // Delete the sync status preferences
                    Utils.removeFromSp(mContext, "sync_status");
                    clearFacesTable();
                } else {
                    LogPrivacy.i(TAG, "Faces available in CMH, Reset selection in Faces table");
                    // If cmh is not empty
                    ContentValues cv = new ContentValues(); // init ContentValues
                    cv.put("selected", FACE_NOT_SELECTED);
                    FacesDao facesDao = new FacesDao(mContext);
                    facesDao.updateFaceTable(cv,
                            null,
                            null);
                }
            }
        }
    }

    /**
     * Returns null for a missing path or rect, and also when the crop yields no usable bytes; the
     * bitmap is recycled either way.
     */
    private byte[] validateAndGetImageByteArray(String[] imageInfo) {
        LogPrivacy.d(TAG, "validateAndGetImageByteArray() START");
        byte[] blob;

        if (!isValidImageInfo(imageInfo)) {
            LogPrivacy.d(TAG, "invalid image path or face rect");
            return null;
        }

        RectF rect = ImageUtils.stringToRectF(imageInfo[IMAGE_FACE_RECT_INDEX]);
        Bitmap bitmap = ImageUtils.decodeFaceByCropBitmap(imageInfo[IMAGE_PATH_INDEX], sBitmapOptions, rect);
        blob = ImageUtils.getBytes(bitmap, PrivacySuggestionConstants.IMAGE_DOWNSCALE_THRESHOLD);
        if (bitmap != null) {
            bitmap.recycle();
        }
        LogPrivacy.d(TAG, "validateAndGetImageByteArray() END");
        return blob;
    }

    /**
     * Example: {"/path/img.jpg", rectString} passes, while null, a length-1 array or an array with
     * a null element fails.
     */
    private boolean isValidImageInfo(String[] imageInfo) {
        return (imageInfo != null) && (imageInfo.length == IMAGE_INFO_ARRAY_SIZE) && (imageInfo[IMAGE_PATH_INDEX] != null) && (imageInfo[IMAGE_FACE_RECT_INDEX] != null);
    }

    /**
     * Groups ImageFaces rows into face id to set of media ids; a media id repeated for the same
     * face collapses into one set element.
     */
    public Map<Integer, HashSet<Long>> getFaceIdToMediaIdsMapping() {
        LogPrivacy.d(TAG, "getFaceIdToMediaIdsMapping() START");
        Map<Integer, HashSet<Long>> faceIdMediaIdMap = new HashMap<>();
        ImageFacesDao imageFacesDao = new ImageFacesDao(mContext);
        try (Cursor cursor = imageFacesDao.getAllData()) {
            if (cursor != null) {
                int facesCol = cursor.getColumnIndex("face_id");
                int mediaIdCol = cursor.getColumnIndex("media_id");
                while (cursor.moveToNext()) {
                    int faceId = cursor.getInt(facesCol);
                    long mediaId = cursor.getLong(mediaIdCol);
                    if (faceIdMediaIdMap.containsKey(faceId) && faceIdMediaIdMap.get(faceId) != null) {
                        faceIdMediaIdMap.get(faceId).add(mediaId);
                    } else {
                        HashSet<Long> mediaIdList = new HashSet<>();
                        mediaIdList.add(mediaId);
                        faceIdMediaIdMap.put(faceId, mediaIdList);
                    }
                }
            }
        }
        // To display the whole map
        faceIdMediaIdMap.forEach((key, value) -> LogPrivacy.d(TAG, "faceId : mediaIds - " + key + " : " + value.toString()));
        LogPrivacy.d(TAG, "getFaceIdToMediaIdsMapping() END");
        return faceIdMediaIdMap;
    }

    /**
     * Splits deleted faces into clustering batches stored in finalBatches, each a map of group id
     * to face inputs paired with the media ids to compare against. Faces with no ProcessedImages
     * row are compared against all CMH media ids. Faces with processed history are compared
     * against the union of their still unprocessed ids. processedMediaIdsByFaceId receives the
     * surviving processed set of each face in the second group.
     */
    public void prepareFacesBatches(Set<Long> cmhMediaIdsSet, Map<Integer, Set<Long>> processedMediaIdsByFaceId, Map<Map<Long, ArrayList<FaceManager.FaceInputObject>>, Set<Long>> finalBatches) {

        Map<Long, ArrayList<FaceManager.FaceInputObject>> unProcessedFaces = new HashMap<>();
        Map<Long, ArrayList<FaceManager.FaceInputObject>> allDeletedFacesEntry = new HashMap<>();

        Set<Long> superSetMediaIdsForCurrentBatch = new HashSet<Long>(); // union of all unprocessed images in current batch of faces for which clustering is to be done

        FacesDao facesDao = new FacesDao(mContext);
        try (Cursor facesCursor =  facesDao.getAllDeletedFaceDataForSuggestion();
             Cursor processedImagesCursor = new ProcessedImagesDao(mContext).getProcessedImages()) {

            // Returns with finalBatches and processedMediaIdsByFaceId unchanged when there is
            // nothing to join.
            if (processedImagesCursor == null || facesCursor == null || facesCursor.getCount() == 0) {
                LogPrivacy.i(TAG, "processedImagesCursor or facesCursor is null/empty");
                return;
            }
            int facesColId = facesCursor.getColumnIndex("_id");
            int facesFaceDataCol = facesCursor.getColumnIndex("face_data");
            int facesGroupIdCol = facesCursor.getColumnIndex("group_id");
            int processedImagesFaceIdCol = processedImagesCursor.getColumnIndex("face_id");
            int processedImagesMediaIdListCol = processedImagesCursor.getColumnIndex("media_id_list");

            // Faces _id is joined with ProcessedImages face_id in ascending order: LEFT is a face
            // never processed, and BOTH is a face with a stored media id list.
            for (PrivacyFaceCursorJoiner.Result result :
                    new PrivacyFaceCursorJoiner(
                            facesCursor,
                            new String[] {"_id"},
                            processedImagesCursor,
                            new String[] {"face_id"},
                            PrivacyFaceCursorJoiner.JoinColumnType.LONG,
                            PrivacyFaceCursorJoiner.OrderType.ASC)) {
                switch (result) {
                    case LEFT: // faceId has no entry in processed images table yet, so all images are to be processed
                        int faceId = facesCursor.getInt(facesColId);
                        long groupId = facesCursor.getLong(facesGroupIdCol);
                        LogPrivacy.d(TAG, "Result LEFT, FaceId:GroupId - " + faceId + ":" + groupId);
                        addEntryToMap(unProcessedFaces, groupId, new FaceManager.FaceInputObject(facesCursor.getBlob(facesFaceDataCol)));
                        break;
                    case RIGHT: // processed images entry without a matching face; nothing to do
                        LogPrivacy.d(TAG, "Result RIGHT, FaceId - " + processedImagesCursor.getInt(processedImagesFaceIdCol));
                        break;
                    case BOTH: // faceId already has processed images; only the unprocessed ones are to be processed
                        faceId = facesCursor.getInt(facesColId);
                        groupId = facesCursor.getLong(facesGroupIdCol);
                        LogPrivacy.d(TAG, "Result BOTH, FaceId:GroupId - " + faceId + ":" + groupId);
                        // The stored list looks like "12, 15, 20"; removing whitespace and
                        // splitting on commas gives {12, 15, 20}.
                        String mediaIdListPerFaceId = processedImagesCursor.getString(processedImagesMediaIdListCol).replaceAll("\\s+", "");
                        String[] processedMediaIdArray = mediaIdListPerFaceId.split(",");
                        Set<Long> processedMediaIdsSet = Stream.of(processedMediaIdArray).map(Long::parseLong).collect(Collectors.toSet());
                        LogPrivacy.d(TAG, "processedMediaIdsSet :: size - " + processedMediaIdsSet.size() + ", " + processedMediaIdsSet);
                        LogPrivacy.d(TAG, "deletedMediaIdSet = processedMediaIdsSet - cmhMediaIdsSet");
                        // Example: processed {12, 15, 20} and CMH {12, 20, 31, 40} give deleted
                        // {15}, then processed {12, 20}, then unprocessed {31, 40}.
                        Set<Long> deletedMediaIdsSet = Utils.firstMinusSecondSetOperation(processedMediaIdsSet, cmhMediaIdsSet);
                        processedMediaIdsSet.removeAll(deletedMediaIdsSet); // new processedMediaIdsSet
                        LogPrivacy.d(TAG, "new processedMediaIdsSet size - " + processedMediaIdsSet.size() + ", " + processedMediaIdsSet);
                        LogPrivacy.d(TAG, "unprocessedMediaIdsSet = cmhMediaIdsSet - processedMediaIdsSet");
                        Set<Long> unProcessedMediaIdsSet = Utils.firstMinusSecondSetOperation(cmhMediaIdsSet, processedMediaIdsSet);
                        // Only faces with images left to process join a batch; their unprocessed
                        // ids widen the media set of the current batch.
                        if (!unProcessedMediaIdsSet.isEmpty()) {
                            superSetMediaIdsForCurrentBatch.addAll(unProcessedMediaIdsSet);
                            addEntryToMap(allDeletedFacesEntry, groupId, new FaceManager.FaceInputObject(facesCursor.getBlob(facesFaceDataCol)));
                            // The value stored is the set of processed media ids still
                            // present in CMH;
                            // updateOrInsertIntoProcessedImagesTable extends it and writes it
                            // back.
                            processedMediaIdsByFaceId.put(faceId, processedMediaIdsSet);
                        } else {
                            LogPrivacy.d(TAG, "all images are already processed for faceId - " + faceId);
                        }
                        break;
                    default:
                        break;
                }

                // Each joined row adds at most one key to one map, so a size reaches exactly
                // PRIVACY_BATCH_SIZE before it could pass it. A fresh map is started after each
                // put because a HashMap key must not change once it is in use.
                if (unProcessedFaces.size() == PRIVACY_BATCH_SIZE) { // complete batch assimilated, add the clustering separately so that the faces are considered separately for clustering
                    LogPrivacy.d(TAG, "add newFaces with cmhMediaIdsSet to finalBatches - " + unProcessedFaces.toString());
                    // Every batch of new faces shares the same cmhMediaIdsSet object.
                    finalBatches.put(unProcessedFaces, cmhMediaIdsSet);
                    unProcessedFaces = new HashMap<>();
                } else if (allDeletedFacesEntry.size() == PRIVACY_BATCH_SIZE) {
                    LogPrivacy.d(TAG, "add existingFaces with superSetMediaIdsForCurrentBatch to finalBatches - " + allDeletedFacesEntry.toString());
                    LogPrivacy.d(TAG, "superSetMediaIdsForCurrentBatch " + superSetMediaIdsForCurrentBatch.toString());
                    // only add the cmhIds for whom the faces are present in this batch to avoid redundant comparison
                    finalBatches.put(allDeletedFacesEntry, superSetMediaIdsForCurrentBatch);
                    allDeletedFacesEntry = new HashMap<>();
                    superSetMediaIdsForCurrentBatch = new HashSet<Long>();
                }
            }
            // add leftover faces
            if (!unProcessedFaces.isEmpty()) {
                LogPrivacy.d(TAG, "leftover new faces - " + unProcessedFaces.toString());
                finalBatches.put(unProcessedFaces, cmhMediaIdsSet);
            }

            if (!allDeletedFacesEntry.isEmpty()) {
                LogPrivacy.d(TAG, "leftover existingFaces faces - " + unProcessedFaces.toString() + "superSetMediaIdsForCurrentBatch" + superSetMediaIdsForCurrentBatch);
                finalBatches.put(allDeletedFacesEntry, superSetMediaIdsForCurrentBatch);
            }
        }
    }

    /**
     * Get the unclustered faces from CMH, keyed by media id.
     */
    public Map<Long, ArrayList<FaceManager.FaceInputObject>> getCmhMediaIdsFaceInputObjectMap() {
        // One list per CMH media id, holding every unclustered face of that image as a path plus a
        // rect.
        Map<Long, ArrayList<FaceManager.FaceInputObject>> result = new HashMap<>();
        CmhFaceDao cmhFaceDao = new CmhFaceDao(mContext);
        try (Cursor cursor = cmhFaceDao.getUnClusteredCmhData();) {
            if (cursor != null) {
                int mediaIdCol = cursor.getColumnIndex("media_id");
                int dataCol = cursor.getColumnIndex("data");
                int posRatioCol = cursor.getColumnIndex("pos_ratio");
                while (cursor.moveToNext()) {
                    long mediaId = cursor.getLong(mediaIdCol);
                    RectF rectF = ImageUtils.stringToRectF(cursor.getString(posRatioCol));
                    addEntryToMap(result, mediaId, new FaceManager.FaceInputObject(cursor.getString(dataCol), rectF));
                }
            }
        }
        return result;
    }

    /**
     * For each group, finds its face id, joins that face's processed set with the media ids of
     * this batch, and writes the result back. Faces already in processedMediaIdsByFaceId are
     * updated; others are inserted and then recorded in the map, so a later call in the same run
     * updates them.
     */
    public void updateOrInsertIntoProcessedImagesTable(Set<Long> groupIdsSetTobeUpdated, Set<Long> mediaIdsFromCurrentBatch, HashMap<Long, Integer> groupIdToFaceIdMapUpdated, Map<Integer, Set<Long>> processedMediaIdsByFaceId) {
        ProcessedImagesDao processedImagesDao = new ProcessedImagesDao(mContext);
        LogPrivacy.d(TAG, mediaIdsFromCurrentBatch.size() + " media ids processed in current batch - " + mediaIdsFromCurrentBatch);

        for (Long groupIdToBeUpdated: groupIdsSetTobeUpdated) {
            int currentFaceId = getFaceId(groupIdToBeUpdated, groupIdToFaceIdMapUpdated);
            // The set taken from the map is changed in place by addAll, so the map sees the new
            // ids too.
            Set<Long> combinedSet = processedMediaIdsByFaceId.get(currentFaceId);
            if (combinedSet == null) {
                combinedSet = new HashSet<>();
            }

            LogPrivacy.d(TAG, "faceId - " + currentFaceId + ", size " + combinedSet.size() + " processed media Id list - " + combinedSet);
            // add the media Ids processed in the current batch
            combinedSet.addAll(mediaIdsFromCurrentBatch);

            String[] combinedMediaIdString = {combinedSet.toString()};
            // Strips the brackets from Set.toString. Example: [12, 20, 31] becomes "12, 20, 31",
            // and prepareFacesBatches removes the spaces again when it reads the list.
            String mediaIdList = combinedMediaIdString[0].substring(1, combinedMediaIdString[0].length() - 1);
            LogPrivacy.d(TAG, "faceId - " + currentFaceId + ", size - " + combinedSet.size() + ", updated media Id list - " + combinedSet);
            ContentValues contentValues = new ContentValues();
            contentValues.put("face_id", currentFaceId);
            contentValues.put("media_id_list", mediaIdList);
            // A failed insert or update is logged and the loop goes on with the next group.
            try {
                if (processedMediaIdsByFaceId.containsKey(currentFaceId)) {
                    processedImagesDao.updateProcessedImagesTable(contentValues, "face_id = ?", new String[] {String.valueOf(currentFaceId)});
                } else {
                    processedMediaIdsByFaceId.put(currentFaceId, combinedSet);
                    processedImagesDao.insert(contentValues);
                }
            } catch (SQLiteException sqe) {
                LogPrivacy.e(TAG, "Exception during SQL operation on processedImages table");
                sqe.printStackTrace();
            }
        }
    }

    /**
     * Creates the list on the first use of a key and appends after that, so one key can hold
     * several faces.
     */
    public void addEntryToMap(Map<Long, ArrayList<FaceManager.FaceInputObject>> map, long key, FaceManager.FaceInputObject entry) {
        LogPrivacy.d(TAG, "addEntryToMap ::  key - " + key);
        ArrayList<FaceManager.FaceInputObject> list =  map.get(key);
        if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
        }
        list.add(entry);
    }

    /**
     * For every Faces row with no internal faces yet, crops the faces of its CMH group and
     * compares each with the face's stored image. Faces scoring below CONFIDENCE_SCORE_THRESHOLD
     * that do not match an already kept face are kept, up to MAX_EXTRA_FACES_COUNT per group. The
     * rest become backups, and the lowest-scored backups fill the remaining slots.
     */
    public void saveExtraFaces(FaceEngineWrapper faceEngineWrapper) {
        LogPrivacy.d(TAG, "saveExtraFaces START");
        String projection[] = { "_id", "group_id", "face_data"};
        ArrayList<InternalFaceEntry> insertUnDeletedList = new ArrayList<>();
        ArrayList<InternalFaceEntry> insertDeletedList = new ArrayList<>();
        Map<Long, PrivacyFaceEntry> privacyFaceEntryMap;
        // fetch data from Faces View
        FacesDao facesDao = new FacesDao(mContext);
        InternalFacesDao internalFacesDao = new InternalFacesDao(mContext);
        try (Cursor faceCursor = facesDao.getFacesData(projection, null, null,
                "_id ASC");){
            try (Cursor internalFaceCursor = internalFacesDao.getAllDistinctFaceIds()) {
                privacyFaceEntryMap = getNewGroupsToProcess(faceCursor, internalFaceCursor);
            }
        }

        if (privacyFaceEntryMap == null || privacyFaceEntryMap.isEmpty()) {
            LogPrivacy.i(TAG, "no new groups to process for internal faces table");
            return;
        }
        // The group ids are joined into one string that selects the matching CMH rows.
        String groupIdList = Utils.setToString(privacyFaceEntryMap.keySet());
        LogPrivacy.d(TAG, "group ids to process for internal faces table insertion - " + groupIdList);

        // fetch data from CMH for newly introduced faces
        CmhFaceDao cmhFaceDao = new CmhFaceDao(mContext);
        try (Cursor cmhCursor = cmhFaceDao.getSelectedCmhData(groupIdList)) {
            if (cmhCursor == null) {
                LogPrivacy.e(TAG, "cmhCursor is null");
                return;
            }
            // file path info
            int groupIdIndex = cmhCursor.getColumnIndex("group_id");
            int posRatioindex = cmhCursor.getColumnIndex("pos_ratio");
            int pathIndex = cmhCursor.getColumnIndex("data");
            int mediaIdIndex = cmhCursor.getColumnIndex("media_id");
            // Starting at Long.MIN_VALUE makes the first row count as a new group; the flush it
            // triggers gets empty lists and inserts nothing. Rows of one group must be adjacent in
            // the cursor, or a group would be flushed more than once.
            long latestGroupId = Long.MIN_VALUE;
            int extraFacesPerGroupId = 0;

            while (cmhCursor.moveToNext()) {
                long groupId = cmhCursor.getLong(groupIdIndex);
                LogPrivacy.d(TAG, "processing groupId - " + groupId + ", mediaId - " + cmhCursor.getLong(mediaIdIndex));

                // process entries only when there is a change in group Id
                if (groupId != latestGroupId) {
                    LogPrivacy.d(TAG, "processing next group - " + groupId + ", faceId - " + privacyFaceEntryMap.get(groupId));
                    // Flushes the previous group: three or more unique faces are inserted as they
                    // are, and otherwise backups fill the gap up to the limit.
                    if (insertUnDeletedList.size() >= MAX_EXTRA_FACES_COUNT) {
                        insertExtraFaces(insertUnDeletedList, internalFacesDao);
                    } else {
                        insertExtraFaces(mergeInsertAndBackupLists(insertUnDeletedList, insertDeletedList), internalFacesDao);
                    }
                    insertUnDeletedList.clear();
                    insertDeletedList.clear();
                    latestGroupId = groupId;
                    extraFacesPerGroupId = 0;
                }

                // Process next entry only when extra faces for a groupId is less than the upper limit
                if (extraFacesPerGroupId == MAX_EXTRA_FACES_COUNT){
                    LogPrivacy.d(TAG, "Skipping other images from group : " + groupId);
                    continue;
                }
                String filepath = cmhCursor.getString(pathIndex);
                if (filepath == null) {
                    LogPrivacy.d(TAG, "No valid path - ignore record");
                    continue;
                }
                byte[] cmhImageByteArray = getImageFace(cmhCursor.getString(posRatioindex),filepath);
                PrivacyFaceEntry privacyFaceEntry = privacyFaceEntryMap.get(groupId);
                if (cmhImageByteArray == null || privacyFaceEntry == null) {
                    LogPrivacy.d(TAG, "Can't insert this cmhImageByteArray, cmhImageByteArray = " + cmhImageByteArray + " , privacyFaceEntry = " + privacyFaceEntry);
                    continue;
                }
                FaceManager.FaceInputObject inputObject = new FaceManager.FaceInputObject(cmhImageByteArray);
                int score = faceEngineWrapper.compareTwoImages(privacyFaceEntry.mFaceInputObject,
                        inputObject);
                // Negative scores skip the image. The code treats -100 as no face found in the
                // stored image (as its log says), so the current CMH face becomes the reference
                // for the rest of the group, while this image itself is not stored.
                if (score < 0) {
                    if (score == -100) {
                        LogPrivacy.i(TAG, "No face found in privacy face image, replacing  privacy face image with cmh face image");
                        privacyFaceEntry.mFaceInputObject = inputObject; // for processing further extra faces
                    } else {
                        LogPrivacy.d(TAG, "Skipping image, confidence score < 0");
                    }
                } else if (score <CONFIDENCE_SCORE_THRESHOLD && !isDuplicateInInsertList(faceEngineWrapper, insertUnDeletedList, inputObject)) {
                    LogPrivacy.d(TAG, "Unique face, adding to insert list");
                    insertUnDeletedList.add(new InternalFaceEntry(score, privacyFaceEntry.mFaceId, inputObject));
                    extraFacesPerGroupId ++;
                } else {
                    LogPrivacy.d(TAG, "Duplicate face, adding to backup list");
                    insertDeletedList.add(new InternalFaceEntry(score, privacyFaceEntry.mFaceId, inputObject));
                }
            }
            // Insert the records from last groupId if possible
            if (insertUnDeletedList.size() >= MAX_EXTRA_FACES_COUNT) {
                insertExtraFaces(insertUnDeletedList, internalFacesDao);
            } else {
                insertExtraFaces(mergeInsertAndBackupLists(insertUnDeletedList, insertDeletedList), internalFacesDao);
            }
        }
        LogPrivacy.d(TAG, "saveExtraFaces END");
    }

    /**
     * One comparison per kept face, which is at most MAX_EXTRA_FACES_COUNT calls.
     */
    private boolean isDuplicateInInsertList(FaceEngineWrapper faceEngineWrapper, ArrayList<InternalFaceEntry> insertUnDeletedList, FaceManager.FaceInputObject inputObject) {
        LogPrivacy.d(TAG, "isDuplicateInInsertList");
        for (InternalFaceEntry entry : insertUnDeletedList) {
            int score = faceEngineWrapper.compareTwoImages(entry.mFaceInputObject,
                    inputObject);
            if (score >= CONFIDENCE_SCORE_THRESHOLD) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts the backup list in place by ascending score and appends the first ones until there are
     * three entries. Example: one unique face and backups scored 1020, 1005 and 1010 add 1005 and
     * 1010.
     */
    private ArrayList<InternalFaceEntry> mergeInsertAndBackupLists(ArrayList<InternalFaceEntry> insertUnDeletedList, ArrayList<InternalFaceEntry> insertDeletedList) {
        LogPrivacy.d(TAG, "mergeInsertAndBackupLists : insertList size = " + insertUnDeletedList.size() + ", backupList size = " + insertDeletedList.size());
        ArrayList<InternalFaceEntry> combinedList = new ArrayList<>(insertUnDeletedList);
        Collections.sort(insertDeletedList, Comparator.comparing(InternalFaceEntry::getConfidenceScore));
        for (int i = 0; i < MAX_EXTRA_FACES_COUNT-insertUnDeletedList.size() && i < insertDeletedList.size(); i++) {
            combinedList.add(insertDeletedList.get(i));
        }
        return combinedList;
    }

    /**
     * Inserts at most MAX_EXTRA_FACES_COUNT rows; a failed insert is logged and the next row is
     * still tried.
     */
    private void insertExtraFaces(ArrayList<InternalFaceEntry> insertUnDeletedList, InternalFacesDao internalFacesDao) {
        LogPrivacy.d(TAG, "insertExtraFaces");
        for (int i = 0; i < MAX_EXTRA_FACES_COUNT && i < insertUnDeletedList.size(); i++) {
            ContentValues faceTuple = new ContentValues();
            faceTuple.put("face_id", insertUnDeletedList.get(i).mFaceId);
            faceTuple.put("face_image", insertUnDeletedList.get(i).mFaceInputObject.getImageByteArray());
            try {
                internalFacesDao.insert(faceTuple);
            } catch (SQLiteException sqe) {
                LogPrivacy.e(TAG, "Failed to add a record into Internal Faces");
                sqe.printStackTrace();
            }
        }
    }

    /**
     * Crops the face rect from the image file and downscales it; the result is null when no bytes
     * can be made, and the bitmap is always recycled.
     */
    public byte[] getImageFace(String rectString, String path) {
        RectF rect = ImageUtils.stringToRectF(rectString);
        Bitmap bitmap = ImageUtils.decodeFaceByCropBitmap(path, sBitmapOptions, rect);
        byte[] blob = ImageUtils.getBytes(bitmap, PrivacySuggestionConstants.IMAGE_DOWNSCALE_THRESHOLD);
        if (bitmap != null) {
            bitmap.recycle();
        }
        return blob;
    }

    /**
     * LEFT results are Faces rows with no internal faces yet. They are keyed by group id, so if
     * two faces share a group id the later one wins.
     */
    public Map<Long, PrivacyFaceEntry> getNewGroupsToProcess(Cursor facesCursor, Cursor internalFacesCursor) {
        Map<Long, PrivacyFaceEntry> privacyFaceEntryMap = new HashMap<>();
        for (PrivacyFaceCursorJoiner.Result result :
                new PrivacyFaceCursorJoiner(
                        facesCursor,
                        new String[] {"_id"},
                        internalFacesCursor,
                        new String[] {"face_id"},
                        PrivacyFaceCursorJoiner.JoinColumnType.LONG,
                        PrivacyFaceCursorJoiner.OrderType.ASC)) {
            String logMessageSuffix = "Cursor joiner Result: " + result + ", Face id: ";
            switch (result) {
                case LEFT:
                    int faceId = facesCursor.getInt(facesCursor.getColumnIndex("_id"));
                    long groupId = facesCursor.getLong(facesCursor.getColumnIndex("group_id"));
                    byte[] inputByteArray = facesCursor.getBlob(facesCursor.getColumnIndex("face_data"));
                    privacyFaceEntryMap.put(groupId, new PrivacyFaceEntry(faceId, new FaceManager.FaceInputObject(inputByteArray)));
                    logMessageSuffix += (faceId + ", groupId - " + groupId);
                    LogPrivacy.d(TAG, logMessageSuffix);
                    break;
                case RIGHT:  // Internal faces db already has the entries
                case BOTH: // Internal faces db already has the entries
                default:
                    break;
            }
        }
        return privacyFaceEntryMap;
    }

    /**
     * Negative keys belong to invalidated entries, whose mId is the Faces _id set from the Faces
     * cursor.
     */
    private ArrayList<Integer> getInvalidatedFaceIds(Map<Long, FaceTableEntry> clusterMap) {
        ArrayList<Integer> invalidatedFaceIds = new ArrayList<>();
        for (Map.Entry<Long, FaceTableEntry> entry : clusterMap.entrySet()) {
            long key = entry.getKey();
            if (key < 0) {
                invalidatedFaceIds.add(entry.getValue().mId);
            }
        }
        LogPrivacy.d(TAG, "getInvalidatedFaceIds :: invalidatedFaceIds - "+ invalidatedFaceIds);
        return invalidatedFaceIds;
    }

    private boolean isDeletedGroup(long groupId) {
        // invalidated group ids are -1 * faceId, so they are always less than 0
        return groupId < 0;
    }

    /**
     * The face id together with the reference image compared against the CMH faces; saveExtraFaces
     * may replace mFaceInputObject.
     */
    static class PrivacyFaceEntry {
        int mFaceId;
        FaceManager.FaceInputObject mFaceInputObject;

        PrivacyFaceEntry(int faceId, FaceManager.FaceInputObject inputObject) {
            this.mFaceId = faceId;
            this.mFaceInputObject = inputObject;
        }
    }

    /**
     * The score is the comparison against the reference image, and it orders backups so the lowest
     * scores are used first.
     */
    static class InternalFaceEntry {
        int mConfidenceScore;
        int mFaceId;
        FaceManager.FaceInputObject mFaceInputObject;

        InternalFaceEntry(int confidenceScore, int faceId, FaceManager.FaceInputObject inputObject) {
            this.mConfidenceScore = confidenceScore;
            this.mFaceId = faceId;
            this.mFaceInputObject = inputObject;
        }

        int getConfidenceScore() {
            return mConfidenceScore;
        }
    }

    /**
     * Values applied to the Faces row whose _id is mFaceId.
     */
    static class UpdateEntry {
        ContentValues mContentValues;
        int mFaceId;

        UpdateEntry(ContentValues entry, int id) {
            this.mContentValues = entry;
            this.mFaceId = id;
        }
    }

    /**
     * Exactly one image source is set: mImageInfo (path and rect) for CMH candidates built with id
     * 0, or mImageByteArray for rows read from Faces.
     */
    static class FaceTableEntry {
        int mId;
        long mGroupId;
        long mMediaId;
        byte[] mImageByteArray;
        String[] mImageInfo;

        FaceTableEntry(int id, long groupId, long mediaId, String[] imageInfo) {
            this.mId = id;
            this.mGroupId = groupId;
            this.mMediaId = mediaId;
            this.mImageInfo = imageInfo;
        }

        FaceTableEntry(int id, long groupId, long mediaId, byte[] imageByteArray) {
            this.mId = id;
            this.mGroupId = groupId;
            this.mMediaId = mediaId;
            this.mImageByteArray = imageByteArray;
        }
    }
}
