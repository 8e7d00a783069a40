/*
 * Maps a RefreshType to a new status handler built with that type: MANUAL, AUTO_LIMITED_IMAGES and
 * AUTO_UNLIMITED_IMAGES each get their own subclass.
 */
package com.samsung.android.alive.service.privacy.receiver.handler;

import androidx.annotation.NonNull;

import com.samsung.android.alive.service.privacy.entities.RefreshType;

public class FaceClusterStatusFactory {

    public static FaceClusterStatusHandler getHandler(@NonNull RefreshType refreshType) {
        FaceClusterStatusHandler handler;
        if (refreshType == RefreshType.MANUAL) {
            handler = new ManualFaceClusterStatusHandler(refreshType);
        } else if (refreshType == RefreshType.AUTO_LIMITED_IMAGES) {
            handler = new AutoLimitedFaceClusterStatusHandler(refreshType);
        } else if (refreshType == RefreshType.AUTO_UNLIMITED_IMAGES) {
            handler = new AutoUnlimitedFaceClusterStatusHandler(refreshType);
        } else {
            // Any other type, such as a video refresh type, throws instead of returning null, so a
            // caller that gets a result never gets null.
            throw new UnsupportedOperationException("Refresh type not supported");
        }
        return handler;
    }
}
