/*
 * Splash ad: routes the request through AdFlow with adTypes "1" and shows the winner in the
 * container. CSJ and Meishu serve splash ads; a losing Meishu bid is sent the loss.
 */
package com.zenriria.ads.splash;

import android.app.Activity;
import android.view.ViewGroup;

import com.zenriria.SdkEnv;
import com.zenriria.ads.AdType;
import com.zenriria.ads.LoadCallback;
import com.zenriria.ads.ShowCallback;
import com.zenriria.ads.YFAdBuilder;
import com.zenriria.core.AdFlow;
import com.zenriria.listener.AdError;
import com.zenriria.listener.YFSplashAdListener;

/**
 * 开屏广告
 */
public class YFSplashAd {
    /**
     * Must match the ad space's getAdTypes(); otherwise AdFlow reports error 200.
     */
    private static final String AD_TYPES = "1";

    public YFSplashAd(YFAdBuilder builder, final Activity activity, final ViewGroup container, YFSplashAdListener listener) {
        final YFSplashAdListener guarded = SdkEnv.guard(YFSplashAdListener.class, listener);
        AdFlow.start(builder, AD_TYPES, new AdFlow.Adapters() {
            @Override
            public AdFlow.Adapter create(AdType type, final String codeId, final String advertStr, final int pmCode) {
                // CSJ and MS each get an adapter; every other type falls through to null and
                // AdFlow skips it.
                if (type == AdType.CSJ) {
                    final CSJSplashAd ad = new CSJSplashAd();
                    return new AdFlow.Adapter() {
                        @Override
                        public void load(LoadCallback callback) {
                            // The CSJ load does not receive the container; the container is passed
                            // only at show time.
                            ad.load(activity, codeId, guarded, advertStr, pmCode, callback);
                        }

                        @Override
                        public void show() {
                            // onLoaded reaches the host only for the winner and only at show time,
                            // right before the ad is placed in the container.
                            guarded.onLoaded();
                            // The eCPM handed to this ShowCallback is ignored.
                            ad.show(container, new ShowCallback() {
                                @Override
                                public void showSuccess(int ecpm) {
                                }
                            });
                        }
                    };
                }
                if (type == AdType.MS) {
                    final MSSplashAd ad = new MSSplashAd();
                    return new AdFlow.Adapter() {
                        @Override
                        public void load(LoadCallback callback) {
                            // Unlike CSJ, the MS ad receives the container during load.
                            ad.load(activity, codeId, guarded, container, advertStr, pmCode, callback);
                        }

                        @Override
                        public void show() {
                            guarded.onLoaded();
                            ad.show(container);
                        }

                        // Overrides the default no-op lose(); AdFlow calls it only for an MS
                        // candidate that loaded in a BIDDING stage but did not win, so the loss is
                        // sent.
                        @Override
                        public void lose() {
                            ad.sendLoss();
                        }
                    };
                }
                return null;
            }
        }, new AdFlow.Errors() {
            @Override
            public void onError(AdError error) {
                // Validation, no-fill and internal errors from AdFlow all arrive here.
                guarded.onError(error);
            }
        });
    }
}
