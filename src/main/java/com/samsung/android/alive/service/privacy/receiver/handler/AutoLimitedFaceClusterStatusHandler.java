package com.samsung.android.alive.service.privacy.receiver.handler;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.samsung.android.alive.service.privacy.entities.RefreshType;
import com.samsung.android.alive.service.privacy.util.LogPrivacy;

/**
 * Handler that FaceClusterStatusFactory returns for AUTO_LIMITED_IMAGES. The limited image job
 * also calls onCompleted on a new instance before it starts tagging.
 */
public class AutoLimitedFaceClusterStatusHandler extends FaceClusterStatusHandler {

    private static final String TAG = "AutoLimitedFaceCluster";

    public AutoLimitedFaceClusterStatusHandler(RefreshType refreshType) {
        super(refreshType);
    }

    @Override
    public void onCompleted(@NonNull Context context) {
        LogPrivacy.i(TAG, "onCompleted() called ");
        // Nothing to do as such on cmh sending us the completion
    }

    @Override
    public void onCancelled(@NonNull Context context, Bundle bundle) {
        LogPrivacy.i(TAG, "onCancelled() called ");
        isLowMemoryKill(bundle);
        // Nothing to do as such on cmh signalling us of the cancellation
    }
}
