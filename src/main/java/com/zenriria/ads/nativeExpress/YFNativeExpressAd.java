/*
 * Native express ad: routes the request through AdFlow with adTypes "5" and shows the GDT winner in the container.
 */
package com.zenriria.ads.nativeExpress;

import android.app.Activity;
import android.view.ViewGroup;

import com.zenriria.SdkEnv;
import com.zenriria.ads.AdType;
import com.zenriria.ads.LoadCallback;
import com.zenriria.ads.YFAdBuilder;
import com.zenriria.core.AdFlow;
import com.zenriria.listener.AdError;
import com.zenriria.listener.YFNativeAdListener;
import com.zenriria.ads.nativeUnified.TXNativeUnified;

/**
 * 模板信息流广告
 */
public class YFNativeExpressAd {
    /**
     * This adTypes value is sent to AdFlow.start for native express requests.
     */
    private static final String AD_TYPES = "5";

    public YFNativeExpressAd(YFAdBuilder builder, final Activity activity, final ViewGroup container, YFNativeAdListener listener) {
        // The listener is wrapped once, and that wrapped copy is what both TXNativeUnified and the
        // error path call.
        final YFNativeAdListener guarded = SdkEnv.guard(YFNativeAdListener.class, listener);
        AdFlow.start(builder, AD_TYPES, new AdFlow.Adapters() {
            @Override
            public AdFlow.Adapter create(AdType type, final String codeId, final String advertStr, final int pmCode) {
                // Only TX gets an adapter; the factory returns null for CSJ, MS or any other type.
                if (type != AdType.TX) {
                    return null;
                }
                // Each adapter gets its own TXNativeUnified, so the state of one candidate never
                // mixes with another's.
                final TXNativeUnified ad = new TXNativeUnified();
                return new AdFlow.Adapter() {
                    @Override
                    public void load(LoadCallback callback) {
                        ad.load(activity, codeId, guarded, advertStr, pmCode, callback);
                    }

                    @Override
                    public void show() {
                        // The loaded ad goes into the container captured by the constructor.
                        ad.show(container);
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
