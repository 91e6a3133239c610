/*
 * Reads device and install facts through the global AppContext, so AppContext.setAppContext must
 * have run before either method is called. Any exception from the package lookup yields 0.
 */
package com.comm.util;

import android.content.Context;
import android.provider.Settings;

public class PhoneUtil {

    /**
     * The device's Android id.
     */
    public static String getPhoneId() {
        return Settings.Secure.getString(AppContext.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The installed versionCode, 0 when it can't be read.
     */
    public static int getAppVersionCode() {
        Context ctx = AppContext.getContext();
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }
}
