/*
 * Runs one manual privacy-suggestion refresh at a time and blocks the calling thread until the run
 * finishes or is stopped. startRefresh claims the run under the object lock, cancels pending
 * scheduled jobs and clears manual work records, and links a death recipient to the caller's
 * token. For image refreshes it binds the CMH and face services, then starts tag detection and
 * waits on a one-count latch. markRefreshCompleted releases that latch, while stopRefresh sets the
 * cancel flag shared with the tag-detection and face-sync managers, stops the per-type work and
 * then releases it. notifyToClient posts a completion change on a content URI unless the run was
 * cancelled.
 */
package com.samsung.android.alive.service.privacy.service.policy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import androidx.annotation.RestrictTo;

import com.samsung.android.alive.service.engine.contentmoderation.VideoContentModerator;
import com.samsung.android.alive.service.privacy.dao.WorkInfoDao;
import com.samsung.android.alive.service.privacy.entities.RefreshCall;
import com.samsung.android.alive.service.privacy.entities.RefreshType;
import com.samsung.android.alive.service.privacy.service.jobs.JobFactory;
import com.samsung.android.alive.service.privacy.util.CmhUtil;
import com.samsung.android.alive.service.privacy.util.LogPrivacy;
import com.samsung.android.alive.service.privacy.util.Utils;
import com.samsung.android.alive.service.sdk.common.suggestion.privacy.schema.AsPrivacySuggestionContract;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

// this Singleton class launch all Refresh calls which are intended to satisfy the
// behaviour of Refresh types
public class PrivacySuggestionRefreshManager {

    private static final String TAG = "PrivacyRefreshManger";
    // this lazy initialised Singleton
    private static volatile PrivacySuggestionRefreshManager sInstance = null;
    /**
     * Static and refreshed from Utils.isTestFolderExists() at the start of every run, so it
     * reflects the last started run.
     */
    private static boolean sIsTestFolderExists = false;
    private Context mContext;
    private TagDetectionManager mTagDetectionManager;
    private FaceSyncBatchManager mFaceSyncBatchManager;
    /**
     * Call of the current or most recent run; the death recipient and the CMH onBindingDied
     * callback read it to stop or report that run.
     */
    private RefreshCall mRefreshCall;
    /**
     * A new one-count latch is made for each run; startRefresh blocks on it and
     * markRefreshCompleted counts it down.
     */
    private CountDownLatch mCountDownLatch;
    /**
     * The same object is handed to TagDetectionManager and FaceSyncBatchManager, so setting it in
     * stopRefresh is visible to both; it is reset to false at each start.
     */
    private AtomicBoolean mRefreshCancelled = new AtomicBoolean(false);
    private AtomicBoolean mIsRefreshInProgress = new AtomicBoolean(false);
    /**
     * Only written and logged inside this class.
     */
    private boolean mCmhInProgress;
    /**
     * Set from bindService's result or on connect, and cleared on disconnect, binding death or
     * unbind, so bind and unbind are skipped when already in that state.
     */
    private AtomicBoolean mCmhServiceBinded = new AtomicBoolean(false);
    private AtomicBoolean mFaceServiceBinded = new AtomicBoolean(false);
    private IBinder mToken;
    /**
     * Guards the token so linkToDeath registers at most once and unLinkToDeath only removes a
     * registration that exists.
     */
    private boolean mRegisteredDeathRecipient;
    /**
     * If the calling client's process dies mid-run, this stops the run so the thread waiting in
     * startRefresh is released. Unlinking first clears the token.
     */
    private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            LogPrivacy.i(TAG, "binderDied deathRecipient callback");
            LogPrivacy.i(TAG, "mRefreshCall : " + mRefreshCall);
            unLinkToDeath();
            stopRefresh(mRefreshCall);
        }
    };
    /**
     * Only binding death ends a run from here: it releases the latch and sends the completion
     * notice. A plain disconnect just clears the flags and the run continues.
     */
    private ServiceConnection mCmhServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCmhServiceBinded.set(true);
            LogPrivacy.i(TAG, "onServiceConnected to CMH Service");
        }


        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogPrivacy.i(TAG, "onServiceDisconnected to CMH Service" + name);
            mCmhServiceBinded.set(false);
            setCmhFaceClusterProgressStatus(false);
        }

        @Override
        public void onBindingDied(ComponentName name) {
            LogPrivacy.i(TAG, "onBindingDied CMH service" + name);
            mCmhServiceBinded.set(false);
            setCmhFaceClusterProgressStatus(false);
            // getInstance returns this same singleton here, because the instance already exists by
            // the time a connection callback runs.
            PrivacySuggestionRefreshManager.getInstance(mContext)
                    .markRefreshCompleted();
            PrivacySuggestionRefreshManager.getInstance(mContext)
                    .notifyToClient(mRefreshCall.getId());
        }
    };
    /**
     * Only tracks the bound state; none of its callbacks affect a running refresh.
     */
    private ServiceConnection mFaceServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mFaceServiceBinded.set(true);
            LogPrivacy.i(TAG, "onServiceConnected to FaceService");
        }


        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogPrivacy.i(TAG, "onServiceDisconnected to FaceService" + name);
            mFaceServiceBinded.set(false);
        }

        @Override
        public void onBindingDied(ComponentName name) {
            LogPrivacy.i(TAG, "onBindingDied FaceService" + name);
            mFaceServiceBinded.set(false);
        }
    };

    private PrivacySuggestionRefreshManager(Context context) {
        // Keeps the application context so the long-lived singleton does not hold on to a
        // shorter-lived context passed by a caller.
        this.mContext = context.getApplicationContext();
        mTagDetectionManager = new TagDetectionManager(mContext, mRefreshCancelled);
        mTagDetectionManager.init();
        mFaceSyncBatchManager = new FaceSyncBatchManager(mContext, mRefreshCancelled);
        mFaceSyncBatchManager.init();
    }

    /**
     * Double-checked locking on a volatile field; the context is used only by the first call, and
     * later calls ignore it.
     */
    public static PrivacySuggestionRefreshManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (PrivacySuggestionRefreshManager.class) {
                if (sInstance == null) {
                    sInstance = new PrivacySuggestionRefreshManager(context);
                }
            }
        }
        return sInstance;
    }

    public static boolean getTestFolderExistStatus() {
        return sIsTestFolderExists;
    }

    public static void setTestFolderExistStatus(boolean sIsTestFolderExists) {
        PrivacySuggestionRefreshManager.sIsTestFolderExists = sIsTestFolderExists;
    }

    /**
     * Blocks until markRefreshCompleted runs for this call. A second caller while a run is active
     * returns at once without waiting or being told. Throws InterruptedException if interrupted
     * while waiting.
     */
    public void startRefresh(IBinder token, RefreshCall refreshCall) throws InterruptedException {
        LogPrivacy.i(TAG, "startRefresh START for " + refreshCall);

        // The check and the set are one step, so two callers cannot both start a run.
        synchronized (this) {
            if (mIsRefreshInProgress.get()) {
                LogPrivacy.i(TAG, "Refresh process is already running. Returning");
                return;
            }
            mRefreshCall = refreshCall;
            // The latch is replaced inside the lock before the flag is set, so a completion for
            // this run counts down this run's latch.
            mCountDownLatch = new CountDownLatch(1);

            mIsRefreshInProgress.set(true);
        }
        mRefreshCancelled.set(false);

        setTestFolderExistStatus(Utils.isTestFolderExists());

        WorkInfoDao workInfoDao = new WorkInfoDao(mContext);
        // Each of the four scheduled jobs that is currently registered is cancelled before the
        // manual run begins.
        if (JobFactory.isJobPresent(10500)) {
            JobFactory.getJob(10500).cancelJob();
        }
        if (JobFactory.isJobPresent(10501)) {
            JobFactory.getJob(10501).cancelJob();
        }
        if (JobFactory.isJobPresent(10504)) {
            JobFactory.getJob(10504).cancelJob();
        }
        if (JobFactory.isJobPresent(10503)) {
            JobFactory.getJob(10503).cancelJob();
        }

        // Removes stored manual work records left over from earlier runs.
        workInfoDao.clear(
                RefreshType.MANUAL);  // clear all existing manual work


        // The token must be stored before linkToDeath, which does nothing when it is null.
        mToken = token;
        linkToDeath();

        // Only an image refresh binds the CMH and face services and triggers the face service;
        // other calls go straight to tag detection.
        if (refreshCall.getId() == RefreshCall.IMAGES.getId()) {
            startCmh();
        }
        mTagDetectionManager.startTagDetection(refreshCall);


        LogPrivacy.i(TAG, "Waiting for work completion");
        // Released by markRefreshCompleted, called from stopRefresh, from CMH binding death, or
        // from any other code that finishes the run.
        mCountDownLatch.await();

        LogPrivacy.i(TAG, "startRefresh END for " + refreshCall);

    }

    /**
     * The null check covers a call before any run has started. Counting down a latch already at
     * zero has no effect, so repeated calls for one run do nothing more.
     */
    public void markRefreshCompleted() {
        if (mCountDownLatch != null) {
            mCountDownLatch.countDown();
        }
        mIsRefreshInProgress.set(false);
    }

    /**
     * Skipped after a cancel, so a stopped run sends no completion notice. Request ids other than
     * IMAGES and VIDEOS still unlink the token but notify nothing.
     */
    public void notifyToClient(int requestId) {
        if (mRefreshCancelled.get()) {
            LogPrivacy.i(TAG,
                    "No need to notify client !!! Already cancel called");
            return; // do nothing already marked for cancel
        }
        unLinkToDeath();
        LogPrivacy.i(TAG,
                "notifying the Client Refresh completed for " + Utils.getRefreshCallName(
                        requestId));
        if (requestId == RefreshCall.IMAGES.getId()) {
            mContext.getContentResolver().notifyChange(
                    AsPrivacySuggestionContract.ImageSuggestion.CONTENT_URI_REFRESH_IMAGE_PRIVACY_SUGGESTION_COMPLETED,
                    null);
        } else if (requestId == RefreshCall.VIDEOS.getId()) {
            mContext.getContentResolver().notifyChange(
                    AsPrivacySuggestionContract.VideoSuggestion.CONTENT_URI_REFRESH_VIDEO_PRIVACY_SUGGESTION_COMPLETED,
                    null);
        }
    }

    private void stopCmh() {
        // Pending face-sync messages are dropped before unbinding.
        mFaceSyncBatchManager.removeQueuedMessages();
        unBindCmhAndFaceService();
    }

    /**
     * Queues a face sync on the FaceSyncBatchManager; faceServiceStatus is its
     * ARG_FACE_SERVICE_PENDING or ARG_FACE_SERVICE_COMPLETED.
     */
    public void queueFaceSync(int faceServiceStatus) {
        // Message.obtain takes a message from the shared pool instead of allocating one.
        Message msg = Message.obtain();
        msg.what = FaceSyncBatchManager.MSG_FACE_SYNC;
        msg.arg1 = faceServiceStatus;
        mFaceSyncBatchManager.queueMsg(msg);
    }

    /**
     * Does nothing unless a run is active. The cancel flag is set first so the managers see it,
     * then the per-type work is stopped, and the latch is released last so startRefresh returns
     * only after that stop work.
     */
    public void stopRefresh(RefreshCall refreshCall) {
        // refresh can be really stopped only the refresh is running
        LogPrivacy.i(TAG, "stopRefresh START for " + refreshCall);
        if (mIsRefreshInProgress.get()) {
            // stop refresh only the in-progress flag is true otherwise some odd cases
            // cancel stop tag detection
            mRefreshCancelled.set(true);
            mIsRefreshInProgress.set(false);
            unLinkToDeath();
            //call stop refresh

            if (refreshCall.getId() == RefreshCall.VIDEOS.getId()) {
                VideoContentModerator.stopRefresh();
            } else {
                if (refreshCall.getId() == RefreshCall.IMAGES.getId()) {
                    stopCmh();
                }
            }
            markRefreshCompleted();
            Utils.dumpDB(mContext);
            LogPrivacy.i(TAG, "stopRefresh END for " + refreshCall);
        } else {
            LogPrivacy.i(TAG,
                    "stopRefresh :: Ignoring the stop call as its not running ");
        }
    }

    private void startCmh() {
        // Binding happens before the face service is triggered with the MANUAL type.
        bindCmhAndFaceService();
        CmhUtil.triggerFaceService(mContext, false, RefreshType.MANUAL);
    }


    /**
     * Synchronized with unBindCmhAndFaceService, so a bind and an unbind do not interleave.
     */
    private synchronized void bindCmhAndFaceService() {
        LogPrivacy.i(TAG,
                "bindCMHService Start, mCmhServiceBinded = " + mCmhServiceBinded);
        if (!mCmhServiceBinded.get()) {
            Intent cmhIntent = new Intent("com.samsung.cmh.action.CMH_EXECUTE");
            cmhIntent.setClassName("com.samsung.cmh",
                    "com.samsung.cmh.service.CMHService");
            boolean bind = mContext.bindService(cmhIntent,
                    mCmhServiceConnection, Context.BIND_AUTO_CREATE);
            // True means the bind was requested, which can be before onServiceConnected; a false
            // result leaves the flag clear, so the next run tries again.
            mCmhServiceBinded.set(bind);
        }
        LogPrivacy.i(TAG,
                "bindCMHService End, mCmhServiceBinded = " + mCmhServiceBinded);

        LogPrivacy.i(TAG,
                "bindFaceService Start, mFaceServiceBinded = " + mFaceServiceBinded);
        if (!mFaceServiceBinded.get()) {
            Intent faceServiceIntent = new Intent(
                    "com.samsung.faceservice.EXECUTE");
            faceServiceIntent.setClassName("com.samsung.faceservice",
                    "com.samsung.faceservice.FaceService");
            boolean bind = mContext.bindService(faceServiceIntent,
                    mFaceServiceConnection, Context.BIND_AUTO_CREATE);
            mFaceServiceBinded.set(bind);
        }
        LogPrivacy.i(TAG,
                "bindFaceService End, mFaceServiceBinded = " + mFaceServiceBinded);
    }

    public synchronized void unBindCmhAndFaceService() {
        LogPrivacy.i(TAG,
                "unBindCMHService Start, mCmhServiceBinded = " + mCmhServiceBinded);
        LogPrivacy.i(TAG,
                "unBindFaceService Start, mFaceServiceBinded = " + mFaceServiceBinded);
        try {
            if (mCmhServiceBinded.get()) {
                LogPrivacy.i(TAG, "invoke unBindCMHService");
                // The flag is cleared before unbindService, so it stays false even when the unbind
                // throws.
                mCmhServiceBinded.set(false);
                mContext.unbindService(mCmhServiceConnection);
            }

            if (mFaceServiceBinded.get()) {
                LogPrivacy.i(TAG, "invoke unBindFaceService");
                mFaceServiceBinded.set(false);
                mContext.unbindService(mFaceServiceConnection);
            }
        } catch (Exception e) {
            // Unbind exceptions are logged and swallowed, so callers always return normally.
            LogPrivacy.e(TAG,
                    "Exception occurred while unbinding = " + e);
        }
        LogPrivacy.i(TAG,
                "unBindCMHService End, mCmhServiceBinded = " + mCmhServiceBinded);
        LogPrivacy.i(TAG,
                "unBindFaceService End, mFaceServiceBinded = " + mFaceServiceBinded);
    }

    public void setCmhFaceClusterProgressStatus(boolean cmhProgressStatus) {
        mCmhInProgress = cmhProgressStatus;
        LogPrivacy.i(TAG, "setCmhProgressStatus = " + mCmhInProgress);
    }

    public boolean isRefreshInProgress() {
        return mIsRefreshInProgress.get();
    }

    private void linkToDeath() {
        LogPrivacy.i(TAG,
                "linkToDeath start mRegisteredDeathRecipient = " + mRegisteredDeathRecipient);

        try {
            if (mToken != null && !mRegisteredDeathRecipient) {
                LogPrivacy.i(TAG, "Register for linkToDeath done");
                // linkToDeath throws RemoteException when the token's process is already dead; the
                // flag then stays false and nothing is registered.
                mToken.linkToDeath(mDeathRecipient, 0);
                mRegisteredDeathRecipient = true;
            }
        } catch (RemoteException e) {
            LogPrivacy.i(TAG,
                    "exception while registering for linkToDeath");
        }
        LogPrivacy.i(TAG, "linkToDeath end");
    }

    private void unLinkToDeath() {
        LogPrivacy.i(TAG,
                "unLinkToDeath start mRegisteredDeathRecipient = " + mRegisteredDeathRecipient);

        if (mToken != null && mRegisteredDeathRecipient) {
            LogPrivacy.i(TAG, "unLinkToDeath done");
            mToken.unlinkToDeath(mDeathRecipient, 0);
            // Clearing the token makes any later unlink call a no-op until a new run links again.
            mToken = null;
            mRegisteredDeathRecipient = false;
        }
        LogPrivacy.i(TAG, "unLinkToDeath end");
    }

    @RestrictTo(RestrictTo.Scope.TESTS)
    public void setTagDetectionManager(TagDetectionManager tagDetectionManager) {
        this.mTagDetectionManager = tagDetectionManager;
    }

    @RestrictTo(RestrictTo.Scope.TESTS)
    public void setIsRefreshInProgress(AtomicBoolean isRefreshInProgress) {
        // Replaces the flag object itself, so later reads and writes in this class use the object
        // the test passes in.
        this.mIsRefreshInProgress = isRefreshInProgress;
    }
}
