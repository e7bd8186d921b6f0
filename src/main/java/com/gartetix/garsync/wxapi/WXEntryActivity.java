/*
 * Reuses WechatEntryActivity unchanged under the app package's wxapi subpackage.
 */
package com.gartetix.garsync.wxapi;

import com.gartetix.wechat.WechatEntryActivity;

public class WXEntryActivity extends WechatEntryActivity {
}
