package com.gartetix.garsync;

import android.content.Context;

import io.flutter.plugin.common.MethodChannel;

/**
 * Set by MainActivity: context is the activity, channel its native channel to Dart;
 * invokeMethod(method, argument) calls Dart over that channel.
 */
public final class NativeChannel {
    public static Context context;
    public static MethodChannel channel;

    public static void invokeMethod(String method, Object argument) {
        channel.invokeMethod(method, argument);
    }
}
