package wechat;

import com.tencent.mm.opensdk.openapi.IWXAPI;

import receivers.WeChatReceiver;

/**
 * The WeChat handle and refresh receiver that the native channel's registerWeChat creates.
 */
public final class WeChatHolder {
    public static WeChatReceiver receiver;
    public static IWXAPI api;
}
