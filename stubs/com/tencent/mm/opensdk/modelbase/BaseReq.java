package com.tencent.mm.opensdk.modelbase;

import java.io.Serializable;

/**
 * Stand-in for the WeChat Open SDK: a request between the app and WeChat.
 */
public abstract class BaseReq implements Serializable {
    public abstract int getType();
}
