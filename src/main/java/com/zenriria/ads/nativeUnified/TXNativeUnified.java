/*
 * Requests one native express ad through the ad SDK, keeps the first returned view, and later
 * attaches and renders it in a caller's container. load builds a new NativeExpressAD whose
 * anonymous listener sends events to NetWork, forwards them to the YFNativeUnifiedADListener, and
 * resolves the LoadCallback with the ad's eCPM or an AdError. A generation counter lets only the
 * newest load replace the stored view. show needs a successful load first, and recycle destroys
 * the stored view.
 */
package com.zenriria.ads.nativeUnified;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeExpressMediaListener;
import com.zenriria.ads.AdType;
import com.zenriria.ads.LoadCallback;
import com.zenriria.core.AdFlow;
import com.zenriria.listener.AdError;
import com.zenriria.listener.YFNativeUnifiedADListener;
import com.zenriria.network.NetWork;

import java.util.List;

public class TXNativeUnified {
    private final int advertisementKey = 9;
    private NativeExpressAD mTxAd;
    private NativeExpressADView mTxNativeExpressADView;//广告数据对象
    private YFNativeUnifiedADListener listener;
    /**
     * Incremented by every load; each SDK listener captures the value current at its own load, so
     * results from an older request can be told apart from the newest one, and volatile makes the
     * increment visible to callbacks on other threads.
     */
    private volatile int loadGeneration;
    private int eCpm;
    private int pmCode;
    private final String REMAKE = "tx_native_unified";
    private final String source = String.valueOf(AdType.TX.getAdvertisementKey());
    private String advertStr;

    public void load(Activity context, String adId, YFNativeUnifiedADListener listener, String advertStr, int pmCode, LoadCallback callback) {
        // Example: two calls to load give generations 1 and 2; if the first request's onADLoaded
        // arrives after the second call, 1 != 2, so its views are destroyed instead of stored.
        final int generation = ++loadGeneration;
        this.listener = listener;
        this.pmCode = pmCode;
        this.advertStr = advertStr;
        Point point = new Point();
        context.getWindowManager().getDefaultDisplay().getSize(point);
        // FULL_WIDTH and AUTO_HEIGHT ask for an ad as wide as its container, with the height left
        // to the SDK.
        mTxAd = new NativeExpressAD(context, new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT), adId, new NativeExpressAD.NativeExpressADListener() {
            // Per-load flag set on the first exposure; after that, a render failure no longer
            // fails the load callback.
            private boolean exposed;

            @Override
            public void onADLoaded(List<NativeExpressADView> adList) {
                // A null or empty list fails the callback with code 1 and sends no report.
                if (adList == null || adList.size() == 0) {
                    callback.loadFailed(new AdError(1, "广告数据为空"));
                    return;
                }
                // 已有更新的加载请求，丢弃本次结果
                if (generation != loadGeneration) {
                    // Stale results are still reported, then every returned view is destroyed, so
                    // the stored view and eCPM from the newer load stay untouched.
                    NetWork.reportSuccess(advertisementKey, 3, REMAKE, adId, source, advertStr);
                    for (NativeExpressADView ad : adList) {
                        ad.destroy();
                    }
                    return;
                }
                // The previous view is destroyed before it is replaced, so at most one loaded view
                // is held.
                if (mTxNativeExpressADView != null) {
                    mTxNativeExpressADView.destroy();
                }
                // Only the first view is kept, matching the count of 1 passed to loadAD.
                mTxNativeExpressADView = adList.get(0);
                eCpm = adList.get(0).getECPM();
                NetWork.reportSuccess(advertisementKey, 3, REMAKE, adId, source, advertStr);
                // The listener hears onLoaded before the callback receives the eCPM.
                listener.onLoaded();
                callback.loadSuccess(eCpm);
            }

            @Override
            public void onRenderSuccess(NativeExpressADView adView) {
            }

            @Override
            public void onRenderFail(NativeExpressADView adView) {
                // Only a failure of the currently stored view, before it has been exposed, fails
                // the load; failures of stale views or after exposure are ignored.
                if (adView == mTxNativeExpressADView && !exposed) {
                    callback.loadFailed(new AdError(214, "广告渲染失败"));
                }
            }

            @Override
            public void onADExposure(NativeExpressADView adView) {
                exposed = true;
                listener.onExposure();
                // The exposure report carries the eCPM and pmCode saved by the most recent load.
                NetWork.reportSuccess(advertisementKey, 0, REMAKE, adId, source, advertStr, eCpm, pmCode);
            }

            @Override
            public void onADClicked(NativeExpressADView adView) {
                listener.onClick();
                NetWork.reportSuccess(advertisementKey, 2, REMAKE, adId, source, advertStr);
            }

            @Override
            public void onADClosed(NativeExpressADView adView) {
                listener.onClose();
            }

            @Override
            public void onADLeftApplication(NativeExpressADView adView) {
            }

            @Override
            public void onNoAD(com.qq.e.comm.util.AdError adError) {
                // The SDK's error code and message go unchanged to both the report and the
                // callback.
                NetWork.reportFail(advertisementKey, 3, REMAKE, adId, source, advertStr, adError.getErrorCode(), adError.getErrorMsg());
                callback.loadFailed(new AdError(adError.getErrorCode(), adError.getErrorMsg()));
            }
        });
        // Sent before the request starts, so each load produces this report even if the SDK then
        // fails.
        NetWork.reportSuccess(advertisementKey, 1, REMAKE, adId, source, advertStr);
        mTxAd.loadAD(1);
    }

    // 回收资源
    public void recycle() {
        // Does nothing before a successful load; afterwards the view is destroyed and dropped, so
        // a later show needs a new load.
        if (mTxNativeExpressADView != null) {
            mTxNativeExpressADView.destroy();
            mTxNativeExpressADView = null;
        }
    }

    public void show(ViewGroup container) {
        // The container is made visible and cleared before the null check, so a show without a
        // loaded ad leaves it visible and empty.
        container.setVisibility(View.VISIBLE);
        container.removeAllViews();
        if (mTxNativeExpressADView == null) {
            // A missing ad is thrown to the caller as AdFlow.RouteFailed, not passed to the
            // listener.
            throw new AdFlow.RouteFailed(1, "广告尚未加载");
        }
        // 视频类广告
        if (mTxNativeExpressADView.getBoundData().getAdPatternType() == 2) {
            // Of these callbacks only onVideoCached does anything; the others are empty.
            mTxNativeExpressADView.setMediaListener(new NativeExpressMediaListener() {
                @Override
                public void onVideoInit(NativeExpressADView nativeExpressADView) {

                }

                @Override
                public void onVideoLoading(NativeExpressADView nativeExpressADView) {

                }

                @Override
                public void onVideoReady(NativeExpressADView nativeExpressADView, long videoDuration) {

                }

                @Override
                public void onVideoStart(NativeExpressADView nativeExpressADView) {

                }

                @Override
                public void onVideoPause(NativeExpressADView nativeExpressADView) {

                }

                @Override
                public void onVideoComplete(NativeExpressADView nativeExpressADView) {

                }

                @Override
                public void onVideoError(NativeExpressADView nativeExpressADView, com.qq.e.comm.util.AdError adError) {

                }

                @Override
                public void onVideoPageOpen(NativeExpressADView nativeExpressADView) {

                }

                @Override
                public void onVideoPageClose(NativeExpressADView nativeExpressADView) {

                }

                @Override
                public void onVideoCached(NativeExpressADView adView) {
                    // The view is already added below, and a view that still has a parent cannot
                    // be added again, so the container is emptied before the cached video view is
                    // added.
                    if (container.getChildCount() > 0) {
                        container.removeAllViews();
                    }
                    container.addView(adView);
                }
            });
            // Video preloading starts before the view is attached, so onVideoCached may arrive
            // once it is already in the container.
            mTxNativeExpressADView.preloadVideo();
            container.addView(mTxNativeExpressADView);
        } else {
            container.addView(mTxNativeExpressADView);
        }
        // Rendering runs after the view is attached in both branches; its outcome arrives through
        // onRenderSuccess or onRenderFail of the listener set in load.
        mTxNativeExpressADView.render();
    }
}
