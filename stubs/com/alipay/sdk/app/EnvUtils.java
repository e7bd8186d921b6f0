package com.alipay.sdk.app;

/**
 * Stand-in for the Alipay SDK's environment switch (a billing service not served here).
 */
public class EnvUtils {
    public enum EnvEnum {
        SANDBOX,
        ONLINE
    }

    private static EnvEnum env = EnvEnum.ONLINE;

    public static void setEnv(EnvEnum envEnum) {
        env = envEnum;
    }

    public static boolean isSandBox() {
        return env == EnvEnum.SANDBOX;
    }
}
