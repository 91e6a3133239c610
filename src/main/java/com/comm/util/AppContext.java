package com.comm.util;

import android.content.Context;

import com.google.gson.Gson;

/**
 * The application context, its default preferences and a shared Gson, for code that has no
 * context of its own.
 */
public class AppContext {

    private static Context sContext;
    private static SharedPreferencesCache sPreferences;
    private static final Gson GSON = new Gson();

    public static void setAppContext(Context context) {
        sContext = context;
        sPreferences = new SharedPreferencesCache(sContext, sContext.getPackageName());
    }

    public static Context getContext() {
        return sContext;
    }

    public static SharedPreferencesCache getSharedPrefernce() {
        return sPreferences;
    }

    public static Gson getGSON() {
        return GSON;
    }
}
