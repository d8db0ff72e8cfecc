/*
 * Banner ad: routes the request through AdFlow with adTypes "2" and shows the GDT winner in the container.
 */
package com.zenriria.ads.banner;

import android.app.Activity;
import android.view.ViewGroup;

import com.zenriria.SdkEnv;
import com.zenriria.ads.AdType;
import com.zenriria.ads.LoadCallback;
import com.zenriria.ads.YFAdBuilder;
import com.zenriria.core.AdFlow;
import com.zenriria.listener.AdError;
import com.zenriria.listener.YFBannerAdListener;

/**
 * banner广告
 */
public class YFBannerAd {
    /**
     * This adTypes value is sent to AdFlow.start, and TXBannerAd uses the same number as its
     * report key.
     */
    private static final String AD_TYPES = "2";

    public YFBannerAd(YFAdBuilder builder, final Activity activity, final ViewGroup container, YFBannerAdListener listener) {
        // The listener is wrapped once, and that wrapped copy is what both TXBannerAd and the
        // error path call.
        final YFBannerAdListener guarded = SdkEnv.guard(YFBannerAdListener.class, listener);
        AdFlow.start(builder, AD_TYPES, new AdFlow.Adapters() {
            @Override
            public AdFlow.Adapter create(AdType type, final String codeId, final String advertStr, final int pmCode) {
                // Only TX gets an adapter; the factory returns null for CSJ, MS or any other type.
                if (type != AdType.TX) {
                    return null;
                }
                // Each adapter gets a fresh TXBannerAd, so its view and eCPM belong to that one
                // candidate.
                final TXBannerAd ad = new TXBannerAd();
                return new AdFlow.Adapter() {
                    @Override
                    public void load(LoadCallback callback) {
                        ad.load(activity, codeId, guarded, advertStr, pmCode, callback);
                    }

                    @Override
                    public void show() {
                        // The banner goes into the container captured by the constructor.
                        ad.show(container);
                    }
                };
            }
        }, new AdFlow.Errors() {
            @Override
            public void onError(AdError error) {
                // Flow-level errors reach the same wrapped listener that the banner's own events
                // use.
                guarded.onError(error);
            }
        });
    }
}
