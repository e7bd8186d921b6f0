package com.gartetix.util;

/**
 * The plug-ins' way to report to the Android log.
 */
public class UnityBridge {
    private static final String TAG = "UnityBridge";

    public static void Log(String message) {
        android.util.Log.d(TAG, message);
    }
}
