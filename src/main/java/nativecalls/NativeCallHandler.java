/*
 * Handles one channel method, registerWeChat, which creates a WeChat API handle for the given
 * appId, registers it, and installs a receiver that registers again on WeChat's refresh broadcast.
 * The handle and receiver are kept in WeChatHolder's static fields, which WeChatReceiver reads.
 * The receiver is registered on NativeChannel.context, so that context must be set before Dart
 * calls this.
 */
package nativecalls;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.gartetix.garsync.NativeChannel;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import receivers.WeChatReceiver;
import wechat.WeChatHolder;

/**
 * Handles the "com.gartetix.garsync/native" channel.
 */
public class NativeCallHandler implements MethodChannel.MethodCallHandler {
    private final Activity activity;

    public NativeCallHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Any other method name gets notImplemented.
        if (!"registerWeChat".equals(call.method)) {
            result.notImplemented();
            return;
        }
        String appId = call.argument("appId");
        WeChatHolder.api = WXAPIFactory.createWXAPI(activity, appId, true);
        boolean registered = WeChatHolder.api.registerApp(appId);
        // A receiver from an earlier call is unregistered before it is replaced. WeChat, another
        // app, sends the refresh broadcast, so the receiver is exported.
        if (WeChatHolder.receiver != null) NativeChannel.context.unregisterReceiver(WeChatHolder.receiver);
        WeChatHolder.receiver = new WeChatReceiver(appId);
        IntentFilter filter = new IntentFilter(ConstantsAPI.ACTION_REFRESH_WXAPP);
        // The three-argument registerReceiver that takes export flags exists from API 26; older
        // versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= 26) {
            NativeChannel.context.registerReceiver(WeChatHolder.receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            NativeChannel.context.registerReceiver(WeChatHolder.receiver, filter);
        }
        // Dart gets registerApp's result; the receiver registration does not affect the answer.
        result.success(registered);
    }
}
