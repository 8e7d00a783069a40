/*
 * Stand-in for the device media hub's face service (com.samsung.cmh/.service.CMHService with
 * operation 300): deliverStarted(context) finds the start requests the app has made since the last
 * call (Robolectric records them) and runs a scan for each: every picture of the MediaStore
 * stand-in has one face (its middle half, pos_ratio "0.25,0.25,0.75,0.75"); pictures whose mean
 * colours are near (the face engine stand-in's rule) form one group, whose id is its smallest
 * media id when it holds at least five pictures and 0 otherwise. The scan refills facesview, sets
 * bit 0x200 of the pictures' serviceflag and sends FACE_SERVICE_COMPLETED to the app.
 */
package com.samsung.android.alive.service.host.cmh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.samsung.android.alive.service.host.face.ShadowSemFaceNativeApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public final class MediaHubFaceService {

    public static final String ACTION_COMPLETED = "com.samsung.android.cmh.FACE_SERVICE_COMPLETED";
    private static final Uri FACES = Uri.parse("content://com.samsung.cmh/facesview");
    private static final Uri FILES = Uri.parse("content://com.samsung.cmh/files");
    private static final Set<Intent> sHandled = Collections.newSetFromMap(new IdentityHashMap<>());

    private MediaHubFaceService() {
    }

    /** Runs a scan for each face service start the app has requested since the last call. */
    public static void deliverStarted(Context context) {
        List<Intent> started;
        try {
            started = shadowOf((Application) context.getApplicationContext()).getAllStartedServices();
        } catch (ConcurrentModificationException e) {
            return; // the app is starting a service on another thread: seen at the next call
        }
        for (Intent intent : started) {
            if (sHandled.add(intent) && intent.getComponent() != null
                    && MediaHubProvider.AUTHORITY.equals(intent.getComponent().getPackageName())
                    && intent.getIntExtra("operation", 0) == 300) {
                scan(context, intent.getStringExtra("origin"));
            }
        }
    }

    static void scan(Context context, String origin) {
        ContentResolver resolver = context.getContentResolver();
        List<long[]> faces = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        List<float[]> firsts = new ArrayList<>();
        List<List<Long>> groups = new ArrayList<>();
        try (Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "_data", "date_added"}, null, null, "_id")) {
            while (c.moveToNext()) {
                Bitmap bitmap = BitmapFactory.decodeFile(c.getString(1));
                if (bitmap == null) {
                    continue;
                }
                float[] colour = ShadowSemFaceNativeApi.meanColour(bitmap);
                int g = 0;
                while (g < firsts.size() && !ShadowSemFaceNativeApi.near(firsts.get(g), colour)) {
                    g++;
                }
                if (g == firsts.size()) {
                    firsts.add(colour);
                    groups.add(new ArrayList<>());
                }
                groups.get(g).add(c.getLong(0));
                faces.add(new long[]{c.getLong(0), g, c.getLong(2) * 1000});
                paths.add(c.getString(1));
            }
        }
        resolver.delete(FACES, null, null);
        for (int i = 0; i < faces.size(); i++) {
            List<Long> group = groups.get((int) faces.get(i)[1]);
            ContentValues values = new ContentValues();
            values.put("media_id", faces.get(i)[0]);
            values.put("group_id", group.size() >= 5 ? Collections.min(group) : 0L);
            values.put("pos_ratio", "0.25,0.25,0.75,0.75");
            values.put("data", paths.get(i));
            values.put("datetaken", faces.get(i)[2]);
            resolver.insert(FACES, values);
        }
        ContentValues scanned = new ContentValues();
        scanned.put("serviceflag", 0x200);
        resolver.update(FILES, scanned, "media_type = 1", null);
        context.sendBroadcast(new Intent(ACTION_COMPLETED).setPackage(origin));
    }
}
