/*
 * Forwards logging calls to the Logger static methods with a fixed tag added, so every engine
 * message shares one prefix. All methods are static and keep no state of their own; each passes
 * its arguments straight through.
 */
package com.samsung.android.alive.service.engine.imageupscale.utils;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.samsung.android.alive.service.logger.Logger;

public class LogEngine extends Logger {
    /**
     * Passed as the first argument on every forwarding call below, so engine messages can be
     * filtered by this prefix.
     */
    private static final String TAG = "ZoomEngine <<ZOOM>> ";

    public LogEngine() {
    }

    public static void d(@NonNull String location, @NonNull String format, @Nullable Object... objects) {
        Logger.d(TAG, location, format, objects);
    }

    public static void d(@NonNull String format, @Nullable Object... objects) {
        // Passes null as the location, for messages with no caller name.
        Logger.d(TAG, null, format, objects);
    }

    public static void i(@NonNull String location, @NonNull String format, @Nullable Object... objects) {
        Logger.i(TAG, location, format, objects);
    }

    public static void e(@NonNull String location, @NonNull String format, @Nullable Object... objects) {
        Logger.e(TAG, location, format, objects);
    }

    /**
     * Given a single Throwable, Java picks this overload over the varargs one, because an exact
     * match wins before varargs are tried.
     */
    public static void e(@NonNull String location, @NonNull String format, @Nullable Throwable throwable) {
        Logger.e(TAG, location, format, throwable);
    }

    public static void wtf(@NonNull String location, @NonNull String format, @Nullable Object... objects) {
        Logger.wtf(TAG, location, format, objects);
    }

    public static void wtf(@NonNull String location, @NonNull String format, @Nullable Throwable throwable) {
        Logger.wtf(TAG, location, format, throwable);
    }

    public static void box(@NonNull String location, @NonNull String text, boolean serious) {
        Logger.box(TAG, location, text, serious);
    }

    public static void enter(@NonNull String location) {
        // Resolves to the two-argument overload with TAG as its location and the given location as
        // its message, so the result is Logger.enter(TAG, TAG, location).
        enter(TAG, location);
    }

    public static void enter(@NonNull String location, @NonNull String message) {
        Logger.enter(TAG, location, message);
    }

    public static void leave(@NonNull String location) {
        Logger.leave(TAG, location);
    }

    public static void printIntent(@NonNull String location, @NonNull Intent intent) {
        Logger.printIntent(TAG, location, intent);
    }
}
