package com.samsung.android.alive.service.privacy.receiver.handler;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.samsung.android.alive.service.privacy.entities.RefreshType;
import com.samsung.android.alive.service.privacy.util.CmhUtil;
import com.samsung.android.alive.service.privacy.util.LogPrivacy;

/**
 * Base for callbacks on a face clustering run. The factory picks the subclass from the refresh
 * type kept here.
 */
public abstract class FaceClusterStatusHandler {

    public FaceClusterStatusHandler(RefreshType refreshType) {
        this.mRefreshType = refreshType;
    }

    private static final String TAG = "FaceClusterStatusHandler";

    protected RefreshType mRefreshType;

    public abstract void onCompleted(@NonNull Context context);
    public abstract void onCancelled(@NonNull Context context, Bundle state);

    /**
     * Returns the "isCancelledByCMH" flag from the cancellation state. A null state or a missing
     * key gives false, so an absent flag never counts as a low-memory kill.
     */
    protected boolean isLowMemoryKill(@NonNull Bundle state) {
        if (state != null && state.containsKey("isCancelledByCMH")) {
            boolean flag = state.getBoolean("isCancelledByCMH");
            LogPrivacy.i(TAG, "isLowMemoryKill :: flag " + flag);
            return flag;
        }
        return false;
    }

    /**
     * This method will take the context and retrieves from {@link CmhUtil#getFaceServicePendingCount(Context)} and
     * return the result.
     *
     * If the pending count is more than 0 (zero) then there are files which were not processed by cmh service.
     */
    protected boolean isUnProcessedCmhDataPresent(@NonNull Context context) {
        int pendingCount = CmhUtil.getFaceServicePendingCount(context);
        LogPrivacy.i(TAG, "isUnProcessedCmhDataPresent() :: pendingCount " + pendingCount);
        // Only a strictly positive count means pending work; zero or a negative value gives false.
        return pendingCount > 0;
    }
}
