/*
 * Thin static logging front for the keyword-extraction code. Each call goes to the same-named
 * Logger method, with the constant tag "LogEngine" inserted as the first argument. Nothing is
 * stored, and no call order is required.
 */
package com.samsung.android.alive.service.engine.sms.keywordextraction.log;

import android.content.Intent;

import com.samsung.android.alive.service.logger.Logger;

public class LogEngine extends Logger {

    private static final String TAG = "LogEngine";

    /**
     * The null prefix means this overload logs only the tag, message and arguments.
     */
    public static void d(String message, Object... args) {
        Logger.d(TAG, null, message, args);
    }

    public static void d(String prefix, String message, Object... args) {
        Logger.d(TAG, prefix, message, args);
    }

    public static void i(String prefix, String message, Object... args) {
        Logger.i(TAG, prefix, message, args);
    }

    public static void e(String prefix, String message, Object... args) {
        Logger.e(TAG, prefix, message, args);
    }

    public static void e(String prefix, String message, Throwable t) {
        Logger.e(TAG, prefix, message, t);
    }

    public static void wtf(String prefix, String message, Object... args) {
        Logger.wtf(TAG, prefix, message, args);
    }

    public static void wtf(String prefix, String message, Throwable t) {
        Logger.wtf(TAG, prefix, message, t);
    }

    public static void box(String prefix, String message, boolean serious) {
        Logger.box(TAG, prefix, message, serious);
    }

    /**
     * Passes the tag again as the prefix, so enter("parse") reaches Logger.enter("LogEngine",
     * "LogEngine", "parse").
     */
    public static void enter(String method) {
        enter(TAG, method);
    }

    public static void enter(String prefix, String method) {
        Logger.enter(TAG, prefix, method);
    }

    /**
     * No prefix is given here; Logger.leave receives only the tag and the method name.
     */
    public static void leave(String method) {
        Logger.leave(TAG, method);
    }

    public static void printIntent(String text, Intent intent) {
        Logger.printIntent(TAG, text, intent);
    }

}
