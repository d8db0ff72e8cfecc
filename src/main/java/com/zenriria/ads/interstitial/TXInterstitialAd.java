/*
 * Loads one GDT interstitial and shows it over the activity, forwarding its events to a
 * YFInterstitialAdListener and reporting each stage through NetWork under the tx_interstitial tag.
 */
package com.zenriria.ads.interstitial;

import android.app.Activity;

import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.zenriria.ads.AdType;
import com.zenriria.ads.LoadCallback;
import com.zenriria.listener.AdError;
import com.zenriria.listener.YFInterstitialAdListener;
import com.zenriria.network.NetWork;

/**
 * Each instance handles one interstitial, and load must run before show, because show calls the ad
 * object that load creates.
 */
public class TXInterstitialAd {
    /**
     * The report key 3 matches YFInterstitialAd's adTypes value; source is TX's slot number, 2, as
     * text.
     */
    private final int advertisementKey = 3;
    private final String REMAKE = "tx_interstitial";
    private final String source = String.valueOf(AdType.TX.getAdvertisementKey());
    private UnifiedInterstitialAD mInterstitialAd;
    private int eCpm;

    public void load(Activity context, String adId, YFInterstitialAdListener listener, String advertStr, int pmCode, LoadCallback callback) {
        // The listener refers to mInterstitialAd, which is assigned before loadAD starts the
        // request.
        mInterstitialAd = new UnifiedInterstitialAD(context, adId, new UnifiedInterstitialADListener() {
            @Override
            public void onADReceive() {
                // The eCPM taken here is reused by the exposure report, and the host hears
                // onLoaded before the flow receives the eCPM.
                eCpm = mInterstitialAd.getECPM();
                NetWork.reportSuccess(advertisementKey, 3, REMAKE, adId, source, advertStr);
                listener.onLoaded();
                callback.loadSuccess(eCpm);
            }

            // Video caching, opening, leaving the app and render success are ignored here: none of
            // them is forwarded or reported.
            @Override
            public void onVideoCached() {
            }

            @Override
            public void onNoAD(com.qq.e.comm.util.AdError adError) {
                // No fill is reported with the same second argument as a receive, plus the
                // upstream error, and the load then fails with that code and message.
                NetWork.reportFail(advertisementKey, 3, REMAKE, adId, source, advertStr, adError.getErrorCode(), adError.getErrorMsg());
                callback.loadFailed(new AdError(adError.getErrorCode(), adError.getErrorMsg()));
            }

            @Override
            public void onADOpened() {
            }

            @Override
            public void onADExposure() {
                listener.onExposure();
                // The exposure report is the only one that carries the eCPM and pmCode.
                NetWork.reportSuccess(advertisementKey, 0, REMAKE, adId, source, advertStr, eCpm, pmCode);
            }

            @Override
            public void onADClicked() {
                listener.onClick();
                NetWork.reportSuccess(advertisementKey, 2, REMAKE, adId, source, advertStr);
            }

            @Override
            public void onADLeftApplication() {
            }

            @Override
            public void onADClosed() {
                // Closing is forwarded to the host without any report.
                listener.onClose();
            }

            @Override
            public void onRenderSuccess() {
            }

            @Override
            public void onRenderFail() {
                // A render failure fails the load with a fixed code and a local message; unlike no
                // fill, it sends no report.
                callback.loadFailed(new AdError(214, "广告渲染失败"));
            }
        });
        // The request report comes before loadAD, so it precedes any outcome report.
        NetWork.reportSuccess(advertisementKey, 1, REMAKE, adId, source, advertStr);
        mInterstitialAd.loadAD();
    }

    public void show() {
        // The ad shows over the activity passed to load, so load must already have run.
        mInterstitialAd.show();
    }
}
