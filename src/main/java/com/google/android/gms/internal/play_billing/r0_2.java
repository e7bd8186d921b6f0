package com.google.android.gms.internal.play_billing;

import android.content.Context;

import io.flutter.plugin.common.MethodChannel;

/**
 * Set by MainActivity: a is the activity as a Context, b its native channel to Dart; a(method,
 * argument) calls Dart over b.
 */
public final class r0_2 {
    public static Context a;
    public static MethodChannel b;

    public static void a(String method, Object argument) {
        b.invokeMethod(method, argument);
    }
}
