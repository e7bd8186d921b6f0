package com.gartetix.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes values where the Unity game's PlayerPrefs keep them: the app's
 * "<packageName>.v2.playerprefs" SharedPreferences file.
 */
public class PlayerPrefsHelper {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    public static void setInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }
}
