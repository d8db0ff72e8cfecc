/*
 * Stand-in for the Umeng SDK (not the real library): records the key and channel and does nothing
 * else.
 */
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

/** Umeng's common configuration. */
public final class UMConfigure {
    private static volatile String appKey;
    private static volatile String channel;

    private UMConfigure() {
    }

    /** Records appKey and channel; a null or blank key throws IllegalArgumentException. */
    public static void preInit(Context context, String appKey, String channel) {
        if (appKey == null || appKey.trim().isEmpty()) {
            throw new IllegalArgumentException("Umeng app key is empty");
        }
        UMConfigure.appKey = appKey;
        UMConfigure.channel = channel;
        Log.i("UMConfigure", "preInit appKey=" + appKey + " channel=" + channel);
    }
}
