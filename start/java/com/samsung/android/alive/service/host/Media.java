/*
 * Inserts an image or video row into the MediaStore for a file. The row carries the file path, the
 * time it was added, a MIME type and the size. For a video, it also decodes the given frame images
 * and registers them with Robolectric's media retriever at whole-second timestamps, so code that
 * reads frames from the video URI gets them.
 */
package com.samsung.android.alive.service.host;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/** The start's `media add image FILE` and `media add video FILE DURATION_MS WIDTH HEIGHT FRAME_IMAGE ...`. */
public final class Media {

    private Media() {
    }

    static Uri add(Context context, List<String> w) throws IOException {
        File file = new File(w.get(3)).getAbsoluteFile();
        ContentValues values = new ContentValues();
        // DATE_ADDED is in seconds, so the millisecond clock is divided by 1000.
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        if ("image".equals(w.get(2))) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decoding only fills outWidth and outHeight and
            // allocates no bitmap.
            bounds.inJustDecodeBounds = true;
            decode(file.getPath(), bounds);
            // The type is guessed from the file name's extension, and it is null when the
            // extension is unknown.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            values.put(MediaStore.MediaColumns.WIDTH, bounds.outWidth);
            values.put(MediaStore.MediaColumns.HEIGHT, bounds.outHeight);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        values.put(MediaStore.MediaColumns.DURATION, Long.parseLong(w.get(4)));
        values.put(MediaStore.MediaColumns.WIDTH, Integer.parseInt(w.get(5)));
        values.put(MediaStore.MediaColumns.HEIGHT, Integer.parseInt(w.get(6)));
        Uri uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        List<Bitmap> frames = new ArrayList<>();
        // The words are media, add, video, FILE, DURATION_MS, WIDTH, HEIGHT, so the frame files
        // start at index 7.
        for (String frame : w.subList(7, w.size())) {
            frames.add(decode(frame, null));
        }
        addFrames(context, uri, Long.parseLong(w.get(4)), frames);
        return uri;
    }

    /**
     * The device's decoder: frame k of n shows over the k-th n-th of the duration; a frame is
     * served at each whole second, where the video check takes them.
     */
    public static void addFrames(Context context, Uri uri, long durationMs, List<Bitmap> frames) {
        // For 3500 ms and two frames, seconds is 3 and k is 0, 0, 1 and 1 at seconds 0 to 3; the
        // last k would be 2 but is capped at 1. Under one second, Math.max keeps the divisor at 1
        // and only frame 0 is served at second 0. With no frames, nothing is added.
        long seconds = durationMs / 1000;
        for (long second = 0; second <= seconds && !frames.isEmpty(); second++) {
            int k = (int) Math.min(frames.size() - 1, second * frames.size() / Math.max(1, seconds));
            ShadowMediaMetadataRetriever.addFrame(context, uri, second * 1_000_000L,
                    frames.get(k));
        }
    }

    /** Over a plain stream: BitmapFactory.decodeFile's own close needs java.io opened to Robolectric. */
    private static Bitmap decode(String path, BitmapFactory.Options options) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }
}
