/* Stand-in for the CSJ (Pangle / bytedance) ad SDK, written for this project; not the real SDK. */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

/**
 * The loaded splash: its eCPM is the code id's trailing digits ("0" without any). Attaching its
 * view fires onSplashAdShow once, a click fires onSplashAdClick.
 */
final class StandInSplashAd implements CSJSplashAd {
    private final View view;
    private final MediationBaseManager manager;
    private volatile SplashAdListener listener;

    StandInSplashAd(Context context, String codeId) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)$").matcher(codeId == null ? "" : codeId);
        MediationAdEcpmInfo info = new MediationAdEcpmInfo("csj-stand-in", codeId, m.find() ? m.group(1) : "0");
        manager = () -> info;
        view = StandInCreative.create(context, () -> {
            SplashAdListener l = listener;
            if (l != null) {
                l.onSplashAdClick(this);
            }
        }, () -> {
            SplashAdListener l = listener;
            if (l != null) {
                l.onSplashAdShow(this);
            }
        });
    }

    @Override
    public void setSplashAdListener(SplashAdListener listener) {
        this.listener = listener;
    }

    @Override
    public View getSplashView() {
        return view;
    }

    @Override
    public MediationBaseManager getMediationManager() {
        return manager;
    }
}
