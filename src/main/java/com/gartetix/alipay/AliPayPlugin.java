/*
 * Lets Unity start an Alipay payment and receive the result as a Unity message. setEnv records the
 * app id and switches the SDK between sandbox and online. payOrder runs the payV2 call on a new
 * thread, wraps the result map and callback id in a message, and posts it to a shared static
 * Handler. The Handler turns the map into JSON and sends it to the AliPayManager object's
 * OnCallback method as one tilde-joined string.
 */
package com.gartetix.alipay;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONObject;

public class AliPayPlugin {
    private static final String TAG = "AliPayPlugin";
    private static final String KEY_CALLBACK_ID = "CALLBACK_ID";
    private static final int SDK_PAY_FLAG = 1;

    /**
     * Created when the class loads, so it is bound to that thread's looper, and handleMessage runs
     * there rather than on the payment thread.
     */
    private static MyHandler mHandler = new MyHandler();

    private static class MyHandler extends Handler {
        private static final String AliPayManager = "AliPayManager";
        private static final String OnCallback = "OnCallback";

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SDK_PAY_FLAG) {
                AliPayCallbackInfo callbackInfo = (AliPayCallbackInfo) msg.obj;
                try {
                    String responseJson = new JSONObject(callbackInfo.resultMap).toString();
                    UnityCallback(callbackInfo.callbackId, ErrCode.OK, responseJson);
                } catch (NullPointerException e) {
                    String errMsg = "NullPointerException occurred while converting to JSON: " + e.getMessage();
                    Log.d(TAG, errMsg);
                    UnityCallback(callbackInfo.callbackId, ErrCode.ERROR, errMsg);
                }
            }
        }
        /**
         * A result whose callback id is null or empty is only logged, never sent to Unity.
         */
        public void UnityCallback(String callbackId, ErrCode errCode, String data) {
            if (callbackId != null && !callbackId.isEmpty()) {
                // For example, id abc with OK and data {} gives abc~0~{}.
                UnityPlayer.UnitySendMessage(AliPayManager, OnCallback, callbackId + "~" + errCode.ordinal() + "~" + data);
            } else {
                Log.d(TAG, "Invalid callbackId");
            }
        }
    }

    /**
     * Unity receives the ordinal, so OK is 0 and ERROR is 1; reordering these constants changes
     * the codes.
     */
    public enum ErrCode {
        OK,
        ERROR
    }

    private static String m_AppId = "";

    public static void setEnv(String appid, boolean isDev) {
        m_AppId = appid;
        if (isDev) {
            EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
        } else {
            EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE);
        }
    }

    public static void payOrder(final String orderInfo, final String callbackId) {
        Runnable payRunnable = () -> {
            // 构造PayTask 对象
            PayTask alipay = new PayTask(UnityPlayer.currentActivity);
            // 调用支付接口，获取支付结果
            Map<String, String> result = alipay.payV2(orderInfo, true);
            // 构造消息
            Message msg = new Message();
            msg.what = SDK_PAY_FLAG;
            msg.obj = new AliPayCallbackInfo(callbackId, result);
            mHandler.sendMessage(msg);
        };
        // payV2 blocks until the payment flow ends, so it runs on its own thread and reports back
        // only through mHandler.
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

}
