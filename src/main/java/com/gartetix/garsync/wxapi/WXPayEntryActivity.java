/*
 * Reuses WechatEntryActivity unchanged, giving the payment entry its own class name.
 */
package com.gartetix.garsync.wxapi;

import com.gartetix.wechat.WechatEntryActivity;

public class WXPayEntryActivity extends WechatEntryActivity {
}
