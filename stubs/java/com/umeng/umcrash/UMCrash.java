/*
 * Stand-in for the Umeng crash SDK (not the real library): records the key and channel and does
 * nothing else.
 */
package com.umeng.umcrash;

import android.content.Context;
import android.util.Log;

/** Umeng's crash reporting. */
public final class UMCrash {
    private static volatile String appKey;
    private static volatile String channel;

    private UMCrash() {
    }

    /** Records appKey and channel; a null or blank key throws IllegalArgumentException. */
    public static void init(Context context, String appKey, String channel) {
        if (appKey == null || appKey.trim().isEmpty()) {
            throw new IllegalArgumentException("Umeng app key is empty");
        }
        UMCrash.appKey = appKey;
        UMCrash.channel = channel;
        Log.i("UMCrash", "init appKey=" + appKey + " channel=" + channel);
    }
}
