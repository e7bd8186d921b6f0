package com.gartetix.garsync;

import bridge.NativeBridge;

import cookies.CookieCallHandler;

import nativecalls.NativeCallHandler;

import receivers.WeChatReceiver;

import wechat.WeChatHolder;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.webkit.WebView;

import com.ryanheise.audioservice.AudioServiceFragmentActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

public final class MainActivity
    extends AudioServiceFragmentActivity {
    public final String channelName = "com.gartetix.garsync/native";
    public NativeBridge bridge;


    @Override
    public final FlutterEngine provideFlutterEngine(Context context) {
        return super.provideFlutterEngine(context);
    }

    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        DartExecutor dartExecutor = flutterEngine.getDartExecutor();

        super.configureFlutterEngine(flutterEngine);

        // Allow Chrome DevTools to inspect WebViews in debuggable builds
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        MethodChannel cookieChannel = new MethodChannel(dartExecutor.getBinaryMessenger(), "com.garsync.app/cookie");
        CookieCallHandler cookieHandler = new CookieCallHandler();
        cookieChannel.setMethodCallHandler(cookieHandler);

        MethodChannel channel = new MethodChannel(dartExecutor.getBinaryMessenger(), channelName);
        // The activity and its channel are stored in static fields of NativeChannel; onDestroy
        // later reads NativeChannel.context to find the context that unregisters the WeChat
        // receiver.
        NativeChannel.context = this;
        NativeChannel.channel = channel;
        bridge = new NativeBridge();
        NativeCallHandler nativeHandler = new NativeCallHandler(this);
        channel.setMethodCallHandler(nativeHandler);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps onResume, which reads getIntent(), from sending the
        // launching link again.
        setIntent(intent);

        String dataString = intent.getDataString();
        // Intents without a data URI forward nothing. A forwarded link is cleared, so the onResume
        // that follows does not send it a second time.
        if (dataString != null) {
            NativeChannel.invokeMethod("DeepLink", dataString);
            intent.setData(null);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        Context context = NativeChannel.context;
        if (context != null) {
            WeChatReceiver receiver = WeChatHolder.receiver;
            if (receiver != null) {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; it is caught so destruction continues and the holder is still
                // cleared.
                try {
                    context.unregisterReceiver(receiver);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

                // Clearing the holder keeps a later onDestroy from unregistering the same receiver
                // twice.
                WeChatHolder.receiver = null;
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        Intent intent = getIntent();
        String dataString;
        if (intent != null) {
            dataString = intent.getDataString();
        } else {
            dataString = null;
        }
        // A forwarded link is cleared, so later resumes do not send it again.
        if (dataString != null) {
            NativeChannel.invokeMethod("DeepLink", dataString);
            intent.setData(null);
        }
    }
}
