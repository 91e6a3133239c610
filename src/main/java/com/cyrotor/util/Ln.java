/*
 * Formats before logging, so a literal % in the message must be escaped. The second form also logs
 * the throwable's stack trace.
 */
package com.cyrotor.util;

import android.util.Log;

/**
 * Debug logging with format arguments.
 */
public class Ln {

    private static final String TAG = "cyrotor";

    public static void d(String message, Object... args) {
        Log.d(TAG, String.format(message, args));
    }

    public static void d(Throwable throwable, String message, Object... args) {
        Log.d(TAG, String.format(message, args), throwable);
    }
}
