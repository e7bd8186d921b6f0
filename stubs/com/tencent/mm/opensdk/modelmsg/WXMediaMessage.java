package com.tencent.mm.opensdk.modelmsg;

import java.io.Serializable;

/**
 * Stand-in for the WeChat Open SDK: a shared message; messageExt is the app's own data.
 */
public class WXMediaMessage implements Serializable {
    public String messageExt;
}
