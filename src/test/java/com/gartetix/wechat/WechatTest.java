/*
 * Tests WechatPlugin and the WeChat entry activities by acting as WeChat. Requests the app sends
 * are read from the next started activity's intent, and replies arrive by starting an entry
 * activity with an intent built from a message object. Before each test the plugin's private
 * static wxApi and refreshReceiver are nulled by reflection, so no handle or receiver carries over
 * between tests. The tests cover behavior without WeChat, re-registration on refresh until
 * destroy, sign-in and pay replies reaching Unity as callback messages, and launches from WeChat
 * opening the launcher.
 */
package com.gartetix.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.gartetix.garsync.wxapi.WXEntryActivity;
import com.gartetix.garsync.wxapi.WXPayEntryActivity;
import com.gartetix.terms.AgreeActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WechatTest {
    /**
     * A complete pay order; one test renames sign to signature to make it incomplete.
     */
    private static final String ORDER = "{\"partnerid\":\"p\",\"prepayid\":\"pp\",\"noncestr\":\"n\","
            + "\"timestamp\":\"1\",\"package\":\"Sign=WXPay\",\"sign\":\"s\"}";
    private Application app;

    @Before
    public void startGameInAFreshProcess() throws Exception {
        // Static fields survive between tests in the same JVM; nulling them gives each test the
        // state of a fresh process.
        for (String name : new String[] {"wxApi", "refreshReceiver"}) {
            Field field = WechatPlugin.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupActivity(UnityPlayerActivity.class);
    }

    private void installWeChat() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = WXAPIFactory.WECHAT_PACKAGE;
        // A package under WeChat's name is enough for the SDK to count WeChat as installed.
        shadowOf(app.getPackageManager()).installPackage(weChat);
    }

    private static List<String> unityMessages() {
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private static long registrations() {
        // Each registerApp call logs one WXAPI line starting with registerApp.
        return ShadowLog.getLogsForTag("WXAPI").stream().filter(log -> log.msg.startsWith("registerApp")).count();
    }

    /** Plays WeChat: takes the request the app sent to WeChat's package. */
    private Serializable requestSentToWeChat() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The request must be addressed to WeChat's package, and the message object travels as a
        // serializable extra.
        assertEquals(WXAPIFactory.WECHAT_PACKAGE, intent.getPackage());
        return intent.getSerializableExtra(WXAPIFactory.MESSAGE);
    }

    /** Plays WeChat: starts the app's entry activity with a reply. */
    private static void replyFromWeChat(Class<? extends WechatEntryActivity> entry, Serializable message) {
        // The reply intent names the app's package and the entry class, and setup runs the entry
        // activity's lifecycle so it handles the message.
        Intent intent = WXAPIFactory.toIntent(message).setClassName("com.gartetix.garsync", entry.getName());
        Robolectric.buildActivity(entry, intent).setup();
    }

    private static JSONObject callbackJson(String message, String prefix) throws Exception {
        assertTrue(message, message.startsWith(prefix));
        return new JSONObject(message.substring(prefix.length()));
    }

    @Test
    public void withoutWeChatEveryCallAnswersFalse() {
        assertFalse(WechatPlugin.isWechatInstalled("wxapp"));
        assertFalse(WechatPlugin.registerApp("wxapp"));
        assertFalse(WechatPlugin.sendAuthReq("cb0"));
        // isValidCallbackId being false shows that sendAuthReq did not keep cb0.
        assertFalse(WechatPlugin.isValidCallbackId("cb0"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void registrationIsRenewedOnWeChatsRefreshUntilDestroy() {
        installWeChat();
        assertTrue(WechatPlugin.isWechatInstalled("wxapp"));
        assertTrue(WechatPlugin.registerApp("wxapp"));
        // One registration after registerApp; each refresh broadcast should add one more.
        assertEquals(1, registrations());
        // WeChat is another app: only an exported receiver hears it.
        assertEquals(Context.RECEIVER_EXPORTED, shadowOf(app).getRegisteredReceivers().get(0).flags & Context.RECEIVER_EXPORTED);

        app.sendBroadcast(new Intent(ConstantsAPI.ACTION_REFRESH_WXAPP));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, registrations());

        // After destroy no receiver is registered, so a second refresh leaves the count at two.
        WechatPlugin.destroy();
        app.sendBroadcast(new Intent(ConstantsAPI.ACTION_REFRESH_WXAPP));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, registrations());
    }

    @Test
    public void signInReplyReachesUnityOnce() throws Exception {
        installWeChat();
        WechatPlugin.registerApp("wxapp");
        assertTrue(WechatPlugin.sendAuthReq("cb1"));
        SendAuth.Req request = (SendAuth.Req) requestSentToWeChat();
        SendAuth.Resp reply = new SendAuth.Resp();
        reply.code = "c0de";
        // Echoing the request's state lets the reply be matched to callback cb1.
        reply.state = request.state;
        replyFromWeChat(WXEntryActivity.class, reply);
        // The same reply is delivered twice but Unity gets one message, so a callback id is used
        // up by its first reply.
        replyFromWeChat(WXEntryActivity.class, reply);

        assertEquals(1, unityMessages().size());
        // The message has the form WechatApiManager.OnCallback: id~0~json.
        JSONObject json = callbackJson(unityMessages().get(0), "WechatApiManager.OnCallback: cb1~0~");
        assertEquals("0", json.getString("errCode"));
        assertEquals("OK", json.getString("message"));
        assertEquals("1", json.getString("type"));
        assertEquals("auth", json.getString("typeStr"));
        assertEquals("c0de", json.getString("code"));
        assertEquals("cb1", json.getString("state"));
    }

    @Test
    public void payReplyReachesUnityAndAnIncompleteOrderIsRefused() throws Exception {
        installWeChat();
        WechatPlugin.registerApp("wxapp");
        // With the sign field missing, sendPayReq refuses and does not keep the callback id.
        assertFalse(WechatPlugin.sendPayReq(ORDER.replace("\"sign\"", "\"signature\""), "cbBad"));
        assertFalse(WechatPlugin.isValidCallbackId("cbBad"));

        assertTrue(WechatPlugin.sendPayReq(ORDER, "cb2"));
        PayReq request = (PayReq) requestSentToWeChat();
        assertEquals("wxapp", request.appId);
        assertEquals("Sign=WXPay", request.packageValue);
        PayResp reply = new PayResp();
        reply.errCode = -2;
        // extData is copied from the request, and it is what matches the reply to cb2.
        reply.extData = request.extData;
        replyFromWeChat(WXPayEntryActivity.class, reply);

        assertEquals(1, unityMessages().size());
        JSONObject json = callbackJson(unityMessages().get(0), "WechatApiManager.OnCallback: cb2~0~");
        assertEquals("-2", json.getString("errCode"));
        // errCode -2 must come through with the message USER_CANCEL.
        assertEquals("USER_CANCEL", json.getString("message"));
        assertEquals("pay", json.getString("typeStr"));
    }

    @Test
    public void launchFromWeChatOpensTheLauncherAndNotifiesUnity() {
        // WeChat starts a fresh process: with no API and no game activity yet, the entry activity
        // only opens the launcher.
        Activity game = UnityPlayer.currentActivity;
        // With no current game activity, only the launcher starts and Unity gets nothing.
        UnityPlayer.currentActivity = null;
        replyFromWeChat(WXEntryActivity.class, new PayResp());
        assertEquals(AgreeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(unityMessages().isEmpty());

        UnityPlayer.currentActivity = game;
        installWeChat();
        WechatPlugin.isWechatInstalled("wxapp");
        ShowMessageFromWX.Req request = new ShowMessageFromWX.Req();
        request.message = new WXMediaMessage();
        // messageExt room=7 must reach Unity as the argument of notify:launchFromWX.
        request.message.messageExt = "room=7";
        replyFromWeChat(WXEntryActivity.class, request);
        // Even with the game running, a launch from WeChat opens the launcher activity.
        assertEquals(AgreeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(List.of("WechatApiManager.OnCallback: notify:launchFromWX~0~room=7"), unityMessages());
    }
}
