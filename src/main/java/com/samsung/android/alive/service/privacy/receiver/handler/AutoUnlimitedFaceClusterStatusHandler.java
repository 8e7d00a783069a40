package com.samsung.android.alive.service.privacy.receiver.handler;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.samsung.android.alive.service.privacy.entities.RefreshType;
import com.samsung.android.alive.service.privacy.util.LogPrivacy;

/**
 * Handler for AUTO_UNLIMITED_IMAGES. Both callbacks only log, so neither completion nor
 * cancellation starts further work from here.
 */
public class AutoUnlimitedFaceClusterStatusHandler extends FaceClusterStatusHandler {

    private static final String TAG = "AutoUnlimitedFaceCluster";

    public AutoUnlimitedFaceClusterStatusHandler(RefreshType refreshType) {
        super(refreshType);
    }

    @Override
    public void onCompleted(@NonNull Context context) {
        LogPrivacy.i(TAG, "onCompleted: called");
        // Nothing to do as such on cmh sending us the completion
    }

    @Override
    public void onCancelled(@NonNull Context context, Bundle state) {
        LogPrivacy.i(TAG, "onCancelled: called");
        // Nothing to do as such on cmh signalling us of the cancellation
    }
}
