/*
 * Exercises PrivacySuggestionProvider through a ContentResolver, with the media store provider
 * registered beside it and media read permissions granted in setUp. Rows are written through the
 * insert and values helpers. They are then read back through table queries, the suggestion and
 * count queries and the provider's call methods. Media ids come from the media store's insert
 * URIs, while the tag ids are the string constants declared at the top. One test covers each of:
 * plain table access, suggestions from tags and faces, status calls, pruning of rows whose media
 * is gone, pending counts, unknown URIs and bulk-insert atomicity.
 */
package com.samsung.android.alive.service.privacy.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.samsung.android.alive.service.host.media.MediaStoreProvider;
import com.samsung.android.alive.service.sdk.common.suggestion.privacy.schema.AsPrivacySuggestionContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivacySuggestionProviderTest {

    /**
     * Ends in a slash, so table names and query strings are appended directly.
     */
    private static final String BASE = "content://" + AsPrivacySuggestionContract.AUTHORITY + "/";
    /**
     * Tag ids as strings, used both in selection args and in ContentValues.
     */
    private static final String SENSITIVE = "1";
    private static final String PARTY = "2";
    private static final String NOT_TO_BE_PROCESSED = "5";
    private static final String CARD = "6";
    /**
     * Granted in setUp; the pruning test denies and re-grants them.
     */
    private static final String[] MEDIA_PERMISSIONS =
            {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};

    private ContentResolver mResolver;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
        Robolectric.setupContentProvider(PrivacySuggestionProvider.class, AsPrivacySuggestionContract.AUTHORITY);
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MEDIA_PERMISSIONS);
    }

    @Test
    public void tablesAnswerInsertQueryUpdateDeleteBulkInsertAndRawQuery() {
        insert("images", "media_id", "7");
        // Sets irrelevant to 1 on the one row with media_id 7; update returns the rows changed.
        assertEquals(1, mResolver.update(Uri.parse(BASE + "images"), values("irrelevant", "1"), "media_id = ?",
                new String[]{"7"}));
        // Two face rows for media 7, groups 1 and 2.
        assertEquals(2, mResolver.bulkInsert(Uri.parse(BASE + "faces"),
                new ContentValues[]{values("group_id", "1", "media_id", "7"), values("group_id", "2", "media_id", "7")}));
        // Links media 7 to face 2.
        assertEquals(1, mResolver.bulkInsert(Uri.parse(BASE + "image_face"),
                new ContentValues[]{values("media_id", "7", "face_id", "2")}));
        assertEquals(2, count("faces"));

        // Deletes the image row by its new column value.
        assertEquals(1, mResolver.delete(Uri.parse(BASE + "images"), "irrelevant = 1", null));
        // The raw SQL travels URI-encoded in the raw_query parameter; no image_face row is left
        // once the image is gone.
        assertEquals(0, count("raw_query?raw_query=" + Uri.encode("SELECT * FROM image_face")));
    }

    @Test
    public void imageAndVideoSuggestionsFollowTagsAndFaces() {
        long first = addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/png");
        long second = addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg");
        insert("images", "media_id", String.valueOf(first));
        insert("images", "media_id", String.valueOf(second));
        // first has the tag; second only has a face.
        insert("image_tag", "media_id", String.valueOf(first), "tag_id", SENSITIVE);
        insert("faces", "group_id", "9", "media_id", String.valueOf(second));
        insert("image_face", "media_id", String.valueOf(second), "face_id", "1");

        // Args are tag ids, then face ids; with no face id only the tagged first picture comes
        // back.
        try (Cursor c = query("get_image_suggestion", SENSITIVE, "")) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(first, c.getLong(c.getColumnIndex("media_id")));
        }
        assertEquals(1, count("get_image_suggestion_count", SENSITIVE, ""));
        // Face id 1 in the second argument brings in second through its image_face row: 1 + 1 = 2.
        assertEquals(2, count("get_image_suggestion_count", SENSITIVE, "1"));

        long video = addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4");
        insert("videos", "video_id", String.valueOf(video));
        insert("video_tag", "video_id", String.valueOf(video), "tag_id", PARTY);
        // The video has only PARTY, so PARTY finds it and SENSITIVE does not.
        assertEquals(1, count("get_video_suggestion", PARTY));
        assertEquals(0, count("get_video_suggestion_count", SENSITIVE));
    }

    @Test
    public void statusCallsAnswerFromTheStoredState() {
        // Two refresh rows; the answer is 1234 from the status 1 row, not the later 9999.
        insert("refresh_info", "status", "1", "refresh_call", "1", "end_time", "1234");
        insert("refresh_info", "status", "3", "refresh_call", "1", "end_time", "9999");

        assertEquals(1234, call("get_last_analyzed_time_image").getLong("last_analyzed_time"));
        assertEquals(1150300012, call("get_min_compatible_app_version").getInt("key_min_compatible_app_version"));
        // The default is true, so false shows the provider stored false itself.
        assertEquals(false, call("get_refresh_status").getBoolean("is_refresh_running", true));
        assertTrue(call(AsPrivacySuggestionContract.GET_FACES_SYNC_PROGRESS_STATUS_METHOD_CALL)
                .getBoolean(AsPrivacySuggestionContract.KEY_IS_FACES_SYNC_COMPLETED));
    }

    @Test
    public void suggestionQueriesPruneRowsWhoseMediaIsGoneOnlyWithMediaPermission() {
        long image = addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/png");
        long video = addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4");
        insert("images", "media_id", String.valueOf(image));
        // Ids 1000 and 1001 have no media behind them.
        insert("images", "media_id", "1000");
        insert("image_tag", "media_id", "1000", "tag_id", SENSITIVE);
        insert("videos", "video_id", String.valueOf(video));
        insert("videos", "video_id", "1001");

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(MEDIA_PERMISSIONS);
        // Without permission the query leaves images as it is: still 2 rows.
        count("get_image_suggestion", SENSITIVE, "");
        assertEquals(2, count("images"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MEDIA_PERMISSIONS);
        // With permission the query drops image 1000 and its tag; the sensitive tag sat only on
        // 1000, so nothing is suggested.
        assertEquals(0, count("get_image_suggestion", SENSITIVE, ""));
        // The video count query prunes video 1001 the same way.
        count("get_video_suggestion_count", SENSITIVE);
        try (Cursor c = query("images")) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(image, c.getLong(c.getColumnIndex("media_id")));
        }
        assertEquals(0, count("image_tag"));
        // Only the video with real media remains.
        assertEquals(1, count("videos"));
    }

    @Test
    public void pendingCountsAreTheSlowestEnginesBacklogOfSupportedMedia() {
        long first = addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/png");
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/gif");
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg");
        long video = addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4");
        // Two of the three images count as pending.
        assertEquals(2, call("get_pending_images_count").getInt("pending_images_count"));
        assertEquals(1, call("get_pending_videos_count").getInt("pending_videos_count"));

        insert("images", "media_id", String.valueOf(first));
        insert("image_tag", "media_id", String.valueOf(first), "tag_id", SENSITIVE);
        insert("image_tag", "media_id", String.valueOf(first), "tag_id", PARTY);
        // Two tags on first still leave it pending.
        assertEquals(2, call("get_pending_images_count").getInt("pending_images_count"));
        insert("image_tag", "media_id", String.valueOf(first), "tag_id", CARD);
        // Adding CARD takes first out of the count.
        assertEquals(1, call("get_pending_images_count").getInt("pending_images_count"));

        insert("videos", "video_id", String.valueOf(video));
        insert("video_tag", "video_id", String.valueOf(video), "tag_id", NOT_TO_BE_PROCESSED);
        // The only video, tagged NOT_TO_BE_PROCESSED, is no longer pending.
        assertEquals(0, call("get_pending_videos_count").getInt("pending_videos_count"));
    }

    @Test
    public void unknownUrisAndMethodsFailWithTheProvidersOwnAnswer() {
        Uri unknown = Uri.parse(BASE + "nothing");
        assertThrows(UnsupportedOperationException.class, () -> mResolver.insert(unknown, values("a", "1")));
        assertThrows(UnsupportedOperationException.class, () -> mResolver.query(unknown, null, null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> mResolver.update(unknown, values("a", "1"), null, null));
        assertThrows(UnsupportedOperationException.class, () -> mResolver.delete(unknown, null, null));
        assertThrows(UnsupportedOperationException.class,
                () -> mResolver.bulkInsert(unknown, new ContentValues[]{values("a", "1")}));
        // An unknown call method answers null rather than throwing.
        assertNull(call("nothing"));
    }

    @Test
    public void aBulkInsertWithAFailingRowStoresNoneOfIt() {
        // The second row fails, so the result is 0 and the first row is not kept either.
        assertEquals(0, mResolver.bulkInsert(Uri.parse(BASE + "faces"), new ContentValues[]{
                values("group_id", "1", "media_id", "7"), values("group_id", "1", "media_id", "8")}));
        assertEquals(0, count("faces"));
    }

    private long addMedia(Uri uri, String mimeType) {
        // Inserts only a mime type and returns the new row's id from the returned URI.
        return ContentUris.parseId(mResolver.insert(uri, values(MediaStore.MediaColumns.MIME_TYPE, mimeType)));
    }

    private void insert(String table, String... keyValues) {
        mResolver.insert(Uri.parse(BASE + table), values(keyValues));
    }

    private static ContentValues values(String... keyValues) {
        ContentValues values = new ContentValues();
        // Key and value pairs; an odd count throws on the missing value.
        for (int i = 0; i < keyValues.length; i += 2) {
            values.put(keyValues[i], keyValues[i + 1]);
        }
        return values;
    }

    private Cursor query(String path, String... args) {
        // No args gives null selection args rather than an empty array.
        return mResolver.query(Uri.parse(BASE + path), null, null, args.length == 0 ? null : args, null);
    }

    private int count(String path, String... args) {
        try (Cursor c = query(path, args)) {
            return c.getCount();
        }
    }

    private Bundle call(String method) {
        // Calls go to the base URI with no arg and no extras.
        return mResolver.call(Uri.parse(BASE), method, null, null);
    }
}
