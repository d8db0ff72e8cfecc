/* Stand-in for the CSJ (Pangle / bytedance) ad SDK, written for this project; not the real SDK. */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdSdk {
    /** App id recorded by the last successful init. */
    static volatile String appId;
    private static final TTAdManager MANAGER = new TTAdManager();

    private TTAdSdk() {
    }

    public interface InitCallback {
        void success();

        void fail(int code, String msg);
    }

    /** Records the app id; the callback is always posted on the main looper. A blank app id fails. */
    public static void init(Context context, TTAdConfig config, InitCallback callback) {
        String id = config == null ? null : config.appId;
        boolean ok = id != null && !id.trim().isEmpty();
        if (ok) {
            appId = id;
        }
        if (callback == null) {
            return;
        }
        StandInCreative.post(() -> {
            if (ok) {
                callback.success();
            } else {
                callback.fail(40000, "app id is blank (stand-in)");
            }
        });
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
