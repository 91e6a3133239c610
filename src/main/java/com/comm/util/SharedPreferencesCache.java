/*
 * Wraps one private SharedPreferences file with string and boolean getters and setters. Each put
 * opens its own editor and commits synchronously, so the value is stored by the time put returns.
 */
package com.comm.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One named preferences file; a key that was never put reads as null or the given default.
 */
public class SharedPreferencesCache {

    private final SharedPreferences mPreferences;

    public SharedPreferencesCache(Context context, String name) {
        mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String get(String key) {
        return mPreferences.getString(key, null);
    }

    public String get(String key, String def) {
        return mPreferences.getString(key, def);
    }

    /**
     * Reading as a boolean a key that was stored as a string makes SharedPreferences throw
     * ClassCastException.
     */
    public boolean get(String key, boolean def) {
        return mPreferences.getBoolean(key, def);
    }

    public void put(String key, String value) {
        mPreferences.edit().putString(key, value).commit();
    }

    public void put(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).commit();
    }
}
