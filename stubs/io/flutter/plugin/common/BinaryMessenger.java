package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's BinaryMessenger (the engine is a host not served here): the path between
 * Java's method channels and Dart, by channel name.
 */
public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call);
}
