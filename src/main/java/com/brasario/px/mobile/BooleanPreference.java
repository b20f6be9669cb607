/*
 * Wraps one boolean entry of a SharedPreferences store under a fixed key with a fallback value.
 * Writes go through apply(), and reads briefly allow disk access under StrictMode.
 */
package com.brasario.px.mobile;

import android.content.SharedPreferences;
import android.os.StrictMode;

public class BooleanPreference {

    private final SharedPreferences prefs;
    private final String key;
    private final boolean defaultValue;

    public BooleanPreference(SharedPreferences prefs, String key, boolean defaultValue) {
        this.prefs = prefs;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public void setValue(boolean enabled) {
        prefs.edit().putBoolean(key, enabled).apply();
    }

    public boolean getValue() {
        // The read may load the preferences file from disk, so disk reads are permitted just for
        // this call and the previous thread policy is restored right after.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
        boolean result = prefs.getBoolean(key, defaultValue);
        StrictMode.setThreadPolicy(policy);
        return result;
    }
}
