/*
 * Drives the face side of the privacy suggestions under Robolectric. setUp clears the static
 * singletons and registers the providers, grants media read permissions, counts completion
 * notifications in mCompleted and stores eleven solid-colour pictures in the media store. The
 * refresh tests fire START or STOP through the provider's call method on separate threads.
 * runDevice then advances the main looper and answers started face services through
 * MediaHubFaceService, and the results are read back through the same provider. Another test fills
 * the faces table by scanning directly, and the last checks that the cursor joiner orders its keys
 * as numbers.
 */
package com.samsung.android.alive.service.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import com.samsung.android.alive.service.engine.face.FaceManager;
import com.samsung.android.alive.service.host.Start;
import com.samsung.android.alive.service.host.cmh.MediaHubFaceService;
import com.samsung.android.alive.service.privacy.service.jobs.JobFactory;
import com.samsung.android.alive.service.privacy.service.policy.PrivacySuggestionRefreshManager;
import com.samsung.android.alive.service.privacy.service.tasks.FaceDataLoader;
import com.samsung.android.alive.service.privacy.service.tasks.FaceEngineWrapper;
import com.samsung.android.alive.service.privacy.util.PrivacyFaceCursorJoiner;
import com.samsung.android.alive.service.sdk.common.suggestion.privacy.schema.AsPrivacySuggestionContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FaceSuggestionTest {

    /**
     * Base URI for calls and queries; the faces and suggestion paths are appended to it.
     */
    private static final Uri PRIVACY = Uri.parse("content://" + AsPrivacySuggestionContract.AUTHORITY);
    /**
     * Observed in setUp; each change notified on it counts as one completed image refresh.
     */
    private static final Uri COMPLETED = AsPrivacySuggestionContract.ImageSuggestion
            .CONTENT_URI_REFRESH_IMAGE_PRIVACY_SUGGESTION_COMPLETED;

    private Application mApp;
    /**
     * Bumped from the observer's callback, which need not run on the test thread, hence an atomic;
     * it stays 0 when a run ends without notifying.
     */
    private final AtomicInteger mCompleted = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // The app's singletons outlive one test's application: start each test from none.
        ReflectionHelpers.setStaticField(PrivacySuggestionRefreshManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(FaceDataLoader.class, "sFaceDataLoaderInstance", null);
        ReflectionHelpers.setStaticField(FaceManager.class, "sFaceManager", null);
        ReflectionHelpers.setStaticField(FaceEngineWrapper.class, "sInstance", null);
        JobFactory.clearAll();
        mApp = RuntimeEnvironment.getApplication();
        // Registered before the media inserts below, which reach the store through the resolver.
        Start.setupProviders(mApp);
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
        // notifyForDescendants is false, so only notifications on exactly COMPLETED are counted.
        mApp.getContentResolver().registerContentObserver(COMPLETED, false,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        mCompleted.incrementAndGet();
                    }
                });
        // Insertion order fixes the media ids the tests assert: with ids starting at 1, red is
        // 1..5, blue 6..10 and grey 11.
        int[] colours = {Color.RED, Color.RED, Color.RED, Color.RED, Color.RED,
                Color.BLUE, Color.BLUE, Color.BLUE, Color.BLUE, Color.BLUE, Color.GRAY};
        for (int i = 0; i < colours.length; i++) {
            Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colours[i]);
            // Files are named by index, so each picture gets its own path in the cache dir.
            File file = new File(mApp.getCacheDir(), i + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            ContentValues values = new ContentValues();
            values.put("_data", file.getPath());
            values.put("mime_type", "image/png");
            values.put("width", 300);
            values.put("height", 300);
            // Each picture gets its own rising value: picture 3 gets 1700000003.
            values.put("date_added", 1700000000L + i);
            mApp.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    @After
    public void tearDown() throws InterruptedException {
        PrivacyTaggingTest.endRefreshThreads();
    }

    /** Runs a START or STOP call on its own thread, as a calling app's binder thread would. */
    private Thread call(String action) {
        Bundle extras = new Bundle();
        // Each call carries a fresh binder token, so each call is its own client.
        extras.putBinder("binder_token", new Binder());
        // The call returns only when the run is over, so it runs off the test thread while the
        // test drives the looper.
        Thread thread = new Thread(() -> mApp.getContentResolver().call(PRIVACY,
                "image_suggestion_refresh", action, extras));
        thread.start();
        return thread;
    }

    /** Plays the device until the thread ends: the media hub answers started services, time passes. */
    private void runDevice(Thread thread, boolean mediaHub) throws InterruptedException {
        // At most 600 rounds of one looper second each, ending early once the thread has finished.
        for (int i = 0; i < 600 && thread.isAlive(); i++) {
            if (mediaHub) {
                // Answers the face services started so far, so a run waiting on the media hub can
                // go on.
                MediaHubFaceService.deliverStarted(mApp);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // A short real wait lets the worker thread use the time just advanced.
            thread.join(50);
        }
        // Runs whatever the last round left posted on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads one long column from every row, then closes the cursor; an empty cursor gives an empty
     * list.
     */
    private List<Long> column(Cursor cursor, String name) {
        List<Long> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            values.add(cursor.getLong(cursor.getColumnIndexOrThrow(name)));
        }
        cursor.close();
        return values;
    }

    @Test
    public void manualImageRefreshSyncsFacesAndNotifies() throws Exception {
        Thread start = call("START");
        runDevice(start, true);
        assertFalse(start.isAlive());
        // The run is released just before the client is notified.
        for (int i = 0; i < 100 && mCompleted.get() == 0; i++) {
            Thread.sleep(20);
        }
        // Exactly one notification for one run.
        assertEquals(1, mCompleted.get());

        // Red pictures are media 1..5: the media hub's group 1.
        List<Long> redFace = column(mApp.getContentResolver().query(Uri.withAppendedPath(PRIVACY, "faces"),
                null, "group_id = 1", null, null), "_id");
        // A single face row for group 1; its _id is the face id passed below.
        assertEquals(1, redFace.size());
        // No tag ids in the first argument and the face id in the second, so only the face decides
        // which media come back.
        List<Long> media = column(mApp.getContentResolver().query(Uri.withAppendedPath(PRIVACY,
                "get_image_suggestion"), null, null, new String[]{"", String.valueOf(redFace.get(0))},
                null), "media_id");
        // The TreeSet drops duplicates and sorts, so the check holds however many rows a picture
        // yields.
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L), new ArrayList<>(new TreeSet<>(media)));
        Bundle analysed = mApp.getContentResolver().call(PRIVACY, "get_last_analyzed_time_image", null, null);
        assertTrue(analysed.getLong("last_analyzed_time") > 0);
    }

    @Test
    public void facesQueryFillsFromMediaHub() {
        // Calls the static scan(Context, String) by reflection, filling the faces table without a
        // refresh run.
        ReflectionHelpers.callStaticMethod(MediaHubFaceService.class, "scan",
                ReflectionHelpers.ClassParameter.from(android.content.Context.class, mApp),
                ReflectionHelpers.ClassParameter.from(String.class, mApp.getPackageName()));
        List<Long> groups = column(mApp.getContentResolver().query(Uri.withAppendedPath(PRIVACY, "faces"),
                null, null, null, "group_id"), "group_id");
        // Two groups of five; the grey picture is in none.
        assertEquals(Arrays.asList(1L, 6L), groups);
    }

    @Test
    public void stopEndsARunningImageRefreshWithoutNotifying() throws Exception {
        Thread start = call("START");
        // The media hub never answers, so only STOP can end the run once it has started the face service.
        for (int i = 0; i < 500 && shadowOf(mApp).peekNextStartedService() == null; i++) {
            Thread.sleep(20);
        }
        Thread stop = call("STOP");
        // With mediaHub false no started service is answered, so the START thread can end only
        // through STOP.
        runDevice(stop, false);
        runDevice(start, false);
        assertFalse(start.isAlive());
        assertEquals(0, mCompleted.get());
        // Two service connections are unbound by the time the stopped run has ended.
        assertEquals(2, shadowOf(mApp).getUnboundServiceConnections().size());
    }

    @Test
    public void cursorJoinerOrdersKeysAsNumbers() {
        // Keys -3, 9, 10 on the left and -3, 10, 11 on the right, both ascending as numbers; as
        // text "10" would sort before "9".
        MatrixCursor left = new MatrixCursor(new String[]{"group_id"});
        for (long id : new long[]{-3, 9, 10}) {
            left.addRow(new Object[]{id});
        }
        MatrixCursor right = new MatrixCursor(new String[]{"group_id"});
        for (long id : new long[]{-3, 10, 11}) {
            right.addRow(new Object[]{id});
        }
        List<String> steps = new ArrayList<>();
        for (PrivacyFaceCursorJoiner.Result result : new PrivacyFaceCursorJoiner(left, new String[]{"group_id"},
                right, new String[]{"group_id"}, PrivacyFaceCursorJoiner.JoinColumnType.LONG,
                PrivacyFaceCursorJoiner.OrderType.ASC)) {
            // A RIGHT step has its key only in the right cursor; for LEFT and BOTH the left cursor
            // holds it.
            steps.add(result + " " + (result == PrivacyFaceCursorJoiner.Result.RIGHT
                    ? right.getLong(0) : left.getLong(0)));
        }
        // A merge over both cursors: -3 in both, 9 only left, 10 in both, 11 only right.
        assertEquals(Arrays.asList("BOTH -3", "LEFT 9", "BOTH 10", "RIGHT 11"), steps);
    }
}
