/*
 * Sends messages to Android's log under a tag: plain ones at debug level, and those with a
 * Throwable at error level with its trace.
 */
package com.bytedance.sdk.component.utils;

import android.util.Log;

public final class Logger {
    private Logger() {}

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void log(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
