/*
 * Static wrapper around the WeChat SDK for Unity: it holds one IWXAPI, sends auth and pay
 * requests, and records each request's callback id so that WechatEntryActivity accepts only the
 * matching response. safeApi stores the app id and creates the API on first use. A call with the
 * app id, such as registerApp or isWechatInstalled, therefore has to come before sendPayReq or
 * sendAuthReq, which reuse the stored wxAppId. Ids are added only after sendReq reports success,
 * and the entry activity removes them when the response arrives.
 */
package com.gartetix.wechat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatPlugin {
    public final static String TAG = "WechatPlugin";
    public static final String CMD_auth = "auth";
    public static final String CMD_pay = "pay";
    private static final String WECHAT_SCOPE = "snsapi_userinfo";
    /**
     * Created once by safeApi with the id passed at that time; later ids do not recreate it.
     */
    private static IWXAPI wxApi;
    private static BroadcastReceiver refreshReceiver;
    /**
     * Last non-empty app id given; sendPayReq also writes it into the request.
     */
    private static String wxAppId;
    /**
     * Ids of sent, unanswered requests. Because a set holds each id once, two requests sharing an
     * id get only one reply: the first response removes it and the second is dropped.
     */
    private final static HashSet<String> _callbacks = new HashSet<>();

    /**
     * A null or empty id keeps the previous wxAppId. The API is created only when missing, so the
     * id from the first call is the one passed to createWXAPI.
     */
    protected static void safeApi(String appId) {
        if (appId != null && !appId.isEmpty()) {
            wxAppId = appId;
        }
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(UnityPlayer.currentActivity, appId, true);
        }
    }

    public static boolean isWechatInstalled(String appId) {
        safeApi(appId);
        return wxApi.isWXAppInstalled();
    }

    public static boolean registerApp(String APP_ID) {
        safeApi(APP_ID);
        boolean result = wxApi.registerApp(APP_ID);
        Activity activity = UnityPlayer.currentActivity;
        // On API 26 and above, the app re-registers whenever WeChat sends its refresh broadcast.
        // WeChat, another app, sends that broadcast, so the receiver is registered as exported.
        if (Build.VERSION.SDK_INT >= 26) {
            // A receiver from an earlier call is unregistered before it is replaced.
            destroy();
            refreshReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Registers again with the same APP_ID captured when the receiver was created.
                    wxApi.registerApp(APP_ID);
                }
            };
            activity.registerReceiver(refreshReceiver, new IntentFilter(ConstantsAPI.ACTION_REFRESH_WXAPP), Context.RECEIVER_EXPORTED);
        }
        return result;
    }

    /**
     * Does nothing unless both an activity and a receiver exist. The IllegalArgumentException for
     * a receiver that is not registered is printed and ignored, and the field is cleared in either
     * case.
     */
    public static void destroy() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null && refreshReceiver != null) {
            try {
                activity.unregisterReceiver(refreshReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            refreshReceiver = null;
        }
    }

    public static boolean isValidCallbackId(String callbackId) {
        return _callbacks.contains(callbackId);
    }

    public static void removeCallbackId(String callbackId) {
        _callbacks.remove(callbackId);
    }

    public static IWXAPI getWXApi() {
        return wxApi;
    }

    public static boolean sendPayReq(String orderJson, String callbackId) {
        try {
            // Passing the stored id keeps wxAppId unchanged, and the API is created here only if
            // it is still missing.
            safeApi(wxAppId);
            JSONObject parseObj = new JSONObject(orderJson);
            PayReq req = new PayReq();
            req.appId = wxAppId;
            // getString throws JSONException when any of the six keys is absent, which makes the
            // method return false before anything is sent.
            req.partnerId = parseObj.getString("partnerid");
            req.prepayId = parseObj.getString("prepayid");
            req.nonceStr = parseObj.getString("noncestr");
            req.timeStamp = parseObj.getString("timestamp");
            req.packageValue = parseObj.getString("package");
            req.sign = parseObj.getString("sign");
            // WeChat returns extData in the PayResp, where the entry activity reads it back as the
            // callback id.
            req.extData = callbackId;
            boolean result = wxApi.sendReq(req);
            if (result) {
                // Registered only after a successful send, so a failed send leaves no id for a
                // later response to match.
                _callbacks.add(callbackId);
                Log.i(TAG, "Pay request has been sent successfully.");
                return true;
            } else {
                Log.i(TAG, "Pay request has been sent unsuccessfully.");
                return false;
            }
        } catch (JSONException e) {
            Log.d(TAG, "Error parse orderJson string");
            return false;
        } catch (Exception e) {
            Log.d(TAG, "Unknown error");
            return false;
        }
    }

    /**
     * The callback id travels in state and comes back in SendAuth.Resp; it is registered only when
     * sendReq succeeds.
     */
    public static boolean sendAuthReq(String callbackId) {
        safeApi(wxAppId);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = WECHAT_SCOPE;
        req.state = callbackId; // 对于回调来说，这个参数非常重要，一是非法回调检测，二是参数传递
        boolean result = wxApi.sendReq(req);
        if (result) {
            _callbacks.add(callbackId);
            Log.i(TAG, "Auth request has been sent successfully.");
            return true;
        } else {
            Log.i(TAG, "Auth request has been sent unsuccessfully.");
            return false;
        }
    }
}
