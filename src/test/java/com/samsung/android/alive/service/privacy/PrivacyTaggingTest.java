/*
 * Runs privacy tagging end to end under Robolectric. Images and videos built from solid-colour
 * bitmaps go into the media store provider. Then either a scheduled job is started on
 * PrivacySuggestionService or a manual refresh is called on the provider from its own thread.
 * Results are read back from the provider's image_tag, video_tag and refresh_info tables and its
 * status calls. await spins the main looper against real time while worker threads run, and
 * tearDown ends the refresh manager's handler threads so no work crosses into the next test.
 */
package com.samsung.android.alive.service.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.provider.Settings;

import com.samsung.android.alive.service.host.Jobs;
import com.samsung.android.alive.service.host.Media;
import com.samsung.android.alive.service.host.media.MediaStoreProvider;
import com.samsung.android.alive.service.privacy.entities.RefreshType;
import com.samsung.android.alive.service.privacy.provider.PrivacySuggestionProvider;
import com.samsung.android.alive.service.privacy.service.PrivacySuggestionService;
import com.samsung.android.alive.service.privacy.service.jobs.JobFactory;
import com.samsung.android.alive.service.privacy.service.policy.PrivacySuggestionRefreshManager;
import com.samsung.android.alive.service.sdk.common.suggestion.privacy.schema.AsPrivacySuggestionContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Privacy tagging: the scheduled jobs through PrivacySuggestionService, the manual video refresh through the provider. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyTaggingTest {

    /**
     * The authority the provider is registered under in setUp.
     */
    private static final String AUTHORITY = "com.samsung.android.alive.service.privacysuggestion";
    private static final Uri PROVIDER = Uri.parse("content://" + AUTHORITY);
    /**
     * Opaque colours used both for pictures and for video frames.
     */
    private static final int RED = 0xFFDC1E1E;
    private static final int GREY = 0xFF808080;

    private Application mApp;
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mResolver = mApp.getContentResolver();
        // A manager left from an earlier test would carry its threads and state into this one.
        ReflectionHelpers.setStaticField(PrivacySuggestionRefreshManager.class, "sInstance", null);
        JobFactory.clearAll();
        Robolectric.setupContentProvider(PrivacySuggestionProvider.class, AUTHORITY);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
        Settings.System.putInt(mResolver, "PRIVACY_SUGGESTION_SETUP_COMPLETED", 1);
        // 60 percent on AC, the level the low-battery test returns to after 30 makes the job
        // reschedule.
        battery(60);
    }

    @After
    public void tearDown() throws InterruptedException {
        endRefreshThreads();
    }

    /**
     * Ends the refresh manager's threads once their current work is done. A stopped run still wraps
     * up there and then reaches PrivacySuggestionRefreshManager.getInstance, which after this test
     * would be the next test's manager.
     */
    public static void endRefreshThreads() throws InterruptedException {
        // Null when no manager was created in this test; then there is nothing to end.
        Object manager = ReflectionHelpers.getStaticField(PrivacySuggestionRefreshManager.class, "sInstance");
        if (manager != null) {
            for (String part : new String[] {"mTagDetectionManager", "mFaceSyncBatchManager"}) {
                // Each part's handler thread is private, so it is read by reflection.
                HandlerThread thread = ReflectionHelpers.getField(ReflectionHelpers.getField(manager, part), "mHandlerThread");
                // quitSafely runs the messages already due and then stops the looper; join waits
                // at most 10 s for that.
                thread.quitSafely();
                thread.join(10_000);
            }
        }
    }

    @Test
    public void scheduledImageJobTagsPicturesByColour() throws Exception {
        // Four pictures, media ids 1 to 4 in this order; the expected tags below are keyed by
        // these ids.
        addImage(RED);
        addImage(0xFF1EC828);
        addImage(0xFF1E28DC);
        addImage(GREY);

        // Job id 10500 tags the pictures here; runJob returns when the job reports finished or
        // after 60 s.
        ShadowJobService job = runJob(10500);

        assertTrue(job.getIsJobFinished());
        // tags() orders by media id and then tag id, so the string is stable from run to run.
        assertEquals("{1=[1, 4, 7], 2=[2, 3, 7], 3=[3, 4, 6], 4=[3, 4, 7]}", tags("image_tag", "media_id"));
    }

    @Test
    public void manualVideoRefreshTagsTheVideoAndNotifies() throws Exception {
        // A 5 s video, grey for its first 2.5 s and red for the rest, as addVideo splits the
        // duration evenly.
        addVideo(5000, 640, 480, GREY, RED);
        // Read before the run, so the later check shows the time moved on.
        long before = call("get_last_analyzed_time_video", null).getLong("last_analyzed_time");
        CountDownLatch notified = new CountDownLatch(1);
        mResolver.registerContentObserver(
                AsPrivacySuggestionContract.VideoSuggestion.CONTENT_URI_REFRESH_VIDEO_PRIVACY_SUGGESTION_COMPLETED,
                false, new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        notified.countDown();
                    }
                });

        Thread start = refresh("START");
        // The START call holds its thread until the run ends, so the thread ending marks the run's
        // end; up to 60 s.
        await(() -> !start.isAlive(), 60_000);

        // The only video, id 1, gets tags 1 and 4.
        assertEquals("{1=[1, 4]}", tags("video_tag", "video_id"));
        assertTrue(call("get_last_analyzed_time_video", null).getLong("last_analyzed_time") > before);
        // No video is left pending after the run.
        assertEquals(0, call("get_pending_videos_count", null).getInt("pending_videos_count"));
        // The run is released just before the client is notified.
        assertTrue(notified.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void lowBatteryReschedulesAndTooLongOrTooSmallVideosAreNotProcessed() throws Exception {
        // At 30 percent the job's preconditions fail.
        battery(30);
        ShadowJobService lowBattery = runJob(10500);
        assertTrue(lowBattery.getIsRescheduleNeeded());
        // The failure is stored in the refresh_info row for AUTO_LIMITED_IMAGES.
        assertEquals("PRE_CONDITIONS_FAILED", reason(RefreshType.AUTO_LIMITED_IMAGES));

        battery(60);
        // A 31-minute video and a 200×200 one become video ids 1 and 2.
        addVideo(31 * 60_000, 640, 480, RED);
        addVideo(10_000, 200, 200, RED);
        // At 60 percent job 10504 now runs over both videos.
        runJob(10504);
        // Both get only tag 5, which PrivacySuggestionProviderTest names NOT_TO_BE_PROCESSED.
        assertEquals("{1=[5], 2=[5]}", tags("video_tag", "video_id"));
    }

    @Test
    public void stopEndsTheRefreshAndAJobItCancelsStillFinishes() throws Exception {
        // A 2 s grey video handled by a first job, which then gets onStopJob.
        addVideo(2000, 640, 480, GREY);
        runJob(10504);
        // onStopJob goes to a new service instance, with the same job id.
        Robolectric.setupService(PrivacySuggestionService.class)
                .onStopJob(Jobs.parameters(10504, new PersistableBundle()));
        addVideo(120_000, 640, 480, RED);
        // startJob does not wait, so this job is still running when the refresh starts.
        ShadowJobService job = startJob(10504);
        // The running job has synced the second video once videos holds two rows.
        await(() -> count("videos") == 2, 10_000);
        // Video 3 is long enough that its evaluation is still under way when STOP arrives.
        addVideo(30 * 60_000, 640, 480, RED);

        Thread start = refresh("START");
        // Starting the refresh cancels the running job.
        await(job::getIsJobFinished, 60_000);
        assertTrue("a job cancelled by the refresh reports jobFinished", job.getIsJobFinished());
        // STOP is sent only once the provider reports the refresh running.
        await(() -> call("get_refresh_status", null).getBoolean("is_refresh_running"), 10_000);
        refresh("STOP").join();
        await(() -> !start.isAlive(), 10_000);

        assertFalse(start.isAlive());
        assertFalse(call("get_refresh_status", null).getBoolean("is_refresh_running"));
        // Video 3, stopped mid-evaluation, gets no tag rows.
        assertFalse(tags("video_tag", "video_id").contains("3="));
        // The caller is released at once; the refresh's own thread then records the stopped work.
        await(() -> reason(RefreshType.MANUAL) != null, 10_000);
        assertEquals("TAG_DETECTION_FAILED", reason(RefreshType.MANUAL));
    }

    private void battery(int level) {
        // Always on AC; only the level varies.
        Jobs.battery(mApp, level, BatteryManager.BATTERY_PLUGGED_AC);
    }

    private void addImage(int colour) throws Exception {
        // A temp file; the media row only points to its path.
        File file = File.createTempFile("picture", ".png");
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        addImage(file);
    }

    private void addImage(File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        // Always 400×400, the size addImage(int) draws, also for a file that is not a picture.
        values.put(MediaStore.MediaColumns.WIDTH, 400);
        values.put(MediaStore.MediaColumns.HEIGHT, 400);
        mResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** The frames' colours share the duration evenly; one frame a second reaches the decoder. */
    private void addVideo(long durationMs, int width, int height, int... colours) {
        ContentValues values = new ContentValues();
        // Every video shares this path; its frames are registered per URI through Media.addFrames.
        values.put(MediaStore.MediaColumns.DATA, "/sdcard/video.mp4");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        values.put(MediaStore.MediaColumns.DURATION, durationMs);
        values.put(MediaStore.MediaColumns.WIDTH, width);
        values.put(MediaStore.MediaColumns.HEIGHT, height);
        Uri uri = mResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        List<Bitmap> frames = new ArrayList<>();
        for (int colour : colours) {
            // Frames take the video's own size, so the 200×200 video also gives 200×200 frames.
            Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            frame.eraseColor(colour);
            frames.add(frame);
        }
        Media.addFrames(mApp, uri, durationMs, frames);
    }

    private ShadowJobService startJob(int id) {
        // A new service instance per call; its shadow reports jobFinished and reschedule requests.
        PrivacySuggestionService service = Robolectric.setupService(PrivacySuggestionService.class);
        service.onStartJob(Jobs.parameters(id, new PersistableBundle()));
        return shadowOf(service);
    }

    private ShadowJobService runJob(int id) throws Exception {
        ShadowJobService job = startJob(id);
        // Also returns after 60 s if the job never finishes; callers assert on the flags.
        await(job::getIsJobFinished, 60_000);
        return job;
    }

    private Thread refresh(String action) {
        Bundle extras = new Bundle();
        extras.putBinder("binder_token", new Binder());
        // Runs on its own thread because START returns only once the run ends.
        Thread thread = new Thread(() -> mResolver.call(PROVIDER, "video_suggestion_refresh", action, extras));
        thread.start();
        return thread;
    }

    private Bundle call(String method, String arg) {
        return mResolver.call(PROVIDER, method, arg, null);
    }

    private int count(String table) {
        // Row count of one provider table; the cursor is closed by try-with-resources.
        try (Cursor c = mResolver.query(Uri.withAppendedPath(PROVIDER, table), null, null, null, null)) {
            return c.getCount();
        }
    }

    /** The failure reason of the refresh's row in refresh_info, or null before it has one. */
    private String reason(RefreshType type) {
        try (Cursor c = mResolver.query(Uri.withAppendedPath(PROVIDER, "refresh_info"), null, "refresh_type = ?",
                new String[] {String.valueOf(type.getId())}, null)) {
            // Only the first matching row is read; no row gives null, which callers wait on.
            return c.moveToFirst() ? c.getString(c.getColumnIndex("reason")) : null;
        }
    }

    /** Tag ids by media id, each list in order. */
    private String tags(String table, String idColumn) {
        // The TreeMap keeps media ids ascending and the tag_id sort keeps each list ascending, as
        // in "{1=[1, 4]}".
        Map<Long, java.util.List<Long>> tags = new TreeMap<>();
        try (Cursor c = mResolver.query(Uri.withAppendedPath(PROVIDER, table), null, null, null, "tag_id")) {
            while (c.moveToNext()) {
                tags.computeIfAbsent(c.getLong(c.getColumnIndex(idColumn)), k -> new java.util.ArrayList<>())
                        .add(c.getLong(c.getColumnIndex("tag_id")));
            }
        }
        return tags.toString();
    }

    /** Runs the main looper until the condition holds or the time is up. */
    private static void await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // A wall-clock deadline, because the worker threads run in real time, not on the paused
        // looper clock.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Runs what the worker threads posted to the main looper, so their callbacks can fire.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void aPictureThatDoesNotDecodeGetsTheNegativeTags() throws Exception {
        File file = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Bytes that are not a PNG, so decoding the picture fails.
            out.write("not a picture".getBytes());
        }
        addImage(file);

        runJob(10500);

        // The same tag ids the grey picture, media 4, gets in the colour test.
        assertEquals("{1=[3, 4, 7]}", tags("image_tag", "media_id"));
    }

    @Test
    public void theClientsDeathStopsItsOwnRefreshNotOneTurnedAway() throws Exception {
        // 30 minutes, long enough that its evaluation is still running when the death is
        // delivered.
        addVideo(30 * 60_000, 640, 480, RED);
        Binder.DeathRecipient[] recipient = new Binder.DeathRecipient[1];
        Bundle extras = new Bundle();
        // Keeps the recipient the provider links to this token, so the test can report the death
        // by hand.
        extras.putBinder("binder_token", new Binder() {
            @Override
            public void linkToDeath(DeathRecipient deathRecipient, int flags) {
                recipient[0] = deathRecipient;
            }
        });
        Thread start = new Thread(() -> mResolver.call(PROVIDER, "video_suggestion_refresh", "START", extras));
        start.start();
        // The video is synced; the death then lands while its evaluation runs.
        await(() -> count("videos") == 1, 10_000);
        // Two more seconds of real time so the evaluation is under way.
        Thread.sleep(2000);

        Bundle other = new Bundle();
        other.putBinder("binder_token", new Binder());
        // A second client starts an image refresh while the video run is active; its binder never
        // dies.
        mResolver.call(PROVIDER, "image_suggestion_refresh", "START", other);
        // recipient[0] is set only if the provider linked to the first token; the death is the
        // first client's.
        recipient[0].binderDied();
        await(() -> !start.isAlive(), 10_000);

        // The video evaluation is stopped, so the stopped run records its work at once.
        await(() -> reason(RefreshType.MANUAL) != null, 10_000);
        // The stopped manual run is recorded with this reason.
        assertEquals("TAG_DETECTION_FAILED", reason(RefreshType.MANUAL));
        assertFalse(start.isAlive());
    }
}
