/* Stand-in for the Meishu (com.meishu.sdk) ad SDK, written for this project; not the real SDK. */
package com.meishu.sdk.core.ad.splash;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.meishu.sdk.core.ad.MsAdSlot;
import com.meishu.sdk.core.utils.AdErrorInfo;

public class SplashAdLoader {
    private final Context context;
    private final MsAdSlot slot;
    private final SplashAdEventListener listener;

    /** The container and timeout are accepted and ignored; the ad is placed by ISplashAd.showAd. */
    public SplashAdLoader(Context context, ViewGroup container, MsAdSlot slot, SplashAdEventListener listener, int timeoutMs) {
        this.context = context;
        this.slot = slot;
        this.listener = listener;
    }

    /** Posted: a pid starting with "nofill" gets onAdError(2001); otherwise onAdReady. */
    public void loadAd() {
        String pid = slot == null ? null : slot.getPid();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (pid != null && pid.startsWith("nofill")) {
                listener.onAdError(new AdErrorInfo(2001, "no ad (stand-in)"));
            } else {
                listener.onAdReady(new StandInSplashAd(context, pid));
            }
        });
    }
}
