/*
 * Debug logging under one fixed tag; a null message is logged as the text "null".
 */
package com.comm.util;

import android.util.Log;

public class LogUtil {

    public static final String TAG = "cyrotor";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
