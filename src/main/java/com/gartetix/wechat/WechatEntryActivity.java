/*
 * Receives WeChat's callbacks in a separate activity and forwards them to Unity as messages to the
 * WechatApiManager object's OnCallback method. onCreate and onNewIntent hand the intent to the
 * shared IWXAPI from WechatPlugin, which calls back into onReq or onResp. If no API exists yet,
 * they only start the game's main activity. Auth and pay responses are matched against callback
 * ids that WechatPlugin registered, turned into JSON and sent with that id, and each id is removed
 * on first use. The activity finishes after each onReq and onResp.
 */
package com.gartetix.wechat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Unity receives only the ordinal, OK as 0 and ERROR as 1, so reordering the constants changes
     * the values sent.
     */
    public enum ErrCode {
        OK,
        ERROR
    }

    private static final String TAG = "WechatEntryActivity";
    /**
     * Launcher activity class cached by getMainActivityClass; stays null until a lookup succeeds.
     */
    protected static Class<?> m_mainClass;
    /**
     * Name of the Unity GameObject passed as the target of every UnitySendMessage here.
     */
    private static final String WechatApiManager = "WechatApiManager";
    private static final String OnCallback = "OnCallback";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WechatPlugin.getWXApi();
        if (api == null) {
            startMainActivity(this);
        } else {
            // handleIntent dispatches to onReq or onResp below, with this activity as the handler.
            api.handleIntent(getIntent(), this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Needed so that the getIntent call below returns the new intent and not the one that
        // first created the activity.
        setIntent(intent);
        IWXAPI api = WechatPlugin.getWXApi();
        if (api == null) {
            startMainActivity(this);
        } else {
            api.handleIntent(getIntent(), this);
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // A message opened from WeChat starts the game first, so a notify sent right after has a
        // receiver; other request types are ignored.
        if (baseReq.getType() == ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX && baseReq instanceof ShowMessageFromWX.Req) {
            ShowMessageFromWX.Req showReq = (ShowMessageFromWX.Req) baseReq;
            WXMediaMessage wxMsg = showReq.message;
            String extInfo = wxMsg.messageExt;
            Log.i("WechatPlugin", "Launch from Wechat extInfo: " + extInfo);
            // 1. 拉起App时自动冷启动
            startMainActivity(this);

            // 2. 从微信消息进来的回调
            UnityNotify("launchFromWX", ErrCode.OK, extInfo);
        }
        // Runs for every request, handled or not, so this entry activity never stays on screen.
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.d("WechatEntryActivity", "Received wechat response: " + baseResp.errCode);
        // Only auth and pay responses reach Unity; other types are only logged. The casts rely on
        // each type code coming with its matching response class.
        switch (baseResp.getType()) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                handleAuthResp((SendAuth.Resp) baseResp);
                break;
            case ConstantsAPI.COMMAND_PAY_BY_WECHAT:
                handlePayResp((PayResp) baseResp);
                break;
        }
        finish();
    }

    /**
     * 处理支付响应
     */
    protected void handlePayResp(PayResp payResp) {
        // extData holds the id that WechatPlugin.sendPayReq registered. A response whose id was
        // never registered or was already used is dropped, so a repeated delivery is reported
        // once.
        if (payResp != null && payResp.extData != null && WechatPlugin.isValidCallbackId(payResp.extData)) {
            String callbackId = payResp.extData; // 可以在发起调用时往extData里动态携带参数，这里就可以拿出来了
            WechatPlugin.removeCallbackId(callbackId);
            try {
                JSONObject respJson = new JSONObject();
                // errCode and type are sent as strings; for example, a cancelled payment gives
                // errCode "-2" and message USER_CANCEL.
                respJson.put("errCode", String.valueOf(payResp.errCode));
                respJson.put("message", getPayResultMessage(payResp.errCode));
                respJson.put("type", String.valueOf(payResp.getType()));
                respJson.put("typeStr", "pay");
                respJson.put("extData", payResp.extData);
                UnityCallback(callbackId, ErrCode.OK, respJson.toString());
            } catch (JSONException e) {
                String errorMsg = "JSON Exception: " + e.getMessage();
                Log.d("WechatEntryActivity", errorMsg);
                // The failure goes to the same callback id with ERROR, so Unity still gets exactly
                // one reply for the request.
                UnityCallback(callbackId, ErrCode.ERROR, errorMsg);
            }
        }
    }

    /**
     * 处理授权响应
     */
    protected void handleAuthResp(SendAuth.Resp authResp) {
        // state holds the id that sendAuthReq registered; unknown or already used ids are dropped,
        // as for pay.
        if (authResp != null && authResp.state != null && WechatPlugin.isValidCallbackId(authResp.state)) {
            String callbackId = authResp.state; // 可以在发起调用时往state里动态携带参数，这里就可以拿出来了
            WechatPlugin.removeCallbackId(callbackId);
            try {
                JSONObject respJson = new JSONObject();
                respJson.put("errCode", String.valueOf(authResp.errCode));
                respJson.put("message", getAuthResultMessage(authResp.errCode));
                respJson.put("type", String.valueOf(authResp.getType()));
                respJson.put("typeStr", "auth");
                // When the response has no code, the key is left out, because JSONObject.put with
                // a null value removes the mapping.
                respJson.put("code", authResp.code);
                respJson.put("state", authResp.state);
                UnityCallback(callbackId, ErrCode.OK, respJson.toString());
            } catch (JSONException e) {
                String errorMsg = "JSON Exception: " + e.getMessage();
                Log.d("WechatEntryActivity", errorMsg);
                UnityCallback(callbackId, ErrCode.ERROR, errorMsg);
            }
        }
    }

    public void UnityCallback(String callbackId, ErrCode errCode, String msg) {
        // Body is callbackId~ordinal~msg, e.g. an id "42" with success gives
        // 42~0~{"errCode":"0",...}.
        UnityPlayer.UnitySendMessage(WechatApiManager, OnCallback, callbackId + "~" + errCode.ordinal() + "~" + msg);
    }

    public void UnityNotify(String cmd, ErrCode errCode, String msg) {
        // Same target as callbacks, but the body starts with notify: and the command, e.g.
        // notify:launchFromWX~0~ followed by the extInfo.
        UnityPlayer.UnitySendMessage(WechatApiManager, OnCallback, "notify" + ":" + cmd + "~" + errCode.ordinal() + "~" + msg);
    }

    /**
     * 0 gives OK and -2 gives USER_CANCEL; any other code, e.g. -1, gives "Pay failed (code:-1)".
     */
    private static String getPayResultMessage(int errCode) {
        switch (errCode) {
            case 0:
                return "OK";
            case -2:
                return "USER_CANCEL";
            default:
                return "Pay failed (code:" + errCode + ")";
        }
    }

    /**
     * Same scheme as for pay, with -4 added as AUTH_DENIED.
     */
    private static String getAuthResultMessage(int errCode) {
        switch (errCode) {
            case 0:
                return "OK";
            case -2:
                return "USER_CANCEL";
            case -4:
                return "AUTH_DENIED";
            default:
                return "Auth failed (code:" + errCode + ")";
        }
    }


    protected static void startMainActivity(Context context) {
        // Starts from UnityPlayer.currentActivity when the game runs. When WeChat has started a
        // fresh process it is still null, and the calling entry activity is used instead.
        // getMainActivityClass must resolve a class.
        Context activity = UnityPlayer.currentActivity != null ? UnityPlayer.currentActivity : context;
        Intent intent = new Intent(activity, getMainActivityClass(activity));
        // CLEAR_TOP with SINGLE_TOP brings an existing main activity to the front, drops
        // activities above it and delivers the intent to that instance instead of creating
        // another.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Limits the explicit intent to this app's own package.
        intent.setPackage(activity.getPackageName());
        activity.startActivity(intent);
    }


    /**
     * Returns the cached class when set. Otherwise it takes the first MAIN/LAUNCHER activity in
     * this package, loads its class and caches it. It returns null when no activity matches or the
     * class cannot be loaded.
     */
    protected static Class<?> getMainActivityClass(Context activity) {
        if (m_mainClass != null) {
            return m_mainClass;
        }
        PackageManager pm = activity.getPackageManager();
        Intent launchIntent = new Intent(Intent.ACTION_MAIN, null);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setPackage(activity.getPackageName());
        List<ResolveInfo> apps = pm.queryIntentActivities(launchIntent, 0);
        if (!apps.isEmpty()) {
            ResolveInfo resolveInfo = apps.get(0);
            try {
                m_mainClass = Class.forName(resolveInfo.activityInfo.name);
                return m_mainClass;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


}
