/*
 * Tests AliPayPlugin with a Unity game activity started first. setEnv must switch the Alipay SDK
 * between sandbox and online, payOrder must send its result to Unity as a callback message, and an
 * empty callback id must only log. Both the messages to Unity and the plugin's logs are read back
 * from ShadowLog.
 */
package com.gartetix.alipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alipay.sdk.app.EnvUtils;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AliPayPluginTest {
    @Before
    public void startGame() {
        Robolectric.setupActivity(UnityPlayerActivity.class);
    }

    /** Runs the main looper until the pay thread's result has been handled there. */
    private static void awaitLog(String tag) throws InterruptedException {
        // Polls at most 250 times with 20 ms sleeps, about five seconds in all. The main looper is
        // idled each round so a result the pay thread posted there gets to run. On timeout it
        // returns quietly and the assertions that follow fail.
        for (int i = 0; i < 250 && ShadowLog.getLogsForTag(tag).isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void setEnvChoosesSandboxOrOnline() {
        AliPayPlugin.setEnv("app", true);
        assertTrue(EnvUtils.isSandBox());
        AliPayPlugin.setEnv("app", false);
        assertFalse(EnvUtils.isSandBox());
    }

    @Test
    public void payOrderSendsTheResultToUnityOnTheMainThread() throws Exception {
        AliPayPlugin.payOrder("app_id=app&biz_content={}", "42");
        awaitLog(UnityPlayer.TAG);
        String message = ShadowLog.getLogsForTag(UnityPlayer.TAG).get(0).msg;
        // The message has the form method: callbackId~code~json, here with id 42 and code 0, and
        // the JSON follows the prefix.
        String prefix = "AliPayManager.OnCallback: 42~0~";
        assertTrue(message, message.startsWith(prefix));
        JSONObject result = new JSONObject(message.substring(prefix.length()));
        assertEquals("6001", result.getString("resultStatus"));
        assertEquals("", result.getString("result"));
    }

    @Test
    public void emptyCallbackIdOnlyLogs() throws Exception {
        AliPayPlugin.payOrder("app_id=app", "");
        awaitLog("AliPayPlugin");
        // An empty callback id logs Invalid callbackId, and Unity gets no message.
        assertEquals("Invalid callbackId", ShadowLog.getLogsForTag("AliPayPlugin").get(0).msg);
        assertTrue(ShadowLog.getLogsForTag(UnityPlayer.TAG).isEmpty());
    }
}
