/*
 * Decides, each time WorkManager runs it, whether the service's own package has an update and, if
 * so, starts downloading it. createWork reads the user's auto-update option and the network state.
 * startUpdateCheck then sends an update-check request for each listed package, and the anonymous
 * listener turns each reply into a bit flag and stores the usable replies in the shared static
 * map. If an update is available, startDownload asks for a download URI and hands it to
 * DownloadApkService. Every other outcome ends the work as success or retry.
 */
package com.samsung.android.alive.service.autoupdate;

import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.RxWorker;
import androidx.work.WorkerParameters;

import com.samsung.android.alive.service.autoupdate.stub.SAAccessTokenUtils;
import com.samsung.android.alive.service.autoupdate.stub.StubData;
import com.samsung.android.alive.service.autoupdate.stub.StubRequestTask;
import com.samsung.android.alive.service.autoupdate.stub.StubUpdateUtils;
import com.samsung.android.alive.service.autoupdate.stub.StubUpdateUtils.StubCodes;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Work to check whether application update is available or not.
 */
public class AutoUpdateWorker extends RxWorker {

    private static final String TAG = "AutoUpdateWorker";
    private static final String DOWNLOAD_URI_OBTAINED = "1";

    /**
     * Outcome of the download-URI request. onDownloadUrlAcquired writes it and the end of
     * startDownload reads it.
     */
    private static final int RESULT_DOWNLOAD_CHECK_FAIL = 0;
    private static final int RESULT_DOWNLOAD_CHECK_SUCCESSFUL = 1;

    /**
     * Bit flags that setUpdateCheckResult ORs into mUpdateCheckResult, one for each classified
     * update-check reply.
     */
    private static final int RESULT_UPDATE_FAIL = 0x01;
    private static final int RESULT_UPDATE_NO_MATCHING_APP = 0x02;
    private static final int RESULT_UPDATE_NOT_NECESSARY = 0x04;
    private static final int RESULT_UPDATE_AVAILABLE = 0x08;

    // Data list that contains the one with updates
    private static HashMap<String, StubData> sStubDataMap;

    /**
     * Receives request replies. Each update-check reply is classified by its result code, and a
     * download-URI reply is kept only when its code equals DOWNLOAD_URI_OBTAINED.
     */
    private StubRequestTask.StubListener mStubListener = new StubRequestTask.StubListener() {
        boolean isNoMatchingApplication(StubData stubData) {
            return StubCodes.UPDATE_CHECK_NO_MATCHING_APPLICATION.equals(stubData.getResultCode());
        }

        boolean isUpdateNotNecessary(StubData stubData) {
            return StubCodes.UPDATE_CHECK_UPDATE_NOT_NECESSARY.equals(stubData.getResultCode());
        }

        boolean isUpdateAvailable(StubData stubData) {
            return StubCodes.UPDATE_CHECK_UPDATE_AVAILABLE.equals(stubData.getResultCode());
        }

        // True for any result code that is not one of the three known update-check codes, so
        // unexpected answers are treated as failures.
        boolean isUpdateCheckError(StubData stubData) {
            String stubResultCode = stubData.getResultCode();
            return !StubCodes.UPDATE_CHECK_NO_MATCHING_APPLICATION.equals(stubResultCode)
                    && !StubCodes.UPDATE_CHECK_UPDATE_NOT_NECESSARY.equals(stubResultCode)
                    && !StubCodes.UPDATE_CHECK_UPDATE_AVAILABLE.equals(stubResultCode);
        }

        @Override
        public void onUpdateCheckFinished(StubData stubData) {
            Log.i(TAG, "onUpdateCheckFinished");
            // Null data or an unknown code is handled first, so the later branches only ever see
            // one of the three known codes.
            if (stubData == null || isUpdateCheckError(stubData)) {
                Log.i(TAG, "Application update check fail.");
                setUpdateCheckResult(RESULT_UPDATE_FAIL);
            } else if (isNoMatchingApplication(stubData)) {
                Log.i(TAG, "Application not matched. : " + stubData.getPackageName());
                setUpdateCheckResult(RESULT_UPDATE_NO_MATCHING_APP);
            } else if (isUpdateNotNecessary(stubData)) {
                Log.i(TAG, "Application update not necessary. : " + stubData.getPackageName());
                setUpdateCheckResult(RESULT_UPDATE_NOT_NECESSARY);
            } else if (isUpdateAvailable(stubData)) {
                String packageName = stubData.getPackageName();
                Log.i(TAG, "Application update available: " + stubData.getVersionCode() + ", " + packageName);

                setUpdateCheckResult(RESULT_UPDATE_AVAILABLE);
                // Only an update-available reply is stored, keyed by package name, and its version
                // code is saved as the last checked version.
                sStubDataMap.put(packageName, stubData);
                AutoUpdateUtils.setLastUpdateCheckedVersion(getApplicationContext(), stubData.getVersionCode());
            }
        }

        @Override
        public void onDownloadUrlAcquired(StubData stubData) {
            Log.i(TAG, "onDownloadUrlAcquired");
            Log.i(TAG, "Auto Update Download Code: " + stubData.getResultCode() + " URL: " + stubData.getDownloadURI());
            // On any other code no map entry is added for the package, and the flag is overwritten
            // with the fail value.
            if (TextUtils.equals(stubData.getResultCode(), DOWNLOAD_URI_OBTAINED)) {
                sStubDataMap.put(stubData.getPackageName(), stubData);
                mDownloadCheckResult = RESULT_DOWNLOAD_CHECK_SUCCESSFUL;
            } else {
                mDownloadCheckResult = RESULT_DOWNLOAD_CHECK_FAIL;
            }
        }
    };

    /**
     * Accumulated update-check flags. It starts at zero, so a check that produces no reply at all
     * ends in the retry branch of startUpdateCheck.
     */
    private int mUpdateCheckResult = 0;
    private int mDownloadCheckResult = RESULT_DOWNLOAD_CHECK_FAIL;

    /**
     * Packages sent for update checking. With a single entry, one check sets at most one flag, so
     * the equality tests in startUpdateCheck see a single bit.
     */
    private String[] mPackages = {"com.samsung.android.alive.service"};
    private ArrayList<String> mUpdatablePackages;

    /**
     * Each construction replaces the static map with a new empty one, so every instance shares the
     * map but it is reset whenever a worker is created.
     */
    public AutoUpdateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        sStubDataMap = new HashMap<>();
        mUpdatablePackages = new ArrayList<>();
    }

    @NonNull
    @Override
    public Single<Result> createWork() {
        Log.i(TAG, "createWork AutoUpdateWorker called " + "semGetMyUserId : " + UserHandle.myUserId());

        // Each branch, including the paths through startUpdateCheck and startDownload, calls
        // onSuccess exactly once and never signals an error. A missing network or an unknown
        // option yields retry, so WorkManager reschedules the work.
        return Single.create(emitter -> {
            int autoUpdatePreference = AutoUpdateUtils.getSelectedAutoUpdateOption(getApplicationContext());
            Log.i(TAG, "createWork AutoUpdateWorker called " + "autoUpdatePreference = " + autoUpdatePreference);
            // 0: off, 1: Wi-Fi only, 2: any network
            switch (autoUpdatePreference) {
                // Auto update off finishes as success, so the work is not retried for this run.
                case AutoUpdateConstants.AUTO_UPDATE_NEVER:
                    Log.i(TAG, "AutoUpdateWorker -> AU Turned OFF");
                    emitter.onSuccess(Result.success());
                    break;
                case AutoUpdateConstants.AUTO_UPDATE_ONLY_WIFI:
                    Log.i(TAG, "AutoUpdateWorker -> AU WIFI Only");
                    if (NetworkUtils.isWifiAvailable(getApplicationContext())) {
                        Log.i(TAG, "AutoUpdateWorker -> AU WIFI Available");
                        startUpdateCheck(emitter);
                    } else {
                        Log.i(TAG, "AutoUpdateWorker -> AU WIFI Not Available");
                        emitter.onSuccess(Result.retry());
                    }
                    break;
                case AutoUpdateConstants.AUTO_UPDATE_ANY:
                    Log.i(TAG, "AutoUpdateWorker -> AU ANY");
                    if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                        Log.i(TAG, "AutoUpdateWorker -> AU Network Available");
                        startUpdateCheck(emitter);
                    } else {
                        Log.i(TAG, "AutoUpdateWorker -> AU Network Not Available");
                        emitter.onSuccess(Result.retry());
                    }
                    break;
                // An unrecognized option value is retried, just like a missing network.
                default:
                    emitter.onSuccess(Result.retry());
                    break;
            }
        });
    }

    /**
     * Sends an update-check request for each package in mPackages, then maps the collected flag to
     * the work result using the values the listener set during those calls.
     */
    private void startUpdateCheck(SingleEmitter<Result> emitter) {
        Log.i(TAG, "updateCheck started.");

        Context context = getApplicationContext();

        // Cleared so that entries from an earlier check or download step are not mistaken for this
        // run's replies.
        sStubDataMap.clear();

        for (int i = 0; i < mPackages.length; i++) {
            String pkgName = mPackages[i];
            StubUpdateUtils stubUpdateUtils = new StubUpdateUtils();
            // The loop index is passed as the request's last argument.
            StubRequestTask stubRequestTask =
                    new StubRequestTask(StubUpdateUtils.TYPE_UPDATE_CHECK, pkgName,
                            stubUpdateUtils.getUriString(context, StubUpdateUtils.TYPE_UPDATE_CHECK, pkgName),
                            mStubListener, i);
            stubRequestTask.run();
        }

        // The download list is rebuilt from the installed-version check, not from the replies just
        // received.
        refreshUpdatablePkgList();

        // Example: an update-available reply sets the flags to 0x08 and leads to startDownload. A
        // not-necessary reply gives 0x04 and ends in success. A fail (0x01) or no-matching-app
        // (0x02) reply ends in retry.
        if (mUpdateCheckResult == RESULT_UPDATE_AVAILABLE) {
            startDownload(emitter);
        } else if (mUpdateCheckResult == RESULT_UPDATE_NOT_NECESSARY) {
            emitter.onSuccess(Result.success());
        } else {
            emitter.onSuccess(Result.retry());
        }
    }

    /**
     * Lists the package only when AutoUpdateUtils.isLatestVersion reports that it is not at the
     * latest version.
     */
    private void refreshUpdatablePkgList() {
        Context appContext = getApplicationContext();

        mUpdatablePackages.clear();

        if (!AutoUpdateUtils.isLatestVersion(appContext, "com.samsung.android.alive.service")) {
            mUpdatablePackages.add("com.samsung.android.alive.service");
        }

        Log.i(TAG, "refreshUpdatablePkgList, mUpdatablePkg list size : " + mUpdatablePackages.size());
    }

    private void startDownload(SingleEmitter<Result> emitter) {
        Log.i(TAG, "download URI started.");

        // When the PD value equals PD_TYPE_QA_STORE, an access token is requested before any
        // download URI is asked for.
        if (StubUpdateUtils.getPd().equals(StubUpdateUtils.PD_TYPE_QA_STORE)) {
            SAAccessTokenUtils.requestAccessToken(getApplicationContext());
        }

        Context context = getApplicationContext();

        // Drops the update-check entries, so the lookup below only finds a reply that actually
        // carried a download URI.
        sStubDataMap.clear();

        // If mUpdatablePackages is empty, no request is made and mDownloadCheckResult keeps its
        // initial fail value, so the work is retried.
        for (int i = 0; i < mUpdatablePackages.size(); i++) {
            String pkgName = mUpdatablePackages.get(i);
            StubUpdateUtils stubUpdateUtils = new StubUpdateUtils();
            StubRequestTask stubRequestTask =
                    new StubRequestTask(StubUpdateUtils.TYPE_DOWNLOAD_URI, pkgName,
                            stubUpdateUtils.getUriString(context, StubUpdateUtils.TYPE_DOWNLOAD_URI, pkgName),
                            mStubListener, i);
            stubRequestTask.run();
        }
        if (mDownloadCheckResult == RESULT_DOWNLOAD_CHECK_FAIL) {
            emitter.onSuccess(Result.retry());
        } else {
            // The download starts only when this package's reply was stored. The URI reaches
            // DownloadApkService through the DOWNLOAD_PATH extra.
            if (sStubDataMap.containsKey("com.samsung.android.alive.service")) {
                String downloadURI = sStubDataMap.get("com.samsung.android.alive.service").getDownloadURI();
                Intent serviceIntent = new Intent(getApplicationContext(), DownloadApkService.class);
                serviceIntent.putExtra(DownloadApkService.DOWNLOAD_PATH, downloadURI);
                DownloadApkService.enqueueWork(context, serviceIntent);
                emitter.onSuccess(Result.success());
            } else {
                emitter.onSuccess(Result.retry());
            }
        }
    }

    /**
     * ORs the flag in rather than replacing it, so the replies for several packages accumulate.
     */
    private void setUpdateCheckResult(int result) {
        mUpdateCheckResult |= result;
    }
}
