package com.samsung.android.alive.service.host;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.net.URLConnection;
import java.util.List;

/** The start's `media add image FILE` and `media add video FILE DURATION_MS WIDTH HEIGHT FRAME_IMAGE ...`. */
final class Media {

    private Media() {
    }

    static Uri add(Context context, List<String> w) {
        File file = new File(w.get(3)).getAbsoluteFile();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        if ("image".equals(w.get(2))) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), bounds);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            values.put(MediaStore.MediaColumns.WIDTH, bounds.outWidth);
            values.put(MediaStore.MediaColumns.HEIGHT, bounds.outHeight);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        values.put(MediaStore.MediaColumns.DURATION, Long.parseLong(w.get(4)));
        values.put(MediaStore.MediaColumns.WIDTH, Integer.parseInt(w.get(5)));
        values.put(MediaStore.MediaColumns.HEIGHT, Integer.parseInt(w.get(6)));
        return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }
}
