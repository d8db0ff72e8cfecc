/*
 * Keeps a single cached config body in a private SharedPreferences file, tagged with its app ID
 * and write time. Each write replaces that one entry, so caching another app evicts the previous
 * one. A read returns the body only for the same app ID and within MAX_AGE_MS of the write.
 */
package com.zenriria.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenriria.core.ConfigCache;

/**
 * 存在 SharedPreferences 里的配置缓存，7 天过期。
 */
public final class SPConfigCache implements ConfigCache {
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. An entry exactly that old still reads; one
     * millisecond older does not.
     */
    public static final long MAX_AGE_MS = 7 * 24 * 60 * 60 * 1000L;

    private final SharedPreferences prefs;

    public SPConfigCache(Context context) {
        this.prefs = context.getSharedPreferences("zenriria_config", Context.MODE_PRIVATE);
    }

    @Override
    public String read(String appId, long nowMs) {
        long writtenAt = prefs.getLong("writtenAt", 0L);
        // A write time in the future (clock moved back) counts as expired.
        if (appId == null || !appId.equals(prefs.getString("appId", null))
                || writtenAt > nowMs || nowMs - writtenAt > MAX_AGE_MS) {
            return null;
        }
        return prefs.getString("body", null);
    }

    @Override
    public void write(String appId, String body, long nowMs) {
        // apply() persists in the background, but reads through the same prefs see the new values
        // at once.
        prefs.edit().putString("appId", appId).putString("body", body).putLong("writtenAt", nowMs).apply();
    }

    @Override
    public void clear() {
        prefs.edit().clear().apply();
    }
}
