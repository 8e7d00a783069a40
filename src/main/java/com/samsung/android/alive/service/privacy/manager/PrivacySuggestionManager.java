/*
 * Sets up the automatic privacy suggestion refresh jobs at startup. init needs a non-null context.
 * When DeviceInfoUtil reports the root user, init schedules or cancels the four automatic image
 * and video jobs, then registers a settings observer that repeats that decision whenever the setup
 * flag changes. For any other user, it disables the suggestion service and provider components
 * instead. The observer is kept in a field, so one manager instance registers it at most once.
 */
package com.samsung.android.alive.service.privacy.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.annotation.RequiresApi;

import com.samsung.android.alive.service.privacy.provider.PrivacySuggestionProvider;
import com.samsung.android.alive.service.privacy.service.PrivacySuggestionService;
import com.samsung.android.alive.service.privacy.service.policy.PrivacySuggestionPolicyManager;
import com.samsung.android.alive.service.privacy.util.DeviceInfoUtil;
import com.samsung.android.alive.service.privacy.util.LogPrivacy;
import com.samsung.android.alive.service.privacy.util.Utils;

import java.util.ArrayList;
import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.N)
public class PrivacySuggestionManager {

    private static final String TAG = "PrivacySuggestionManager";
    /**
     * Created lazily by registerForPrivacyFeatureStatusChange. While it is non-null, later init
     * calls on this instance skip registering another observer.
     */
    private ContentObserver mPrivacySuggestionFeatureObserver;

    /**
     * Returns true only for a non-null context on the root user. A null context returns false with
     * nothing done. A non-root user returns false after the components are disabled.
     */
    public boolean init(Context context) {
        if (context == null) {
            LogPrivacy.e(TAG,"Context is null hence returning");
            return false;
        }
        // Jobs are scheduled before the observer is registered, so the current setup state is
        // acted on at once and not only on the next change.
        if (DeviceInfoUtil.isRootUser()) {
            schedulePrivacySuggestionJob(context);
            registerForPrivacyFeatureStatusChange(context);
        }
        else {
            disablePrivacySuggestionComponents(context);
            return false;
        }
        return true;
    }

    /**
     * Schedules all four automatic jobs when setup is complete or the build is "eng", and
     * otherwise cancels any of them that are scheduled. No extras are passed to scheduleJob.
     */
    private void schedulePrivacySuggestionJob(Context context) {
        LogPrivacy.i(TAG, "Checking to schedule job");
        boolean isSetupComplete = Utils.isSetupComplete(context);
        // An eng build lets the jobs be scheduled even before setup completes.
        boolean isEngBuild = "eng".equals(Build.TYPE);
        LogPrivacy.i(TAG, "isSetupComplete = "+isSetupComplete+" isEngBuild=" + isEngBuild);
        // Job ids of the automatic image and video refreshes
        if (isSetupComplete || isEngBuild) {
            PrivacySuggestionPolicyManager.scheduleJob(context, PrivacySuggestionPolicyManager.JOB_ID_AUTO_LIMITED_IMAGES, null);
            PrivacySuggestionPolicyManager.scheduleJob(context, PrivacySuggestionPolicyManager.JOB_ID_AUTO_UNLIMITED_IMAGES, null);
            PrivacySuggestionPolicyManager.scheduleJob(context, PrivacySuggestionPolicyManager.JOB_ID_AUTO_LIMITED_VIDEOS, null);
            PrivacySuggestionPolicyManager.scheduleJob(context, PrivacySuggestionPolicyManager.JOB_ID_AUTO_UNLIMITED_VIDEOS, null);
        } else {
            PrivacySuggestionPolicyManager.cancelIfScheduled(context, PrivacySuggestionPolicyManager.JOB_ID_AUTO_LIMITED_IMAGES);
            PrivacySuggestionPolicyManager.cancelIfScheduled(context, PrivacySuggestionPolicyManager.JOB_ID_AUTO_UNLIMITED_IMAGES);
            PrivacySuggestionPolicyManager.cancelIfScheduled(context, PrivacySuggestionPolicyManager.JOB_ID_AUTO_LIMITED_VIDEOS);
            PrivacySuggestionPolicyManager.cancelIfScheduled(context, PrivacySuggestionPolicyManager.JOB_ID_AUTO_UNLIMITED_VIDEOS);
        }
    }

    /**
     * Disables the service and provider with DONT_KILL_APP, so the running process keeps going.
     * The disabled state set through PackageManager persists until it is changed again.
     */
    private void disablePrivacySuggestionComponents(Context context) {
        LogPrivacy.i(TAG, "disablePrivacySuggestionComponents Called ");
        List<ComponentName> list = new ArrayList<>();
        list.add(new ComponentName(context, PrivacySuggestionService.class));
        list.add(new ComponentName(context, PrivacySuggestionProvider.class));
        PackageManager pm = context.getPackageManager();
        for (ComponentName cn : list) {
            pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }

    private void registerForPrivacyFeatureStatusChange(final Context context) {
        // Watches the PRIVACY_SUGGESTION_SETUP_COMPLETED key in Settings.System. Passing false as
        // notifyForDescendants limits notifications to that exact URI.
        Uri uri = Settings.System.getUriFor("PRIVACY_SUGGESTION_SETUP_COMPLETED");
        if (null == mPrivacySuggestionFeatureObserver) {
            // A Handler on the main looper makes onChange run on the main thread.
            mPrivacySuggestionFeatureObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange, uri);
                    LogPrivacy.d(TAG, "selfChange" + selfChange);
                    // Unlike schedulePrivacySuggestionJob, this path ignores the eng build. On an
                    // eng build, a change that leaves setup incomplete therefore cancels all four
                    // jobs.
                    boolean isSetupComplete = Utils.isSetupComplete(context);
                    LogPrivacy.i(TAG, "isSetupComplete = " + isSetupComplete);
                    if (isSetupComplete) {
                        PrivacySuggestionPolicyManager.scheduleJob(context, PrivacySuggestionPolicyManager.JOB_ID_AUTO_LIMITED_IMAGES, null);
                        PrivacySuggestionPolicyManager.scheduleJob(context, PrivacySuggestionPolicyManager.JOB_ID_AUTO_UNLIMITED_IMAGES, null);
                        PrivacySuggestionPolicyManager.scheduleJob(context, PrivacySuggestionPolicyManager.JOB_ID_AUTO_LIMITED_VIDEOS, null);
                        PrivacySuggestionPolicyManager.scheduleJob(context, PrivacySuggestionPolicyManager.JOB_ID_AUTO_UNLIMITED_VIDEOS, null);
                    } else {
                        PrivacySuggestionPolicyManager.cancelIfScheduled(context, PrivacySuggestionPolicyManager.JOB_ID_AUTO_LIMITED_IMAGES);
                        PrivacySuggestionPolicyManager.cancelIfScheduled(context, PrivacySuggestionPolicyManager.JOB_ID_AUTO_UNLIMITED_IMAGES);
                        PrivacySuggestionPolicyManager.cancelIfScheduled(context, PrivacySuggestionPolicyManager.JOB_ID_AUTO_LIMITED_VIDEOS);
                        PrivacySuggestionPolicyManager.cancelIfScheduled(context, PrivacySuggestionPolicyManager.JOB_ID_AUTO_UNLIMITED_VIDEOS);
                    }
                }
            };
            context.getContentResolver().registerContentObserver(uri, false, mPrivacySuggestionFeatureObserver);
        }
    }
}
