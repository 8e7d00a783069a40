package com.samsung.android.alive.service.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.PersistableBundle;

import com.samsung.android.alive.service.privacy.service.PrivacySuggestionService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowJobService;

import java.util.List;

/**
 * The start's `battery LEVEL PLUGGED`, `jobs` and `job ID`, and the calls that run off the reading
 * thread (a refresh START blocks its caller until done).
 */
public final class Jobs {

    private static final long JOB_WAIT_MS = 60_000;
    private static final List<Thread> sCalls = new java.util.ArrayList<>();

    private Jobs() {
    }

    /** PLUGGED: ac, usb, wireless or none. */
    static void battery(Application app, List<String> w) {
        battery(app, Integer.parseInt(w.get(1)), java.util.Map.of("ac", BatteryManager.BATTERY_PLUGGED_AC,
                "usb", BatteryManager.BATTERY_PLUGGED_USB, "wireless", BatteryManager.BATTERY_PLUGGED_WIRELESS)
                .getOrDefault(w.get(2), 0));
        Start.OUT.println("ok");
    }

    /** The device's battery state: level out of 100, plugged as BatteryManager's BATTERY_PLUGGED_*, or 0. */
    public static void battery(Application app, int level, int plugged) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        app.sendStickyBroadcast(intent);
    }

    static void list(Application app) {
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        jobs.sort((a, b) -> a.getId() - b.getId());
        for (JobInfo job : jobs) {
            Start.OUT.println(job.getId() + " " + job.getService().getShortClassName() + " periodic="
                    + job.getIntervalMillis() + " charging=" + job.isRequireCharging() + " extras=" + job.getExtras());
        }
        Start.OUT.println(jobs.size() + " jobs");
    }

    /**
     * `job ID` runs the job through the app's JobService (its callbacks on the main thread) and
     * waits, off the reading thread, for its jobFinished; `job ID stop` is the system's onStopJob.
     */
    static void run(Application app, List<String> w) throws Exception {
        int id = Integer.parseInt(w.get(1));
        JobInfo info = app.getSystemService(JobScheduler.class).getPendingJob(id);
        PrivacySuggestionService service = Robolectric.setupService(PrivacySuggestionService.class);
        JobParameters params = parameters(id, info == null ? new PersistableBundle() : info.getExtras());
        if (w.size() > 2) {
            Start.OUT.println("onStopJob reschedule=" + service.onStopJob(params));
            return;
        }
        ShadowJobService shadow = shadowOf(service);
        service.onStartJob(params);
        Thread job = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("Job-" + id)).findFirst().orElse(null);
        background(() -> {
            long end = System.currentTimeMillis() + JOB_WAIT_MS;
            while (!shadow.getIsJobFinished() && job != null && job.isAlive() && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
            Start.OUT.println("job " + id + (shadow.getIsJobFinished() ? ": jobFinished reschedule="
                    + shadow.getIsRescheduleNeeded() : job != null && job.isAlive()
                    ? ": no jobFinished within " + JOB_WAIT_MS / 1000 + " s" : ": ended without jobFinished"));
        });
    }

    /** The system's parameters for job ID with its extras; the rest stay empty. */
    public static JobParameters parameters(int id, PersistableBundle extras) {
        return new JobParameters(null, null, id, extras, null, null, 0, false, false, false, null, null, null);
    }

    /** Runs a blocking step on its own thread, given a second to get going; `wait` joins it. */
    static void background(Runnable call) throws InterruptedException {
        Thread thread = new Thread(call, "call");
        sCalls.add(thread);
        thread.start();
        Start.OUT.println("started");
        for (int i = 0; i < 100 && thread.isAlive(); i++) {
            Start.idle();
            thread.join(10);
        }
    }

    static void join() throws InterruptedException {
        for (Thread thread : sCalls) {
            while (thread.isAlive()) {
                Start.idle();
                thread.join(10);
            }
        }
        sCalls.clear();
    }
}
