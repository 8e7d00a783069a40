/*
 * Static logging helpers that add COMMON_MSG in front of every tag and put the name argument in
 * parentheses before each message, then hand the text to android.util.Log. The level methods d, i,
 * e and wtf call String.format only when arguments are given. Most of them then go through print,
 * which splits long text into TEXT_LIMIT-sized pieces. d is dropped entirely unless the build type
 * is "eng". format, box and enter add the current thread name and a caller method name read from
 * the stack, and println adds the method and line found by a nested Info stack snapshot.
 */
package com.samsung.android.alive.service.logger;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

public class Logger {

    /**
     * Fixed at class load and true only when Build.TYPE is "eng". It gates all debug output and
     * picks the stack depth that format and box use.
     */
    private static final boolean ENG = "eng".equals(Build.TYPE);
    /**
     * Maximum number of characters handed to one Log.println call; print splits longer messages.
     */
    private static final int TEXT_LIMIT = 2048;
    private static final String COMMON_MSG = "ASL@";

    /**
     * Draws text inside a frame made from hLines, which is text.length() + 2 characters long, as wide
     * as the text and its two spaces. A 10-character text gets 12 rule characters between the
     * corners. Serious boxes use ASCII '-' and log at info. Other boxes use box-drawing characters
     * and go through d().
     */
    protected static void box(String tag, String name, String text, boolean serious) {
        char[] hLines = new char[text.length() + 2];
        Arrays.fill(hLines, serious ? '-' : '\u2500');

        StringBuilder builder = new StringBuilder();

        builder.append("[");
        builder.append(Thread.currentThread().getName());
        builder.append("] ");
        // Same caller lookup as format: element 6 of the stack on eng builds, element 4 otherwise.
        builder.append(getCallMethodName(ENG
                ? ENG_INDEX
                : DEFAULT_INDEX));
        builder.append("()\n");
        builder.append('\u250c').append(new String(hLines)).append('\u2510').append('\n');
        builder.append('\u2502').append(' ').append(text).append(' ').append('\u2502').append('\n');
        builder.append('\u2514').append(new String(hLines)).append('\u2518');

        // Both branches pass the framed text through format again, so the output carries a thread
        // and method header before the one built above.
        if (serious) {
            i(tag, name, format(builder.toString()));
        } else {
            d(tag, name, format(builder.toString()));
        }
    }

    protected static void enter(String tag, String name, String message) {
        // Only the "enter from ..." part goes through format, and message follows after "; "
        // unchanged. Depth 3 makes getCallMethodName read stack element 6.
        i(tag, name, format("enter from " + getCallMethodName(3)) + "; " + message);
    }

    protected static void leave(String tag, String name) {
        i(tag, name, format("leave"));
    }

    protected static void d(String tag, String name, String msg, Object... args) {
        // Debug output exists only on eng builds; elsewhere the call returns before any
        // formatting, so a bad format string raises nothing there.
        if (!ENG) {
            return;
        }
        // Without arguments msg is logged verbatim, so a literal '%' is kept as is; with arguments
        // a mismatched format string throws from String.format.
        if (args != null && args.length > 0) {
            msg = String.format(msg, args);
        }

        println(tag, Log.DEBUG, name, msg);
    }

    protected static void i(String tag, String name, String msg, Object... args) {
        if (args != null && args.length > 0) {
            msg = String.format(msg, args);
        }

        print(Log.INFO, COMMON_MSG + tag, "(" + name + ") " + msg);
    }

    protected static void e(String tag, String name, String msg, Object... args) {
        if (args != null && args.length > 0) {
            msg = String.format(msg, args);
        }

        print(Log.ERROR, COMMON_MSG + tag, "(" + name + ") " + msg);
    }

    /**
     * Java picks this overload over the varargs one when the last argument is a Throwable. Log.e
     * receives the throwable directly, and this text is not split by print.
     */
    protected static void e(String tag, String name, String msg, Throwable tr) {
        Log.e(COMMON_MSG + tag, "(" + name + ") " + msg, tr);
    }

    protected static void wtf(String tag, String name, String msg, Object... args) {
        if (args != null && args.length > 0) {
            msg = String.format(msg, args);
        }

        print(Log.ASSERT, COMMON_MSG + tag, "(" + name + ") " + msg);
    }

    /**
     * Same overload rule as the Throwable form of e, but the message goes to Log.wtf.
     */
    protected static void wtf(String tag, String name, String msg, Throwable tr) {
        Log.wtf(COMMON_MSG + tag, "(" + name + ") " + msg, tr);
    }

    protected static void printIntent(String tag, String name, Intent intent) {
        if (intent == null) {
            return;
        }
        // A null intent logs nothing, and an intent without extras logs only this action line.
        i(tag, name, "Got Intent Action : " + intent.getAction());
        final Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        // One info line per extra key, showing the value returned by Bundle.get.
        for (final String key : extras.keySet()) {
            i(tag, name, "\t extra:" + key + "::" + extras.get(key));
        }
    }

    private static void print(int level, String tag, String message) {
        String msg;
        int length = TEXT_LIMIT;
        // The index i steps by TEXT_LIMIT while length tracks the end of each piece. A
        // 5000-character message logs 0-2048, 2048-4096 and 4096-5000, and an empty message logs
        // nothing.
        for (int i = 0; i < message.length(); i = i + TEXT_LIMIT) {

            msg = message.substring(i, Math.min(message.length(), length));
            length += TEXT_LIMIT;
            Log.println(level, tag, msg);
        }
    }

    private static void println(String tag, int level, String name, String message) {

        Info info = new Info();
        // Only a debug call with a null name falls back to the simple class name of the frame that
        // Info picked.
        if (level == Log.DEBUG && name == null) {
            name = info.getTag();
        }

        print(level, COMMON_MSG + tag, "(" + name + " " + info.getMethodName()
                + " :" + info.getLine() + ") " + message);
    }

    private static String getCallMethodName(int depth) {
        String method;
        try {
            // Reads element 3 + depth, so DEFAULT_INDEX reads element 4 and ENG_INDEX reads
            // element 6. A stack too short for that index lands in the catch and yields "Unknown".
            method = Thread.currentThread().getStackTrace()[3 + depth].getMethodName();
        } catch (Throwable unused) {
            method = "Unknown";
        }

        return method;
    }

    protected static String format(String text) {
        String threadName = Thread.currentThread().getName();
        return "[" + threadName + "] " + getCallMethodName(ENG
                ? ENG_INDEX
                : DEFAULT_INDEX) + "():  " + text;
    }

    private static class Info {
        private final StackTraceElement[] mStackTrace = new Throwable().getStackTrace();
        /**
         * Static and shared by all Info instances. Field initializers run in textual order, so the
         * mLine initializer sets it before the fields below read it.
         */
        private static int mStackIndex = -1;
        private final int mLine = mStackTrace[mStackIndex = getStackIndex(mStackTrace)].getLineNumber();
        private final String mClassName = mStackTrace[mStackIndex].getClassName();
        /**
         * Simple class name: the text after the last '.', or the whole name when there is no dot.
         */
        private final String mTag = mClassName.substring(mClassName.lastIndexOf('.') + 1);
        private final String mFileName = mStackTrace[mStackIndex].getFileName();
        private final String mMethodName = mStackTrace[mStackIndex].getMethodName();


        public String getClassName() {
            return mClassName;
        }

        public String getTag() {
            return mTag;
        }

        public String getFileName() {
            return mFileName;
        }

        public String getMethodName() {
            return mMethodName;
        }

        public int getLine() {
            return mLine;
        }
    }

    private static final int ADD_INDEX = 4;
    private static final int DEFAULT_INDEX = 1;
    private static final int ENG_INDEX = 3;

    private static int getStackIndex(StackTraceElement[] stackTrace) {

        int index = 0;
        while (index < stackTrace.length) {
            if (stackTrace[index].getClassName() != null
                    && stackTrace[index].getClassName().contains("Logger")) {
                break;
            }
            index++;
        }

        // Steps 4 frames past the first frame whose class name contains "Logger"; if that frame is
        // 0, frame 4 is used.
        index += ADD_INDEX;

        return index;
    }

}
