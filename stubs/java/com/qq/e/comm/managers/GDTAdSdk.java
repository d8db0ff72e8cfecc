/* Stand-in for the GDT (Tencent Youlianghui, com.qq.e) ad SDK, written for this project; not the real SDK. */
package com.qq.e.comm.managers;

import com.qq.e.comm.util.StandInCreative;

import android.content.Context;

public final class GDTAdSdk {
    /** App id recorded by initWithoutStart. */
    static volatile String appId;

    private GDTAdSdk() {
    }

    public interface OnStartListener {
        void onStartSuccess();

        void onStartFailed(Exception e);
    }

    public static void initWithoutStart(Context context, String appId) {
        GDTAdSdk.appId = appId;
    }

    /** Posted on the main looper: fails when no non-blank app id was given to initWithoutStart. */
    public static void start(OnStartListener listener) {
        String id = appId;
        boolean ok = id != null && !id.trim().isEmpty();
        if (listener == null) {
            return;
        }
        StandInCreative.post(() -> {
            if (ok) {
                listener.onStartSuccess();
            } else {
                listener.onStartFailed(new IllegalStateException("app id is blank (stand-in)"));
            }
        });
    }
}
