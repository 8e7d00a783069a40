package com.samsung.android.alive.service.host;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/** The start's `watch URI`: prints "changed: URI" each time the app notifies a change on URI (or below it). */
final class Watch {

    private Watch() {
    }

    static void run(Context context, List<String> w) {
        context.getContentResolver().registerContentObserver(Uri.parse(w.get(1)), true,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        Start.OUT.println("changed: " + uri);
                    }
                });
        Start.OUT.println("watching " + w.get(1));
    }
}
