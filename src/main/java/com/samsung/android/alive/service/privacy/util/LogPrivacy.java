package com.samsung.android.alive.service.privacy.util;

import android.content.Intent;

import com.samsung.android.alive.service.logger.Logger;

/**
 * Logger for the privacy module; all messages are logged under the LogPrivacy tag.
 */
public class LogPrivacy extends Logger {

    /**
     * Passed first to every Logger call below, so all output carries this tag; the caller's tag
     * goes in the next argument.
     */
    private static final String TAG = "LogPrivacy";

    /**
     * Sends a DEBUG log message.
     *
     * @param tag tag name
     * @param msg message
     * @param args objects to fill the format
     */
    public static void d(String tag, String msg, Object... args) {
        // Forwards to the Logger overload that takes this class's tag first. The caller's tag,
        // message and arguments follow unchanged.
        d(TAG, tag, msg, args);
    }

    /**
     * Sends a DEBUG log message.
     *
     * @param msg message
     * @param args objects to fill the format
     */
    public static void d(String msg, Object... args) {
        // When there is no caller tag, null is passed in its place.
        d(TAG, null, msg, args);
    }

    /**
     * Sends a INFO log message.
     *
     * @param tag tag name
     * @param msg message
     * @param args objects to fill the format
     */
    public static void i(String tag, String msg, Object... args) {
        i(TAG, tag, msg, args);
    }

    /**
     * Sends a ERROR log message.
     *
     * @param tag tag name
     * @param msg message
     * @param args objects to fill the format
     */
    public static void e(String tag, String msg, Object... args) {
        e(TAG, tag, msg, args);
    }

    /**
     * Sends a ERROR log message.
     *
     * @param tag tag name
     * @param msg message
     * @param tr Throwable object
     */
    public static void e(String tag, String msg, Throwable tr) {
        // Java tries fixed-arity matches first, so a Throwable as the third argument picks this
        // overload over the varargs one and is not treated as a format argument.
        e(TAG, tag, msg, tr);
    }

    /**
     * Sends a ASSERT log message.
     *
     * @param tag tag name
     * @param msg message
     * @param args objects to fill the format
     */
    public static void wtf(String tag, String msg, Object... args) {
        wtf(TAG, tag, msg, args);
    }

    /**
     * Sends a ASSERT log message.
     *
     * @param tag tag name
     * @param msg message
     * @param tr Throwable object
     */
    public static void wtf(String tag, String msg, Throwable tr) {
        // The same rule as for e applies: a Throwable selects this overload, not the varargs wtf.
        wtf(TAG, tag, msg, tr);
    }

    /**
     * boxed logging
     * @param name boxed name
     * @param mode mode name
     * @param value the value will be flagged
     * @see Logger
     */
    public static void box(String name, String mode, boolean value) {
        // The name, mode and value are forwarded with this class's tag prepended.
        box(TAG, name, mode, value);
    }

    /**
     * Sends a log message when enter a method.
     * @param methodName method name you called
     */
    public static void enter(String methodName) {
        enter(TAG, methodName);
    }

    /**
     * Sends a log message when enter a method.
     * @param methodName method name you called
     */
    public static void enter(String tag, String methodName) {
        // The caller's tag goes second, after this class's tag, as in the logging overloads above.
        enter(TAG, tag, methodName);
    }

    /**
     * Sends a log message when leaving a method.
     * @param methodName method name you called
     */
    public static void leave(String methodName) {
        leave(TAG, methodName);
    }

    /**
     * Prints description of the intent.
     *
     * @param intentName Name of the Intent. Format before the text.
     * @param intent Intent to be printed
     */
    public static void printIntent(String intentName, Intent intent) {
        printIntent(TAG, intentName, intent);
    }
}
