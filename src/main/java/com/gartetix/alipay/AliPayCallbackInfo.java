/*
 * Bundles a callback id with the payment result map passed to the plugin's handler.
 */
package com.gartetix.alipay;

import java.util.Map;

class AliPayCallbackInfo {
    public String callbackId;
    public Map<String, String> resultMap;

    public AliPayCallbackInfo(String id, Map<String, String> map) {
        callbackId = id;
        resultMap = map;
    }
}
