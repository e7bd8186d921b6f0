package com.tencent.mm.opensdk.modelbase;

import java.io.Serializable;

/**
 * Stand-in for the WeChat Open SDK: WeChat's reply to a request; errCode 0 is success.
 */
public abstract class BaseResp implements Serializable {
    public int errCode;

    public abstract int getType();
}
