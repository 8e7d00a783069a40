/*
 * Brings the local faces and image-face tables in line with the face groups held by CMH. doTask
 * removes unused faces and, while permissions stand, compares media counts from CMH with the
 * counts saved at the last sync to decide whether each table needs work. The saved counts move
 * forward only when that step was not cancelled. syncFacesTable rebuilds face rows from clustered
 * CMH groups using the face engine. syncImageFaceTable adds image-face rows for changed groups,
 * then clusters unclustered CMH images against privacy faces in batches. Cancellation and revoked
 * permissions are checked between stages, leaving the rest for a later run.
 */
package com.samsung.android.alive.service.privacy.service.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.samsung.android.alive.service.engine.face.FaceManager;
import com.samsung.android.alive.service.privacy.dao.FacesDao;
import com.samsung.android.alive.service.privacy.dao.InternalFacesDao;
import com.samsung.android.alive.service.privacy.util.LogPrivacy;
import com.samsung.android.alive.service.privacy.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class FaceClusterSyncTask extends BaseTask {
    private static final String TAG = "FaceClusterSyncTask";
    private Context mContext;
    private FaceDataLoader mFaceDataLoader;

    public FaceClusterSyncTask(Context context, AtomicBoolean cancel) {
        super(cancel);
        mContext = context;
        mFaceDataLoader = FaceDataLoader.getInstance(mContext);

    }

    @Override
    public Object getSynchronizationObject() {
        // The class object is the lock, so all instances of this task run doTask one at a time.
        return FaceClusterSyncTask.class;
    }

    @Override
    protected String doTask() {
        LogPrivacy.i(TAG, "FaceClusterSyncTask :: execute START");

        if (!isTaskCancelled()) {
            // Runs even when permissions are revoked; only the sync steps below need them.
            mFaceDataLoader.deleteUnusedFaces();
            if (!Utils.isPermissionsRevoked(mContext)) {

                int[] mediaCount = mFaceDataLoader.getSyncStatusFromCmh();
                int[] ps_mediaCount = mFaceDataLoader.getLastSyncStatusFromSp();
                if (mFaceDataLoader.isSyncFacesRequired(mediaCount, ps_mediaCount)) {
                    LogPrivacy.i(TAG, "faces table is not in sync - start sync");
                    syncFacesTable();
                    if (!isTaskCancelled()) {
                        // Saving the counts only after a complete sync means a cancelled sync
                        // still looks out of date next time and is redone.
                        mFaceDataLoader.updateSyncFacesStatusToSp(mediaCount);
                    }
                }

                // Uses the counts read before the faces sync, so both decisions come from the same
                // snapshot.
                if (!isTaskCancelled() && mFaceDataLoader.isSyncImageFacesRequired(mediaCount, ps_mediaCount)) {
                    LogPrivacy.i(TAG, "image faces table is not in sync - start sync");
                    syncImageFaceTable();
                    if (!isTaskCancelled()) {
                        mFaceDataLoader.updateSyncImageFacesStatusToSp(mediaCount);
                    }
                }
            }
        }

        LogPrivacy.i(TAG, "FaceClusterSyncTask :: execute End");
        // SUCCESS is returned even when the task was cancelled or nothing was synced.
        return ResultCode.SUCCESS;
    }

    public void syncFacesTable() {
        // The flag lives on the shared FaceDataLoader, so while a sync through it is marked in
        // progress this call returns without work.
        if (mFaceDataLoader.mSyncInProgress) {
            LogPrivacy.i(TAG, "sync already in progress");
            return;
        }
        mFaceDataLoader.mSyncInProgress = true;
        FaceEngineWrapper wrapper = FaceEngineWrapper.getInstance(mContext);
        // If the engine fails to initialise the sync is skipped, but the flag is still cleared
        // below so the next run can try again.
        if (wrapper.init()) {
            mFaceDataLoader.saveExtraFaces(wrapper);
            syncFacesTable(wrapper);
            wrapper.deInit();
        } else {
            LogPrivacy.e(TAG, "FaceEngine could not be initialised ; update aborted; will run in next scheduled run/refresh");
        }
        mFaceDataLoader.mSyncInProgress = false;
    }

    /**
     * Builds the changes in memory from both cursors, then writes them: deletes first, then
     * updates, then inserts.
     */
    private void syncFacesTable(FaceEngineWrapper wrapper) {
        LogPrivacy.i(TAG, "syncFacesTable(): start");

        Map<Long, FaceDataLoader.FaceTableEntry> faceIdMediaIdsMap = new HashMap<>();
        ArrayList<FaceDataLoader.UpdateEntry> updateFacesList = new ArrayList<>();
        ArrayList<ContentValues> insertFacesList = new ArrayList<>();
        ArrayList<Integer> deleteFacesList = new ArrayList<>();

        if (shouldAbort()) {
            return;
        }
        Cursor CmhGroupCursor = mFaceDataLoader.getClusteredCmhGroupCursor();
        if (shouldAbort()) {
            if (CmhGroupCursor != null) {
                CmhGroupCursor.close();
            }
            return;
        }
        Cursor privacyFacesCursor = mFaceDataLoader.getPrivacyFaceCursor();
        // Proceeds only when both cursors exist. The finally block closes both cursors on every
        // exit from the try, including the early returns.
        if (privacyFacesCursor != null && CmhGroupCursor != null) {
            try {
                if (shouldAbort()) {
                    return;
                }
                // createClusterMap fills the map and lists passed in and returns how many clusters
                // it found; with none, only the deletes and any updates it listed are applied.
                int clustersFormed = mFaceDataLoader.createClusterMap(privacyFacesCursor, CmhGroupCursor, faceIdMediaIdsMap,
                        deleteFacesList, updateFacesList);
                if (shouldAbort()) {
                    return;
                }
                mFaceDataLoader.deleteFaces(deleteFacesList);

                if (clustersFormed > 0) {
                    // Adds to both insertFacesList and updateFacesList, so it must run before the
                    // two writes below.
                    mFaceDataLoader.updateOrInsertCandidates(wrapper, faceIdMediaIdsMap, insertFacesList, updateFacesList);
                }
                mFaceDataLoader.updateFacesTable(updateFacesList);
                mFaceDataLoader.insertIntoFacesTable(insertFacesList);
                // at this point the face table is updated with clustered faces.
                mFaceDataLoader.saveExtraFaces(wrapper);
            } finally {
                privacyFacesCursor.close();
                CmhGroupCursor.close();
            }
        } else if (privacyFacesCursor != null) {
            privacyFacesCursor.close();
        } else if (CmhGroupCursor != null) {
            CmhGroupCursor.close();
        }

        LogPrivacy.i(TAG, "syncFacesTable(): end");
    }

    /**
     * True when the task was cancelled or permissions were revoked; checked between stages so a
     * long sync stops at the next boundary.
     */
    private boolean shouldAbort() {
        return isTaskCancelled() || Utils.isPermissionsRevoked(mContext);
    }

    public void syncImageFaceTable() {
        LogPrivacy.i(TAG, "syncImageFaceTable START");
        if (shouldAbort()) {
            return;
        }

        HashMap<Long, Integer> groupIdFaceIdMap = mFaceDataLoader.populateHashMap();
        LogPrivacy.d(TAG, "groupIdFaceIdMap : " + groupIdFaceIdMap);
        // group id & media id count mapping from CMH
        Map<Integer, Integer> cmhGroupIdToMediaIdCountMap = mFaceDataLoader.mapCmhGroupIdWithCount();
        LogPrivacy.d(TAG, "cmhGroupIdToMediaIdCountMap : " + cmhGroupIdToMediaIdCountMap);
        // get faces group id and media id count mapping from local faces table
        Map<Integer, Integer> facesGroupIdToMediaIdCountMap = mFaceDataLoader.mapFaceGroupIdWithCount();
        LogPrivacy.d(TAG, "facesGroupIdToMediaIdCountMap : " + facesGroupIdToMediaIdCountMap);

        ArrayList<Long> groupIdsArrayList = new ArrayList<>();

        // Picks CMH groups whose media count differs from the local one or that have no local
        // entry. Example: CMH {7=3, 9=5} with local {7=3, 9=4} gives [9]; a group 11 present only
        // in CMH is added too.
        for (int groupIdFromCmh : cmhGroupIdToMediaIdCountMap.keySet()) {
            LogPrivacy.d(TAG, "getFaceId from map for groupId : " + groupIdFromCmh);
            if (facesGroupIdToMediaIdCountMap.containsKey(groupIdFromCmh)) {
                if (!Objects.equals(facesGroupIdToMediaIdCountMap.get(groupIdFromCmh), cmhGroupIdToMediaIdCountMap.get(groupIdFromCmh))) {
                    groupIdsArrayList.add(Long.valueOf(groupIdFromCmh));
                }
            } else {
                //group id not found adding to list
                groupIdsArrayList.add(Long.valueOf(groupIdFromCmh));
            }
        }

        // Ids are passed to getClusteredSuggestions in chunks of size 500; empty chunks and empty
        // results are skipped.
        List<List<Long>> chunks = Utils.divideIntoChunks(groupIdsArrayList, 500);
        LogPrivacy.d(TAG, "groupIdsArrayList " + groupIdsArrayList +" chunks "+chunks);
        for (List<Long> idsChunkList:chunks){
            if (idsChunkList.size() > 0) {
                ArrayList<ContentValues> contentValues = mFaceDataLoader.getClusteredSuggestions(groupIdFaceIdMap, idsChunkList);
                LogPrivacy.i(TAG,"chunk size = "+idsChunkList.size());
                if (contentValues != null && contentValues.size() > 0) {
                    mFaceDataLoader.insertIntoImageFace(contentValues);
                }
            }
        }

        if (shouldAbort()) {
            return;
        }

        // handle unclustered images
        LogPrivacy.d(TAG, "unClustered image processing starts");
        // if no deleted faces, means no auto deleted group, no need to proceed further for unclustered image refresh
        FacesDao facesDao = new FacesDao(mContext);
        // Unclustered images are handled only when some face is marked deleted; a count of zero
        // ends the method here.
        int faceDeletedCount = facesDao.getDeletedFacesCount();
        if (faceDeletedCount == 0) {
            LogPrivacy.i(TAG, "No deleted face available, not proceeding further for unClustered suggestions");
            return;
        }

        final Map<Long, ArrayList<FaceManager.FaceInputObject>> cmhMediaIdsFaceInputObjectMap =
                mFaceDataLoader.getCmhMediaIdsFaceInputObjectMap();
        final Set<Long> cmhMediaIdsSet = cmhMediaIdsFaceInputObjectMap.keySet();
        if (cmhMediaIdsSet.isEmpty()) {
            LogPrivacy.d(TAG, "no unclustered images in cmh faces don't proceed further");
            return;
        }

        // Batches to form from CMH unclustered images

        // processedFaceImagesMap: a face id, and corresponding media ids which have this face id
        Map<Integer, Set<Long>> processedFaceImagesMap = new HashMap<>();
        // privacyFacesBatches: privacy faces of a batch, and the CMH media ids clustered with them
        Map<Map<Long, ArrayList<FaceManager.FaceInputObject>>, Set<Long>> privacyFacesBatches =
                new HashMap<>();

        // Fills both maps passed in: processed media ids per face id, and batches of privacy faces
        // keyed to the CMH media ids to be clustered with them.
        mFaceDataLoader.prepareFacesBatches(cmhMediaIdsSet, processedFaceImagesMap,
                privacyFacesBatches);

        processedFaceImagesMap.forEach((faceId, mediaIds) -> LogPrivacy.d(TAG,
                "processedFaceImagesMap result - " + faceId + " : " + mediaIds));

        if (privacyFacesBatches.isEmpty()) {
            LogPrivacy.d(TAG, "no batches formed, exit");
            return;
        }

        // below objects will be same for all clustering operations
        // get the face ids and face input objects for all deleted/discarded groups
        // they will be added with each batch
        ArrayList<Integer> faceIds = new FacesDao(mContext).getListOfFaceIdsForDeletedGroups();
        // Faces of deleted groups, loaded once and passed as existing faces to every clustering
        // call below.
        Map<Long, ArrayList<FaceManager.FaceInputObject>> extraFacesMap =
                new InternalFacesDao(mContext).getExtraFacesForFaceIds(faceIds);

        // use <privacyFacesBatches> to create corresponding clusters (batches) of size <=100 and
        // call faceEngine on each
        for (Map.Entry<Map<Long, ArrayList<FaceManager.FaceInputObject>>, Set<Long>> currentBatch
                : privacyFacesBatches.entrySet()) {
            if (shouldAbort()) {
                return;
            }
            Map<Long, ArrayList<FaceManager.FaceInputObject>> localMediaIdsFaceInputObjectMap = new HashMap<>();
            Map<Long, ArrayList<FaceManager.FaceInputObject>> currentPrivacyFacesBatch = currentBatch.getKey();
            Set<Long> currentBatchMediaIds = currentBatch.getValue();
            int privacyFacesBatchSize = currentPrivacyFacesBatch.size();
            int currentBatchMediaIdsSize = currentBatchMediaIds.size();
            LogPrivacy.i(TAG,
                    "current privacyFacesBatch size - " + privacyFacesBatchSize + ", currentBatchMediaIds size - " +
                            currentBatchMediaIdsSize);
            LogPrivacy.d(TAG, "currently processing privacyFacesBatch - " + currentPrivacyFacesBatch.toString());
            LogPrivacy.d(TAG, "currently processing currentBatchMediaIds - " + currentBatchMediaIds.toString());
            Set<Long> primaryPrivacyFaceIds = new HashSet<>(currentPrivacyFacesBatch.keySet());
            Map<Long, ArrayList<FaceManager.FaceInputObject>> toCluster = new HashMap<>();
            // Collects media ids until they reach CLUSTERING_BATCH_SIZE together with the privacy
            // faces, or the last id of the batch is reached. Example with a limit of 100 and 10
            // privacy faces out of 95 ids: ids 1 to 89 continue, and the 90th gives 90 + 10 = 100
            // and clusters. Ids 91 to 95 then form a second call, made when the countdown hits
            // zero.
            for (long currentBatchMediaId : currentBatchMediaIds) {
                localMediaIdsFaceInputObjectMap.put(currentBatchMediaId,
                        cmhMediaIdsFaceInputObjectMap.get(currentBatchMediaId));
                currentBatchMediaIdsSize = currentBatchMediaIdsSize - 1;

                // cap the complete batch to 100, batch size will exceed in the case of below <if> condition
                // also try to complete last <cluster> maximum even if it is beyond 100, in order to leave
                // as few images unclustered as possible
                if ((localMediaIdsFaceInputObjectMap.size() + privacyFacesBatchSize) < FaceDataLoader.CLUSTERING_BATCH_SIZE
                        && currentBatchMediaIdsSize != 0) {
                    continue;
                }
                if (shouldAbort()) {
                    return;
                }
                // Copied before the maps are replaced, so the processed-images update gets only
                // this call's media ids.
                Set<Long> mediaIdsBatchCurrent = new HashSet<>(localMediaIdsFaceInputObjectMap.keySet());
                // faces from CMH
                toCluster.putAll(localMediaIdsFaceInputObjectMap);
                // add the privacy faces of the current batch
                toCluster.putAll(currentPrivacyFacesBatch);
                toCluster.keySet().forEach(key -> LogPrivacy.d(TAG, "toCluster map keys: " + key));
                Map<Integer, List<Long>> clusterCollection = null;
                FaceEngineWrapper wrapper = FaceEngineWrapper.getInstance(mContext);
                // The engine is initialised and released around each clustering call; getInstance
                // returns the same singleton as wrapper.
                if (wrapper.init()) {
                    clusterCollection = FaceEngineWrapper.getInstance(mContext).getClusters(toCluster, extraFacesMap);
                    wrapper.deInit();
                }
                if (clusterCollection == null) {
                    LogPrivacy.d(TAG,
                            "No clusters formed; face engine might not be initialised");
                    // Ends only the loop over this batch's media ids; the outer loop goes on to
                    // the next batch.
                    break;
                }


                if (Utils.isDebug()) {
                    LogPrivacy.i(TAG, "unClustered suggestions clustering result");
                    clusterCollection.forEach((key, value) -> LogPrivacy.i(TAG, "clustered result - " + key + " : " + value));
                }

                ArrayList<ContentValues> values = mFaceDataLoader.processCurrentCluster(clusterCollection,
                        groupIdFaceIdMap);
                mFaceDataLoader.insertIntoImageFace(values);

                // Records which media ids were checked against this batch's privacy faces, using
                // processedFaceImagesMap as filled by prepareFacesBatches.
                mFaceDataLoader.updateOrInsertIntoProcessedImagesTable(primaryPrivacyFaceIds, mediaIdsBatchCurrent,
                        groupIdFaceIdMap, processedFaceImagesMap);

                if (shouldAbort()) {
                    return;
                }
                // at this point, <toCluster> is not required anymore as clustering is done
                toCluster = new HashMap<>();
                // Both maps start empty so the next clustering call holds only new media ids plus
                // the privacy faces again.
                localMediaIdsFaceInputObjectMap = new HashMap<>();
            }
        }
        LogPrivacy.d(TAG, "unClustered image processing ends");

        LogPrivacy.i(TAG, "syncImageFaceTable END");
    }

    /**
     * Logs each time it finds the flag set, so repeated checks during a cancel log more than once.
     */
    private boolean isTaskCancelled() {
        if (isCancelled()) {
            LogPrivacy.i(TAG, "canceling execution, got cancel request");
            return true;
        }
        return false;
    }
}
