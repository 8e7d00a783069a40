/*
 * Static front for Logger that stamps each call with the fixed component tag "FaceEngine" as its
 * first argument. The caller's tag, message and arguments or throwable are passed through
 * unchanged.
 */
package com.samsung.android.alive.service.engine.face.util;

import android.content.Intent;

import com.samsung.android.alive.service.logger.Logger;

public class LogEngine extends Logger {
    private static final String TAG = "FaceEngine";

    public static void d(String tag, String message, Object... args) {
        Logger.d(LogEngine.TAG, tag, message, args);
    }

    /**
     * Sends null as the caller tag, so only the component tag shows where the message came from.
     */
    public static void d(String message, Object... args) {
        Logger.d(LogEngine.TAG, null, message, args);
    }

    public static void i(String tag, String message, Object... args) {
        Logger.i(LogEngine.TAG, tag, message, args);
    }

    public static void e(String tag, String message, Object... args) {
        Logger.e(LogEngine.TAG, tag, message, args);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Logger.e(LogEngine.TAG, tag, message, throwable);
    }

    public static void wtf(String tag, String message, Object... args) {
        Logger.wtf(LogEngine.TAG, tag, message, args);
    }

    public static void wtf(String tag, String message, Throwable throwable) {
        Logger.wtf(LogEngine.TAG, tag, message, throwable);
    }

    public static void box(String tag, String message, boolean serious) {
        Logger.box(LogEngine.TAG, tag, message, serious);
    }

    /**
     * Goes through the two-argument enter with the component tag as the caller tag, so
     * Logger.enter gets "FaceEngine" in both tag slots.
     */
    public static void enter(String function) {
        LogEngine.enter(LogEngine.TAG, function);
    }

    public static void enter(String tag, String function) {
        Logger.enter(LogEngine.TAG, tag, function);
    }

    /**
     * Unlike enter, passes only the component tag and the function name, with no caller tag.
     */
    public static void leave(String function) {
        Logger.leave(LogEngine.TAG, function);
    }

    public static void printIntent(String tag, Intent intent) {
        Logger.printIntent(LogEngine.TAG, tag, intent);
    }
}
