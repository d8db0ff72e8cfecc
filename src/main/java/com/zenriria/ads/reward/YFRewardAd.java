/*
 * Reward video ad: routes the request through AdFlow with adTypes "4" and shows the GDT winner.
 */
package com.zenriria.ads.reward;

import android.app.Activity;

import com.zenriria.SdkEnv;
import com.zenriria.ads.AdType;
import com.zenriria.ads.LoadCallback;
import com.zenriria.ads.YFAdBuilder;
import com.zenriria.core.AdFlow;
import com.zenriria.listener.AdError;
import com.zenriria.listener.YFRewardAdListener;

/**
 * 激励视频广告
 */
public class YFRewardAd {
    /**
     * Compared with the ad space's getAdTypes(); a space configured for another format ends with
     * error 200.
     */
    private static final String AD_TYPES = "4";

    public YFRewardAd(YFAdBuilder builder, final Activity activity, YFRewardAdListener listener) {
        // AdFlow's errors and every TXRewardAd event go to this wrapped listener.
        final YFRewardAdListener guarded = SdkEnv.guard(YFRewardAdListener.class, listener);
        AdFlow.start(builder, AD_TYPES, new AdFlow.Adapters() {
            @Override
            public AdFlow.Adapter create(AdType type, final String codeId, final String advertStr, final int pmCode) {
                // Only TX candidates are served; other sources yield null and AdFlow drops them
                // before loading.
                if (type != AdType.TX) {
                    return null;
                }
                // A fresh TXRewardAd per candidate keeps each candidate's RewardVideoAD and eCPM
                // apart.
                final TXRewardAd ad = new TXRewardAd();
                return new AdFlow.Adapter() {
                    @Override
                    public void load(LoadCallback callback) {
                        ad.load(activity, codeId, guarded, advertStr, pmCode, callback);
                    }

                    @Override
                    public void show() {
                        // Called only for the winning candidate, after AdFlow has marked the route
                        // finished.
                        ad.show();
                    }
                };
            }
        }, new AdFlow.Errors() {
            @Override
            public void onError(AdError error) {
                guarded.onError(error);
            }
        });
    }
}
