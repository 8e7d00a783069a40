package com.samsung.android.alive.service.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.WorkForegroundUpdater;
import androidx.work.impl.utils.WorkProgressUpdater;

import com.samsung.android.alive.service.autoupdate.AutoUpdateUtils;
import com.samsung.android.alive.service.host.update.ShadowInstallSession;
import com.samsung.android.alive.service.host.update.UpdateServer;

import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The start's auto-update commands: the update server's stand-in and its offer, the saved option,
 * the network, running the `auto_update` work, and the device's DownloadManager part.
 */
public class AutoUpdate {
    private static UpdateServer sServer;

    /** offer APPID VERSIONCODE FILE: starts the update server's stand-in (once) and sets its offer. */
    static void offer(List<String> w) throws Exception {
        if (sServer == null) {
            sServer = new UpdateServer();
        }
        sServer.offer(w.get(1), Long.parseLong(w.get(2)), new File(w.get(3)));
        Start.OUT.println("update server at " + sServer.address() + " offers " + w.get(1) + " " + w.get(2));
    }

    /** autoupdate 0|1|2: the saved option (never, Wi-Fi only, whenever available). */
    static void option(Application app, String option) {
        AutoUpdateUtils.setSelectedAutoUpdateOption(app, Integer.parseInt(option));
        Start.OUT.println("ok");
    }

    /** network wifi|mobile|none: the active network and its transport. */
    public static void network(Application app, String kind) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        if ("none".equals(kind)) {
            shadowOf(cm).setActiveNetworkInfo(null);
        } else {
            boolean wifi = "wifi".equals(kind);
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                    NetworkInfo.State.CONNECTED));
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(wifi
                    ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        }
        Start.OUT.println("ok");
    }

    /** work: runs the enqueued `auto_update` work now, prints its Result and what reached the server and DownloadManager. */
    static void work(Application app) throws Exception {
        int seen = sServer == null ? 0 : sServer.requests().size();
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        int enqueued = downloads.getRequestCount();
        Start.OUT.println("result: " + run(app, "auto_update"));
        Start.idle();
        List<String> requests = sServer == null ? List.of() : sServer.requests().subList(seen, sServer.requests().size());
        Start.OUT.println(requests.isEmpty() ? "server got: nothing" : "server got: " + String.join("\nserver got: ", requests));
        List<Long> ids = ids(downloads);
        if (ids.size() == enqueued) {
            Start.OUT.println("download enqueued: nothing");
        }
        for (long id : ids.subList(enqueued, ids.size())) {
            Start.OUT.println("download enqueued " + id + ": " + shadowOf(downloads.getRequest(id)).getUri());
        }
    }

    /**
     * Runs the unique work NAME as WorkManager does: its WorkSpec, WorkerParameters and the worker
     * from the configuration's WorkerFactory; returns the worker's Result.
     */
    public static ListenableWorker.Result run(Application app, String name) throws Exception {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(app);
        Configuration configuration = workManager.getConfiguration();
        WorkDatabase database = workManager.getWorkDatabase();
        // WorkManager's database is not read on the main thread; the app enqueues its work soon after start.
        WorkSpec spec = null;
        for (int i = 0; i < 500 && spec == null; i++, Thread.sleep(10)) {
            Start.idle();
            spec = CompletableFuture.supplyAsync(() -> {
                List<WorkSpec.IdAndState> ids = database.workSpecDao().getWorkSpecIdAndStatesForName(name);
                return ids.isEmpty() ? null : database.workSpecDao().getWorkSpec(ids.get(0).id);
            }, configuration.getExecutor()).get();
        }
        if (spec == null) {
            throw new IllegalStateException("no work " + name);
        }
        String id = spec.id;
        List<String> tags = CompletableFuture.supplyAsync(() -> database.workTagDao().getTagsForWorkSpecId(id),
                configuration.getExecutor()).get();
        WorkerParameters parameters = new WorkerParameters(UUID.fromString(spec.id), spec.input, tags,
                new WorkerParameters.RuntimeExtras(), spec.runAttemptCount, configuration.getExecutor(),
                workManager.getWorkTaskExecutor(), configuration.getWorkerFactory(),
                new WorkProgressUpdater(database, workManager.getWorkTaskExecutor()),
                new WorkForegroundUpdater(database, workManager.getProcessor(),
                        workManager.getWorkTaskExecutor()));
        ListenableWorker worker = configuration.getWorkerFactory().createWorkerWithDefaultFallback(app,
                spec.workerClassName, parameters);
        return worker.startWork().get(60, TimeUnit.SECONDS);
    }

    /**
     * download: the device's DownloadManager part: fetches each pending request to its destination,
     * marks it successful and sends ACTION_DOWNLOAD_COMPLETE; then prints the committed install
     * sessions and the activities started.
     */
    static void download(Application app) throws Exception {
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        for (long id : ids(downloads)) {
            DownloadManager.Request request = downloads.getRequest(id);
            if (shadowOf(request).getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
                continue;
            }
            byte[] bytes = fetch(request);
            Start.OUT.println("downloaded " + id + ": " + bytes.length + " bytes to " + shadowOf(request).getDestination());
            complete(app, id);
            ShadowInstallSession.committed().forEach((session, content) -> Start.OUT.println("session " + session
                    + " committed: " + content.length + " bytes, " + (Arrays.equals(content, bytes)
                    ? "the downloaded APK" : "not the downloaded APK")));
        }
        Start.idle();
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            Start.OUT.println("started: " + started);
        }
    }

    /** Sends ACTION_DOWNLOAD_COMPLETE for download ID and waits up to 5 s for an install session's commit. */
    public static void complete(Application app, long id) throws InterruptedException {
        int committed = ShadowInstallSession.committed().size();
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        for (int i = 0; i < 500 && ShadowInstallSession.committed().size() == committed; i++) {
            Start.idle();
            Thread.sleep(10);
        }
    }

    /** The ids of the requests DownloadManager holds. */
    static List<Long> ids(ShadowDownloadManager downloads) {
        List<Long> ids = new ArrayList<>();
        for (long id = 0; ids.size() < downloads.getRequestCount(); id++) {
            if (downloads.getRequest(id) != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** Fetches the request's URI to its destination file, marks the request successful, returns the bytes. */
    public static byte[] fetch(DownloadManager.Request request) throws Exception {
        File destination = new File(shadowOf(request).getDestination().getPath());
        destination.getParentFile().mkdirs();
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The device's DownloadManager names a download after its file when it was given no title.
        if (shadowOf(request).getTitle() == null) {
            request.setTitle(destination.getName());
        }
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        return Files.readAllBytes(destination.toPath());
    }
}
