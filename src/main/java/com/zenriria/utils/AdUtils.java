/*
 * Static, non-instantiable check of whether the SDK is usable, delegating to SdkEnv.
 */
package com.zenriria.utils;

import com.zenriria.SdkEnv;

/**
 * SDK 状态查询。
 */
public final class AdUtils {
    private AdUtils() {
    }

    /** 初始化成功后为 true。 */
    public static boolean isIsInit() {
        return SdkEnv.isUsable();
    }
}
