/*
 * Checks that the application's onCreate follows the setup-completed flag in system settings. With
 * the flag set, four job ids are pending and one unique "auto_update" work item is enqueued. When
 * the flag is cleared and onCreate runs again, the jobs are removed.
 */
package com.samsung.android.alive.service.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.os.Looper;
import android.provider.Settings;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AliveServiceApplicationTest {

    /**
     * The job ids that onCreate is expected to schedule or cancel as a group.
     */
    private static final int[] AUTO_JOBS = {10500, 10501, 10503, 10504};

    @Test
    public void onCreateSchedulesTheAutomaticJobsOnceSetupIsComplete() throws Exception {
        AliveServiceApplication app = (AliveServiceApplication) RuntimeEnvironment.getApplication();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        for (int job : AUTO_JOBS) {
            // Before the flag is written, the onCreate run at application start-up must have left
            // none of these jobs pending.
            assertNull("setup not complete: job " + job, scheduler.getPendingJob(job));
        }

        Settings.System.putInt(app.getContentResolver(), "PRIVACY_SUGGESTION_SETUP_COMPLETED", 1);
                app.onCreate();

        for (int job : AUTO_JOBS) {
            assertNotNull("job " + job, scheduler.getPendingJob(job));
        }
        List<WorkInfo> work = List.of();
        // WorkManager enqueues off the main thread, so the loop drains the main looper and polls
        // up to 500 times, 10 ms apart (about five seconds), until the unique work appears.
        for (int i = 0; i < 500 && work.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("auto_update").get();
        }
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
    }

    @Test
    public void onCreateCancelsTheAutomaticJobsWhenSetupIsNotComplete() {
        AliveServiceApplication app = (AliveServiceApplication) RuntimeEnvironment.getApplication();
        Settings.System.putInt(app.getContentResolver(), "PRIVACY_SUGGESTION_SETUP_COMPLETED", 1);
                app.onCreate();
        // Writing 0 and calling onCreate again checks that the jobs scheduled by the first call
        // are cancelled, not merely never scheduled.
        Settings.System.putInt(app.getContentResolver(), "PRIVACY_SUGGESTION_SETUP_COMPLETED", 0);
                app.onCreate();

        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        for (int job : AUTO_JOBS) {
            assertNull("job " + job, scheduler.getPendingJob(job));
        }
    }
}
