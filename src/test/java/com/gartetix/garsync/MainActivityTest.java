/*
 * Tests MainActivity's Flutter channels with no Dart side. callFromDart invokes the Java handler
 * registered for a channel on the engine's DartExecutor. Calls toward Dart and WeChat API
 * registrations are read back from ShadowLog under the DartExecutor and WXAPI tags. The tests
 * cover the cookie channel, WeChat registration with its refresh receiver and its removal on
 * destroy, and deep-link intents passed to Dart.
 */
package com.gartetix.garsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import wechat.WeChatHolder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Plays Dart: calls a channel's Java handler and returns what it answered. */
    private static Object callFromDart(DartExecutor dart, String channel, String method, Map<String, String> arguments) {
        // Only a reply given before onMethodCall returns is captured; a later one leaves null. An
        // error becomes "error <code>" and an unknown method the string notImplemented, so one
        // assertEquals compares all three kinds of answer.
        Object[] answer = new Object[1];
        dart.getMethodCallHandler(channel).onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            public void success(Object result) { answer[0] = result; }
            public void error(String code, String message, Object details) { answer[0] = "error " + code; }
            public void notImplemented() { answer[0] = "notImplemented"; }
        });
        return answer[0];
    }

    private static List<String> callsToDart() {
        return ShadowLog.getLogsForTag(DartExecutor.TAG).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private static long registrations() {
        // Counts log lines that start with registerApp, one per registerApp call on the WeChat
        // API.
        return ShadowLog.getLogsForTag("WXAPI").stream().filter(log -> log.msg.startsWith("registerApp")).count();
    }

    @Test
    public void cookieChannelKeepsWhatDartSets() {
        DartExecutor dart = Robolectric.setupActivity(MainActivity.class).getFlutterEngine().getDartExecutor();
        String cookies = "com.garsync.app/cookie";
        // Round trip: sid=1 is set, read back, then cleared, after which the read gives null.
        assertEquals(true, callFromDart(dart, cookies, "setCookie", Map.of("url", "https://garsync.test/", "value", "sid=1")));
        assertEquals("sid=1", callFromDart(dart, cookies, "getCookie", Map.of("url", "https://garsync.test/")));
        assertEquals(true, callFromDart(dart, cookies, "clearCookies", Map.of()));
        assertNull(callFromDart(dart, cookies, "getCookie", Map.of("url", "https://garsync.test/")));
        // The handler has no deleteCookie method, so the answer is notImplemented.
        assertEquals("notImplemented", callFromDart(dart, cookies, "deleteCookie", Map.of()));
    }

    @Test
    public void registerWeChatListensForRefreshUntilDestroyed() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = WXAPIFactory.WECHAT_PACKAGE;
        // With a package installed under WeChat's name, WeChat counts as present, so registration
        // can succeed.
        shadowOf(app.getPackageManager()).installPackage(weChat);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        DartExecutor dart = controller.get().getFlutterEngine().getDartExecutor();
        String nativeChannel = "com.gartetix.garsync/native";

        assertEquals(true, callFromDart(dart, nativeChannel, "registerWeChat", Map.of("appId", "wxapp")));
        // Masking with RECEIVER_EXPORTED tests that flag alone, whatever other flags the
        // registration carries.
        assertEquals(Context.RECEIVER_EXPORTED, shadowOf(app).getRegisteredReceivers().get(0).flags & Context.RECEIVER_EXPORTED);
        app.sendBroadcast(new Intent(ConstantsAPI.ACTION_REFRESH_WXAPP));
        shadowOf(Looper.getMainLooper()).idle();
        // The count is two: one from registerWeChat and one from the receiver. The receiver only
        // gets the broadcast once the main looper is idled.
        assertEquals(2, registrations());
        assertEquals("notImplemented", callFromDart(dart, nativeChannel, "openSettings", Map.of()));

        // Destroying the activity must null WeChatHolder.receiver and unregister it.
        controller.pause().stop().destroy();
        assertNull(WeChatHolder.receiver);
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void deepLinksGoToDart() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // An intent without data sends nothing to Dart.
        controller.newIntent(new Intent());
        assertTrue(callsToDart().isEmpty());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("garsync://open/run/7")));
        // Pause and resume run after the link intent. The single expected entry shows the link
        // reaches Dart once, logged as channel.method: argument.
        controller.pause().resume();
        assertEquals(List.of("com.gartetix.garsync/native.DeepLink: garsync://open/run/7"), callsToDart());
    }
}
