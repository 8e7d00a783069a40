/*
 * Static wrappers that send each log call to the matching Logger method, passing the fixed prefix
 * TAG first and the caller's tag second, so all output from this service carries the same prefix.
 */
package com.samsung.android.alive.service.text.utils;

import android.content.Intent;

import com.samsung.android.alive.service.logger.Logger;

public class LogSvc extends Logger {
	private static final String TAG = "TextService ";

	public static void d(String tag, String text, Object... args) {
		Logger.d(TAG, tag, text, args);
	}

	public static void d(String text, Object... args) {
		// Passes null as the caller tag, which leaves only the service prefix.
		Logger.d(TAG, null, text, args);
	}

	public static void i(String tag, String text, Object... args) {
		Logger.i(TAG, tag, text, args);
	}

	public static void e(String tag, String text, Object... args) {
		Logger.e(TAG, tag, text, args);
	}

	public static void e(String tag, String text, Throwable t) {
		Logger.e(TAG, tag, text, t);
	}

	public static void wtf(String tag, String text, Object... args) {
		Logger.wtf(TAG, tag, text, args);
	}

	public static void wtf(String tag, String text, Throwable t) {
		Logger.wtf(TAG, tag, text, t);
	}

	public static void box(String tag, String text, boolean serious) {
		Logger.box(TAG, tag, text, serious);
	}

	public static void enter(String tag) {
		// Passes an empty string, so both enter overloads reach Logger.enter in the same way.
		enter(tag, "");
	}

	public static void enter(String tag, String text) {
		Logger.enter(TAG, tag, text);
	}

	public static void leave(String tag) {
		Logger.leave(TAG, tag);
	}

	public static void printIntent(String tag, Intent intent) {
		Logger.printIntent(TAG, tag, intent);
	}
}
