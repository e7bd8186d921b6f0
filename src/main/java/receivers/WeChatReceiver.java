package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import wechat.WeChatHolder;

/**
 * Hears WeChat's refresh broadcast and registers the app with WeChat again.
 */
public class WeChatReceiver extends BroadcastReceiver {
    private final String appId;

    public WeChatReceiver(String appId) {
        this.appId = appId;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (WeChatHolder.api != null) {
            WeChatHolder.api.registerApp(appId);
        }
    }
}
