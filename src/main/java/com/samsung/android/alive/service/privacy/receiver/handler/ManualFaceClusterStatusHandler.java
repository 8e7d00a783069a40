/*
 * Reacts to the end of a manual face-clustering run by queueing a face sync on the refresh
 * manager. It queues the sync on completion and on a cancel that the bundle flags as a low-memory
 * kill. It also reports whether pending items remain, so the run can be triggered again.
 */
package com.samsung.android.alive.service.privacy.receiver.handler;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.samsung.android.alive.service.privacy.entities.RefreshType;
import com.samsung.android.alive.service.privacy.service.policy.FaceSyncBatchManager;
import com.samsung.android.alive.service.privacy.service.policy.PrivacySuggestionRefreshManager;
import com.samsung.android.alive.service.privacy.util.LogPrivacy;

public class ManualFaceClusterStatusHandler extends FaceClusterStatusHandler {

    private static final String TAG = "ManualFaceClusterStatusHandler";

    public ManualFaceClusterStatusHandler(RefreshType refreshType) {
        super(refreshType);
    }

    @Override
    public void onCompleted(@NonNull Context context) {
        LogPrivacy.i(TAG, "onCompleted()  called ");
        PrivacySuggestionRefreshManager.getInstance(context)
                .queueFaceSync(FaceSyncBatchManager.ARG_FACE_SERVICE_COMPLETED);
    }

    @Override
    public void onCancelled(@NonNull Context context, Bundle bundle) {
        LogPrivacy.i(TAG, "onCancelled()  called ");
        // isLowMemoryKill returns false for a null bundle or one without the isCancelledByCMH key,
        // so only an explicit true flag leads to the same sync as a completion; any other cancel
        // queues nothing.
        if (isLowMemoryKill(bundle)) {
            PrivacySuggestionRefreshManager.getInstance(context)
                    .queueFaceSync(FaceSyncBatchManager.ARG_FACE_SERVICE_COMPLETED);
        }
    }

    /**
     * A pending count of 0 or below gives false, and any positive count gives true.
     */
    public boolean checkConditionToTriggerAgain(@NonNull Context context) {

        /*
         * Returns true when there are files still pending to be processed by cmh,
         * so that cmh can be triggered again.
         */

        return isUnProcessedCmhDataPresent(context);
    }
}
