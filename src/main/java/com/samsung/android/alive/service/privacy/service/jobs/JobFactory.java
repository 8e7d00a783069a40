/*
 * Lazily creates and caches one job instance per known job id in a static map, so repeated getJob
 * calls return the same object, flags included. An unknown id stores nothing and returns null.
 * isJobPresent reports only whether an instance has been created, not whether the job is scheduled
 * or running. The map is a plain HashMap with no synchronization.
 */
package com.samsung.android.alive.service.privacy.service.jobs;

import com.samsung.android.alive.service.privacy.service.policy.PrivacySuggestionPolicyManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class JobFactory {

    private static final String TAG = "JobFactory";
    private static Map<Integer, BaseJob> mJobMap = new HashMap<>();

    public static BaseJob getJob(int id){
        if(mJobMap.containsKey(id)){
            return mJobMap.get(id);
        }
        if(id == PrivacySuggestionPolicyManager.JOB_ID_AUTO_LIMITED_IMAGES){
            mJobMap.put(id, new AutoRefreshLimitedJobImages());
        }else if(id == PrivacySuggestionPolicyManager.JOB_ID_AUTO_UNLIMITED_IMAGES){
            mJobMap.put(id, new AutoRefreshUnlimitedJobImages());
        }else if(id == PrivacySuggestionPolicyManager.JOB_ID_AUTO_LIMITED_VIDEOS){
            mJobMap.put(id, new AutoRefreshLimitedJobVideos());
        }else if(id == PrivacySuggestionPolicyManager.JOB_ID_AUTO_UNLIMITED_VIDEOS){
            mJobMap.put(id, new AutoRefreshUnlimitedJobVideos());
        }else if(id == PrivacySuggestionPolicyManager.JOB_ID_FACE_CLUSTER_SYNC){
            mJobMap.put(id, new FaceClusterSyncJob());
        }

        // Returns null for an id that matches none of the branches above.
        return mJobMap.get(id);
    }

    public static boolean isJobPresent(int id){
        return mJobMap.containsKey(id);
    }

    public static void clearAll(){
        mJobMap.clear();
    }

    public static Collection<BaseJob> getAllJobs(){
        // Returns the map's live values view, not a copy.
        return mJobMap.values();
    }
}
