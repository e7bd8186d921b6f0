package com.tencent.mm.opensdk.constants;

/**
 * Stand-in for the WeChat Open SDK (a sign-in and billing service): the constants the app uses.
 */
public final class ConstantsAPI {
    public static final int COMMAND_SENDAUTH = 1;
    public static final int COMMAND_SHOWMESSAGE_FROM_WX = 4;
    public static final int COMMAND_PAY_BY_WECHAT = 5;
    public static final String ACTION_REFRESH_WXAPP = "com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP";

    private ConstantsAPI() {
    }
}
