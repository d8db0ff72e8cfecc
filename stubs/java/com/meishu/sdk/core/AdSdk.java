/* Stand-in for the Meishu (com.meishu.sdk) ad SDK, written for this project; not the real SDK. */
package com.meishu.sdk.core;

import android.content.Context;

public final class AdSdk {
    /** App id recorded by the last successful init. */
    static volatile String appId;

    private AdSdk() {
    }

    /** Synchronous: throws IllegalArgumentException for a missing config or blank app id. */
    public static void init(Context context, MSAdConfig config) {
        String id = config == null ? null : config.appId;
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("app id is blank (stand-in)");
        }
        appId = id;
    }
}
