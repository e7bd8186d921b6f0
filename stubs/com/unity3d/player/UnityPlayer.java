package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's UnityPlayer (the engine hosting the game). It holds the game's current
 * activity and, in place of the game's C# side, logs each message that the game would receive,
 * under the tag "Unity", as "gameObject.method: message".
 */
public class UnityPlayer {
    public static final String TAG = "Unity";
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + ": " + message);
    }
}
