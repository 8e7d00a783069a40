/*
 * Allows at most one retry of a face refresh while a refresh is in progress, and owns a background
 * handler thread on which delayed retry messages are queued. init creates the thread and handler
 * and must run before addCmhRetryMessage or reset, because both use mHandler.
 * sendRetryRequestToCMH reads the refresh state from the shared PrivacySuggestionRefreshManager
 * singleton and uses mTries to allow one retry. reset sets the counter back to zero and drops
 * queued messages, so the next refresh may retry again.
 */
package com.samsung.android.alive.service.privacy.service.policy;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.samsung.android.alive.service.privacy.entities.RefreshType;
import com.samsung.android.alive.service.privacy.util.CmhUtil;
import com.samsung.android.alive.service.privacy.util.LogPrivacy;

import java.util.concurrent.TimeUnit;

public class CmhRequestManager {
    private static final String TAG = "CmhRequestManager";
    /**
     * Message code for the delayed retry, posted by addCmhRetryMessage and dispatched through
     * doHandleMessage.
     */
    public static final int MSG_CMH_RETRY = 1;
    private Handler mHandler;
    private Context mContext;
    private HandlerThread mHandlerThread;
    public static final int CMH_RETRY_TIMEOUT_MINS = 30;

    /**
     * Retries issued since the last reset; because it only increments from 0, normal use keeps it
     * at 0 or 1.
     */
    private int mTries;

    public CmhRequestManager(Context context) {
        mContext = context;
        mTries = 0;
    }

    public void init() {
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();

        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                 doHandleMessage(msg);
            }
        };
    }

    /**
     * Runs on mHandlerThread's looper; any other what value falls through the switch untouched.
     */
    public void doHandleMessage(Message msg) {
        // Retry messages are currently not acted upon
        switch (msg.what) {
            case MSG_CMH_RETRY:
                break;
        }

    }

    public void sendRetryRequestToCMH() {
        LogPrivacy.i(TAG, "sendRetryRequestToCMH");
        if (PrivacySuggestionRefreshManager.getInstance(mContext).isRefreshInProgress()) {
            LogPrivacy.i(TAG,"Cmh Retry Request count = " + mTries);
            // The zero check caps retries at one per refresh: the first call moves mTries from 0
            // to 1, and later calls take the else branch until reset.
            if (mTries == 0) {
                mTries++;
                LogPrivacy.i(TAG, "Cancelling and restarting face service");
                CmhUtil.triggerFaceService(mContext, false, RefreshType.MANUAL);
                try {
                    // The sleep blocks whichever thread called this method, not the handler
                    // thread; an interruption ends the wait early and is only logged.
                    Thread.sleep(TimeUnit.SECONDS.toMillis(5)); // retrying after 5sec
                } catch (InterruptedException e) {
                    LogPrivacy.d(TAG, "Waiting failed :" + e.getMessage());
                }
            }
            else {
                LogPrivacy.i(TAG,"Retried once already. Winding up face refresh");
            }
        }
    }

    public void addCmhRetryMessage() {
        LogPrivacy.i(TAG,"addCmhRetryMessage");
        Message msg = Message.obtain();
        msg.what = MSG_CMH_RETRY;
        // 30 minutes converts to 1,800,000 ms before the message is delivered to doHandleMessage.
        mHandler.sendMessageDelayed(msg,TimeUnit.MINUTES.toMillis(CMH_RETRY_TIMEOUT_MINS));
    }

    public void reset() {
        LogPrivacy.i(TAG, "Resetting cmh retry");
        mTries = 0;
        // A null token removes every pending callback and message, not just MSG_CMH_RETRY.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Lets tests inject a handler so init and its thread are not needed.
     */
    @RestrictTo({RestrictTo.Scope.TESTS})
    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    @RestrictTo({RestrictTo.Scope.TESTS})
    public void setTries(int tries) {
        mTries = tries;
    }
}
