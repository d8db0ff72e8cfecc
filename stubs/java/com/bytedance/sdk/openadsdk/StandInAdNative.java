/* Stand-in for the CSJ (Pangle / bytedance) ad SDK, written for this project; not the real SDK. */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

/** What TTAdManager.createAdNative returns. */
final class StandInAdNative implements TTAdNative {
    private final Context context;

    StandInAdNative(Context context) {
        this.context = context;
    }

    /** A code id starting with "nofill" gets onSplashLoadFail(40001); otherwise load then render success. */
    @Override
    public void loadSplashAd(AdSlot adSlot, CSJSplashAdListener listener, int timeout) {
        String codeId = adSlot == null ? null : adSlot.getCodeId();
        StandInCreative.post(() -> {
            if (StandInCreative.isNoFill(codeId)) {
                listener.onSplashLoadFail(new CSJAdError(40001, "no ad (stand-in)"));
                return;
            }
            CSJSplashAd ad = new StandInSplashAd(context, codeId);
            listener.onSplashLoadSuccess(ad);
            listener.onSplashRenderSuccess(ad);
        });
    }
}
