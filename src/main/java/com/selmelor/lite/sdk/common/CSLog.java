/*
 * Static wrappers forward each message to android.util.Log at debug, info, warning or error level,
 * so callers never pass a tag.
 */
package com.selmelor.lite.sdk.common;

import android.util.Log;

/**
 * Writes the SDK's log lines under one tag.
 */
public class CSLog {

    private static final String TAG = "SelmelorLiteSdk";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    /**
     * Log.e prints the throwable's stack trace after the message.
     */
    public static void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
