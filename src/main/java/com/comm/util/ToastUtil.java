/*
 * Shows short or long toasts through the global application context, so callers need no activity;
 * AppContext must be set first.
 */
package com.comm.util;

import android.widget.Toast;

public class ToastUtil {

    public static void Short(String msg) {
        Toast.makeText(AppContext.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public static void Short(int resId) {
        Toast.makeText(AppContext.getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    public static void Long(String msg) {
        Toast.makeText(AppContext.getContext(), msg, Toast.LENGTH_LONG).show();
    }
}
