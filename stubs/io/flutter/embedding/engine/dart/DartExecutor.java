package io.flutter.embedding.engine.dart;

import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Flutter's DartExecutor. No Dart runs here: it keeps each channel's Java handler, so
 * that a caller playing Dart can reach it by channel name, and logs each call that Java makes to
 * Dart under the tag "Dart", as "channel.method: arguments".
 */
public class DartExecutor implements BinaryMessenger {
    public static final String TAG = "Dart";
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public MethodChannel.MethodCallHandler getMethodCallHandler(String channel) {
        return handlers.get(channel);
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call) {
        Log.i(TAG, channel + "." + call.method + ": " + call.arguments);
    }
}
