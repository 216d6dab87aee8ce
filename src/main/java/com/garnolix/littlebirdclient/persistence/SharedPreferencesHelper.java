/*
 * Typed wrapper over the application's default shared preferences. Each call fetches the
 * preferences anew through ApplicationCore, and each save writes with apply().
 */
package com.garnolix.littlebirdclient.persistence;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garnolix.littlebirdclient.application.ApplicationCore;

/**
 * Reads and writes the app's shared preferences. Keys with nothing stored load as false, 0 or
 * null.
 */
public class SharedPreferencesHelper {
    private static final SharedPreferencesHelper sInstance = new SharedPreferencesHelper();

    public static SharedPreferencesHelper getInstance() {
        return sInstance;
    }

    /**
     * Not cached: it is looked up on each call, which requires ApplicationCore.getInstance() to be
     * set.
     */
    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationCore.getInstance());
    }

    public boolean loadBoolean(String key) {
        return getPreferences().getBoolean(key, false);
    }

    public int loadInt(String key) {
        return getPreferences().getInt(key, 0);
    }

    public long loadLong(String key) {
        return getPreferences().getLong(key, 0);
    }

    public String loadString(String key) {
        return getPreferences().getString(key, null);
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a load
     * right after a save sees the new value, which the tests depend on.
     */
    public void saveBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    /**
     * Same apply() behaviour as the other saves; there is no save for long values, so loadLong
     * reads values written elsewhere.
     */
    public void saveInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public void saveString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }
}
