package com.tencent.mm.opensdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.io.Serializable;

/**
 * Stand-in for the WeChat Open SDK (a sign-in and billing service whose library answers only the
 * real WeChat app). Its IWXAPI talks to WeChat's package on this device. Requests and replies
 * travel in this stand-in's own format: one intent whose extra MESSAGE holds the request or reply
 * object; toIntent builds it. Each registration is logged under the tag "WXAPI".
 */
public final class WXAPIFactory {
    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    public static final String MESSAGE = "com.tencent.mm.opensdk.MESSAGE";

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new DeviceApi(context);
    }

    public static Intent toIntent(Serializable message) {
        return new Intent().putExtra(MESSAGE, message);
    }

    private static final class DeviceApi implements IWXAPI {
        private final Context context;

        DeviceApi(Context context) {
            this.context = context;
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean registerApp(String appId) {
            boolean installed = isWXAppInstalled();
            Log.i("WXAPI", "registerApp " + appId + ": " + installed);
            return installed;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!isWXAppInstalled()) return false;
            Intent intent = toIntent(req).setPackage(WECHAT_PACKAGE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            Object message = intent == null ? null : intent.getSerializableExtra(MESSAGE);
            if (message instanceof BaseResp) {
                handler.onResp((BaseResp) message);
            } else if (message instanceof BaseReq) {
                handler.onReq((BaseReq) message);
            } else {
                return false;
            }
            return true;
        }
    }
}
