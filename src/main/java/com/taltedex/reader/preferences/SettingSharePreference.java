/*
 * Static helpers that read and write four reader settings (rest, close-screen, Wi-Fi and night) in
 * the private talteDexSetting file. Every call resolves the file through getSharedPreference, and
 * every setter saves with apply(). Every getter returns a fixed default when its key is missing:
 * "45", "default", false and false.
 */
package com.taltedex.reader.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingSharePreference {

    private static final String SHARED_PREFERENCE_NAME = "talteDexSetting";

    private static final String SETTING_REST = "rest";
    private static final String SETTING_CLOSE_SCREEN = "close_screen";
    private static final String SETTING_WIFI = "wifi";
    private static final String SETTING_NIGHT = "night";

    private static SharedPreferences sharedPreference = null;
    private static final Object OBJECT = new Object();

    /**
     * Looks the file up through the application context rather than through the context passed in.
     */
    private static SharedPreferences getSharedPreference(Context context) {
        if (sharedPreference == null) {
            synchronized (OBJECT) {
                if (sharedPreference == null) {
                    return context.getApplicationContext().getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
                }
            }
        }
        return sharedPreference;
    }

    public static void putRest(Context context, String content) {
        // apply() updates the in-memory map at once and writes to disk in the background, so a get
        // right after this already sees the new value.
        getSharedPreference(context).edit().putString(SETTING_REST, content).apply();
    }

    public static String getRest(Context context) {
        // The default "45" is handed back as text; callers receive a String, not a number.
        return getSharedPreference(context).getString(SETTING_REST, "45");
    }

    public static void putCloseScreen(Context context, String content) {
        getSharedPreference(context).edit().putString(SETTING_CLOSE_SCREEN, content).apply();
    }

    public static String getCloseScreen(Context context) {
        return getSharedPreference(context).getString(SETTING_CLOSE_SCREEN, "default");
    }

    public static void putWifi(Context context, boolean flag) {
        getSharedPreference(context).edit().putBoolean(SETTING_WIFI, flag).apply();
    }

    public static boolean getWifi(Context context) {
        return getSharedPreference(context).getBoolean(SETTING_WIFI, false);
    }

    public static void putNight(Context context, boolean flag) {
        getSharedPreference(context).edit().putBoolean(SETTING_NIGHT, flag).apply();
    }

    public static boolean getNight(Context context) {
        return getSharedPreference(context).getBoolean(SETTING_NIGHT, false);
    }
}
