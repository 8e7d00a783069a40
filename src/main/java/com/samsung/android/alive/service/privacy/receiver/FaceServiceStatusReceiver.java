/*
 * Picks a status handler from the refresh type stored for the face service, then routes a
 * completed or cancelled broadcast to that handler's matching method. Any other action is logged
 * and then ignored.
 */
package com.samsung.android.alive.service.privacy.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.alive.service.privacy.receiver.handler.FaceClusterStatusFactory;
import com.samsung.android.alive.service.privacy.receiver.handler.FaceClusterStatusHandler;
import com.samsung.android.alive.service.privacy.util.CmhUtil;
import com.samsung.android.alive.service.privacy.util.LogPrivacy;
import com.samsung.android.alive.service.privacy.util.PrivacySuggestionConstants;

/**
 * Receives the CMH face service's completion and cancellation broadcasts and hands them to the
 * handler of the refresh type stored when the face service was triggered.
 */
public class FaceServiceStatusReceiver extends BroadcastReceiver {

    private static final String TAG = "FaceServiceStatusReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        LogPrivacy.i(TAG, "onReceive : " + intent.getAction());
        // The handler is looked up before the action is checked, so the lookup runs even for an
        // action that matches neither branch.
        FaceClusterStatusHandler handler = FaceClusterStatusFactory.getHandler(
                CmhUtil.getRefreshType(context));
        if (PrivacySuggestionConstants.Action.FACE_SERVICE_COMPLETED.equals(intent.getAction())) {
            handler.onCompleted(context);
        } else if (PrivacySuggestionConstants.Action.FACE_SERVICE_CANCELLED.equals(intent.getAction())) {
            // Only the cancel path passes the intent's extras on; the completed path gets the
            // context alone.
            handler.onCancelled(context, intent.getExtras());
        }
    }
}
