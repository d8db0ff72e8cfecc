/*
 * Interstitial ad: routes the request through AdFlow with adTypes "3" and shows the GDT winner.
 */
package com.zenriria.ads.interstitial;

import android.app.Activity;

import com.zenriria.SdkEnv;
import com.zenriria.ads.AdType;
import com.zenriria.ads.LoadCallback;
import com.zenriria.ads.YFAdBuilder;
import com.zenriria.core.AdFlow;
import com.zenriria.listener.AdError;
import com.zenriria.listener.YFInterstitialAdListener;

/**
 * 插屏广告
 */
public class YFInterstitialAd {
    /**
     * This adTypes value is sent to AdFlow.start, and TXInterstitialAd uses the same number as its
     * report key.
     */
    private static final String AD_TYPES = "3";

    public YFInterstitialAd(YFAdBuilder builder, final Activity activity, YFInterstitialAdListener listener) {
        // The listener is wrapped once, and that wrapped copy is what both TXInterstitialAd and
        // the error path call.
        final YFInterstitialAdListener guarded = SdkEnv.guard(YFInterstitialAdListener.class, listener);
        AdFlow.start(builder, AD_TYPES, new AdFlow.Adapters() {
            @Override
            public AdFlow.Adapter create(AdType type, final String codeId, final String advertStr, final int pmCode) {
                // Only TX gets an adapter; the factory returns null for CSJ, MS or any other type.
                if (type != AdType.TX) {
                    return null;
                }
                // Each adapter gets a fresh TXInterstitialAd, so its ad object and eCPM belong to
                // that one candidate.
                final TXInterstitialAd ad = new TXInterstitialAd();
                return new AdFlow.Adapter() {
                    @Override
                    public void load(LoadCallback callback) {
                        ad.load(activity, codeId, guarded, advertStr, pmCode, callback);
                    }

                    @Override
                    public void show() {
                        // Showing needs no container, because the ad displays over the activity
                        // captured by the constructor.
                        ad.show();
                    }
                };
            }
        }, new AdFlow.Errors() {
            @Override
            public void onError(AdError error) {
                // Flow-level errors reach the same wrapped listener that the ad's own events use.
                guarded.onError(error);
            }
        });
    }
}
