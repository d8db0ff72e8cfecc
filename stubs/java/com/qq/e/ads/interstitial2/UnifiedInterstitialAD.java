/* Stand-in for the GDT (Tencent Youlianghui, com.qq.e) ad SDK, written for this project; not the real SDK. */
package com.qq.e.ads.interstitial2;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdError;
import com.qq.e.comm.util.StandInCreative;

/**
 * loadAD posts onNoAD(5004) for a "nofill" pos id, else onADReceive then onRenderSuccess. show puts
 * a centred 600x600 px placeholder on the activity, posts onADOpened and onADExposure, and after
 * 1000 ms removes it and posts onADClosed. Each load allows one show; show without a loaded ad
 * posts onNoAD(4014).
 */
public class UnifiedInterstitialAD {
    private final Activity activity;
    private final String posId;
    private final UnifiedInterstitialADListener listener;
    private boolean loaded;
    private boolean destroyed;
    private View shown;
    private Runnable closer;

    public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener) {
        this.activity = activity;
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        StandInCreative.post(() -> {
            if (destroyed) {
                return;
            }
            if (StandInCreative.isNoFill(posId)) {
                listener.onNoAD(StandInCreative.noAd());
                return;
            }
            loaded = true;
            listener.onADReceive();
            listener.onRenderSuccess();
        });
    }

    public void show() {
        StandInCreative.post(() -> {
            if (destroyed) {
                return;
            }
            if (!loaded) {
                listener.onNoAD(new AdError(4014, "ad not loaded (stand-in)"));
                return;
            }
            loaded = false;
            View view = StandInCreative.create(activity, listener::onADClicked);
            activity.addContentView(view, new FrameLayout.LayoutParams(600, 600, Gravity.CENTER));
            shown = view;
            StandInCreative.post(() -> {
                listener.onADOpened();
                listener.onADExposure();
            });
            closer = () -> {
                closer = null;
                shown = null;
                StandInCreative.removeFromParent(view);
                StandInCreative.post(listener::onADClosed);
            };
            StandInCreative.postDelayed(closer, 1000);
        });
    }

    public int getECPM() {
        return 0;
    }

    /** Removes a showing placeholder without a close callback. */
    public void destroy() {
        destroyed = true;
        if (closer != null) {
            StandInCreative.cancel(closer);
            closer = null;
        }
        StandInCreative.removeFromParent(shown);
        shown = null;
    }
}
