/*
 * Reads and writes the app's default shared preferences, looking them up again on every call
 * through the context AppUtils holds, so App.onCreate must have stored it first.
 */
package org.belrito.iris.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's saved preferences: the default SharedPreferences of the app's context.
 */
public class Prefs {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppUtils.getAppContext());
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        // apply saves to disk in the background, and the new value is visible to reads at once.
        prefs().edit().putBoolean(key, value).apply();
    }
}
