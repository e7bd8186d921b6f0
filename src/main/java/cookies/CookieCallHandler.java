/*
 * Answers three cookie calls from Dart through the process-wide CookieManager. getCookie returns
 * the cookie string for the url argument, setCookie stores a value for a url and answers true, and
 * clearCookies answers true after removal.
 */
package cookies;

import android.webkit.CookieManager;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Handles the "com.garsync.app/cookie" channel through the WebView's CookieManager.
 */
public class CookieCallHandler implements MethodChannel.MethodCallHandler {
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        CookieManager cookieManager = CookieManager.getInstance();
        switch (call.method) {
            case "getCookie":
                result.success(cookieManager.getCookie(call.<String>argument("url")));
                break;
            case "setCookie":
                cookieManager.setCookie(call.argument("url"), call.argument("value"));
                result.success(true);
                break;
            case "clearCookies":
                // The answer is sent from the removal callback, so Dart waits until removal
                // finishes. The callback's flag is ignored and true is always sent.
                cookieManager.removeAllCookies(removed -> result.success(true));
                break;
            default:
                result.notImplemented();
        }
    }
}
