/*
 * Static helpers that manage JobScheduler jobs handled by PrivacySuggestionService: periodic
 * auto-refresh jobs for images and videos, plus one-shot runs. scheduleJob adds a job only when
 * none with that id is pending, and updateAutoJobDefinition schedules unconditionally.
 * cancelIfScheduled removes a pending job, and runJob schedules a delayed one-shot. scheduleJob,
 * cancelIfScheduled and runJob return without doing anything unless DeviceInfoUtil.isRootUser
 * holds; updateAutoJobDefinition has no such check. The jobs built by scheduleJob and
 * updateAutoJobDefinition require charging and a battery that is not low, back off exponentially
 * from five minutes on failure, and persist across reboots.
 */
package com.samsung.android.alive.service.privacy.service.policy;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;

import androidx.annotation.RequiresApi;

import com.samsung.android.alive.service.privacy.entities.RefreshType;
import com.samsung.android.alive.service.privacy.service.PrivacySuggestionService;
import com.samsung.android.alive.service.privacy.util.DeviceInfoUtil;
import com.samsung.android.alive.service.privacy.util.LogPrivacy;
import com.samsung.android.alive.service.privacy.util.PrivacySuggestionConstants;

import java.util.concurrent.TimeUnit;

public class PrivacySuggestionPolicyManager {

    /**
     * Job ids are also the keys for choosing a period; any id outside the four auto ids, such as
     * JOB_ID_FACE_CLUSTER_SYNC, gets no setPeriodic call and is built as a one-shot job.
     */
    public static final int JOB_ID_AUTO_UNLIMITED_IMAGES = 10501;
    public static final int JOB_ID_AUTO_LIMITED_IMAGES = 10500;
    public static final int JOB_ID_FACE_CLUSTER_SYNC = 10502;
    public static final int JOB_ID_AUTO_UNLIMITED_VIDEOS = 10503;
    public static final int JOB_ID_AUTO_LIMITED_VIDEOS = 10504;

    /**
     * 30 minutes expressed in seconds, giving 1800.
     */
    public static final long MAX_DURATION = TimeUnit.SECONDS.convert(30, TimeUnit.MINUTES);

    private static final String TAG = "PrivacySuggestionPolicyManager";

    /**
     * Periods in milliseconds: 12 hours is 43,200,000, one day 86,400,000, two days 172,800,000
     * and 18 hours 64,800,000.
     */
    private static final long AUTO_UNLIMITED_IMAGES_JOB_INTERVAL = TimeUnit.MILLISECONDS.convert(12, TimeUnit.HOURS);
    private static final long AUTO_LIMITED_JOB_IMAGES_INTERVAL = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
    private static final long AUTO_LIMITED_VIDEOS_JOB_INTERVAL = TimeUnit.MILLISECONDS.convert(2, TimeUnit.DAYS);
    private static final long AUTO_UNLIMITED_VIDEOS_JOB_INTERVAL = TimeUnit.MILLISECONDS.convert(18, TimeUnit.HOURS);
    /**
     * Converted to 300,000 ms as the first retry delay, which grows under the exponential backoff
     * policy.
     */
    private static final int INITIAL_BACK_OFF_MINUTES = 5;
    public static final int MIN_RESOLUTION = 250;


    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void scheduleJob(Context context, int jobId, PersistableBundle bundle) {
        LogPrivacy.i(TAG, "scheduleJob start :" + jobId);

        // Non-root users get no job at all, so nothing is persisted for them.
        if (!DeviceInfoUtil.isRootUser()) {
            LogPrivacy.d(TAG, "scheduleJob :: Not root user, hence not scheduling job");
            return;
        }

        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        // A pending job with this id is kept as is, so its period and extras are not updated here;
        // updateAutoJobDefinition does that.
        JobInfo jobInfo = jobScheduler.getPendingJob(jobId);

        if (jobInfo == null) {
            LogPrivacy.i(TAG, " job info is null hence scheduling job");

            ComponentName componentName = new ComponentName(context, PrivacySuggestionService.class);
            JobInfo.Builder builder = new JobInfo.Builder(jobId, componentName)
                    .setRequiresCharging(true)
                    .setRequiresBatteryNotLow(true)
                    .setBackoffCriteria(TimeUnit.MILLISECONDS.convert(INITIAL_BACK_OFF_MINUTES,
                            TimeUnit.MINUTES), JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .setPersisted(true);

            if (jobId == JOB_ID_AUTO_UNLIMITED_IMAGES) {
                builder.setPeriodic(AUTO_UNLIMITED_IMAGES_JOB_INTERVAL);
            } else if (jobId == JOB_ID_AUTO_LIMITED_IMAGES) {
                builder.setPeriodic(AUTO_LIMITED_JOB_IMAGES_INTERVAL);
            } else if (jobId == JOB_ID_AUTO_LIMITED_VIDEOS) {
                builder.setPeriodic(AUTO_LIMITED_VIDEOS_JOB_INTERVAL);
            } else if (jobId == JOB_ID_AUTO_UNLIMITED_VIDEOS) {
                builder.setPeriodic(AUTO_UNLIMITED_VIDEOS_JOB_INTERVAL);
            }
            // A null bundle leaves the job without extras rather than failing.
            if (bundle != null) {
                builder.setExtras(bundle);
            }
            LogPrivacy.d(TAG, "scheduleJob :: calling schedule");
            jobScheduler.schedule(builder.build());
        } else {
            LogPrivacy.i(TAG, " job info is NOT null, already scheduled " + jobId);
        }
    }

    /**
     * Builds the same definition as scheduleJob but skips the root-user and pending checks;
     * scheduling an id that is already in use replaces the existing job, which is how a new bundle
     * or period takes effect.
     */
    public static void updateAutoJobDefinition(Context context, int jobId, PersistableBundle bundle) {
        LogPrivacy.i(TAG, "updateAutoJobDefinition jobId:" + jobId);
        ComponentName componentName = new ComponentName(context, PrivacySuggestionService.class);

        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        JobInfo.Builder builder = new JobInfo.Builder(jobId, componentName)
                .setRequiresCharging(true)
                .setRequiresBatteryNotLow(true)
                .setBackoffCriteria(TimeUnit.MILLISECONDS.convert(INITIAL_BACK_OFF_MINUTES,
                        TimeUnit.MINUTES), JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .setPersisted(true)
                .setExtras(bundle);

        if (jobId == JOB_ID_AUTO_UNLIMITED_IMAGES) {
            builder.setPeriodic(AUTO_UNLIMITED_IMAGES_JOB_INTERVAL);
        } else if (jobId == JOB_ID_AUTO_LIMITED_IMAGES) {
            builder.setPeriodic(AUTO_LIMITED_JOB_IMAGES_INTERVAL);
        } else if (jobId == JOB_ID_AUTO_LIMITED_VIDEOS) {
            builder.setPeriodic(AUTO_LIMITED_VIDEOS_JOB_INTERVAL);
        } else if (jobId == JOB_ID_AUTO_UNLIMITED_VIDEOS) {
            builder.setPeriodic(AUTO_UNLIMITED_VIDEOS_JOB_INTERVAL);
        }
        jobScheduler.schedule(builder.build());
    }


    /**
     * Cancels only when a job with this id is pending; otherwise nothing happens.
     */
    public static void cancelIfScheduled(Context context, int jobId) {
        LogPrivacy.i(TAG, "cancelScheduleJob :: called ");

        if (!DeviceInfoUtil.isRootUser()) {
            LogPrivacy.i(TAG, "cancelScheduleJob :: Not root user, hence not canceling job");
            return;
        }

        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        JobInfo jobInfo = jobScheduler.getPendingJob(jobId);

        if (jobInfo != null) {
            jobScheduler.cancel(jobId);
        }
    }

    /**
     * Schedules a one-shot job; because ids are shared, passing one of the periodic auto ids
     * replaces that periodic job with this one-shot definition.
     */
    public static void runJob(Context context, int jobId, PersistableBundle bundle, RefreshType refreshType) {
        LogPrivacy.i(TAG, "runJob :: Scheduling to run privacy suggestion job immediately");

        if (!DeviceInfoUtil.isRootUser()) {
            LogPrivacy.i(TAG, "Not root user, hence not allow to run job");
            return;
        }

        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);

        ComponentName componentName = new ComponentName(context, PrivacySuggestionService.class);
        // The minimum latency is the same FACE_SYNC_DELAY_MILLIS used for pending face-sync
        // messages, and this job is not persisted.
        JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(jobId, componentName)
                .setMinimumLatency(PrivacySuggestionConstants.FACE_SYNC_DELAY_MILLIS)
                .setExtras(bundle);

        // Only the four auto refresh types add the charging, battery and backoff conditions;
        // manual and other types run with just the latency.
        if (refreshType == RefreshType.AUTO_LIMITED_IMAGES || refreshType == RefreshType.AUTO_LIMITED_VIDEOS ||
                refreshType == RefreshType.AUTO_UNLIMITED_IMAGES || refreshType == RefreshType.AUTO_UNLIMITED_VIDEOS) {
            LogPrivacy.d(TAG, "Adding conditions for auto refresh");
            jobInfoBuilder.setRequiresCharging(true)
                    .setRequiresBatteryNotLow(true)
                    .setBackoffCriteria(TimeUnit.MILLISECONDS.convert(INITIAL_BACK_OFF_MINUTES,
                            TimeUnit.MINUTES), JobInfo.BACKOFF_POLICY_EXPONENTIAL);
        }

        jobScheduler.schedule(jobInfoBuilder.build());
    }
}
