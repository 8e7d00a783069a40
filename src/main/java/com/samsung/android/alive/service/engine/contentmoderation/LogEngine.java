/*
 * Forwards logging calls to the static Logger methods, always passing the fixed tag
 * ContentModeration first, ahead of the caller's arguments.
 */
package com.samsung.android.alive.service.engine.contentmoderation;

import android.content.Intent;

import com.samsung.android.alive.service.logger.Logger;

public class LogEngine extends Logger {
    private static final String TAG = "ContentModeration";

    public static void d(String subTag, String message, Object... args) {
        Logger.d(TAG, subTag, message, args);
    }

    public static void d(String message, Object... args) {
        // This overload passes null as the sub-tag.
        Logger.d(TAG, null, message, args);
    }

    public static void i(String subTag, String message, Object... args) {
        Logger.i(TAG, subTag, message, args);
    }

    public static void e(String subTag, String message, Object... args) {
        Logger.e(TAG, subTag, message, args);
    }

    public static void e(String subTag, String message, Throwable t) {
        Logger.e(TAG, subTag, message, t);
    }

    public static void wtf(String subTag, String message, Object... args) {
        Logger.wtf(TAG, subTag, message, args);
    }

    public static void wtf(String subTag, String message, Throwable t) {
        Logger.wtf(TAG, subTag, message, t);
    }

    public static void box(String subTag, String message, boolean serious) {
        Logger.box(TAG, subTag, message, serious);
    }

    public static void enter(String tag) {
        // Goes through the two-argument enter, so Logger.enter receives ContentModeration as both
        // tag and sub-tag, and the caller's value as the message.
        LogEngine.enter(TAG, tag);
    }

    public static void enter(String subTag, String message) {
        Logger.enter(TAG, subTag, message);
    }

    public static void leave(String tag) {
        // Unlike enter(String), this passes the caller's value to Logger as the sub-tag.
        Logger.leave(TAG, tag);
    }

    public static void printIntent(String subTag, Intent intent) {
        Logger.printIntent(TAG, subTag, intent);
    }
}
