/*
 * Stand-in for the device's JobScheduler handing enqueued work to a JobIntentService (Robolectric's
 * JobScheduler keeps the job but drops its work item): as the device does for a job due at once, it
 * creates the service, hands the item's intent to its onHandleWork on the main looper, and ends the job.
 */
package com.samsung.android.alive.service.host.update;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;

@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowJobWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        int result = super.enqueue(job, work);
        new Handler(Looper.getMainLooper()).post(() -> run(job, work.getIntent()));
        return result;
    }

    private void run(JobInfo job, Intent intent) {
        try {
            Class<? extends JobIntentService> type = Class.forName(job.getService().getClassName())
                    .asSubclass(JobIntentService.class);
            ServiceController<? extends JobIntentService> service = Robolectric.buildService(type).create();
            Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            onHandleWork.setAccessible(true);
            onHandleWork.invoke(service.get(), intent);
            service.destroy();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cancel(job.getId());
        }
    }
}
