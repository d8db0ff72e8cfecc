/*
 * Loads one GDT banner and later places it in a container, forwarding its events to a
 * YFBannerAdListener and reporting each stage through NetWork under the tx_banner tag.
 */
package com.zenriria.ads.banner;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.zenriria.ads.AdType;
import com.zenriria.ads.LoadCallback;
import com.zenriria.listener.AdError;
import com.zenriria.listener.YFBannerAdListener;
import com.zenriria.network.NetWork;

/**
 * Each instance handles one banner, and load must run before show, because show adds the view that
 * load created.
 */
public class TXBannerAd {
    /**
     * The report key matches YFBannerAd's adTypes value, and it is the first argument of every
     * report this class sends; source is TX's slot number, 2, as text.
     */
    private final int advertisementKey = 2;
    private final String REMAKE = "tx_banner";
    private final String source = String.valueOf(AdType.TX.getAdvertisementKey());
    private UnifiedBannerView mBannerView;
    /**
     * eCpm stays 0 until onADReceive sets it, and the exposure report reuses it.
     */
    private int eCpm;

    public void load(Activity context, String adId, YFBannerAdListener listener, String advertStr, int pmCode, LoadCallback callback) {
        // onADReceive reads mBannerView; the field is already assigned at that point, because
        // loadAD runs only after the constructor returns.
        mBannerView = new UnifiedBannerView(context, adId, new UnifiedBannerADListener() {
            @Override
            public void onNoAD(com.qq.e.comm.util.AdError adError) {
                // No fill is reported with the same second argument as a successful receive, plus
                // the upstream error, and the flow then gets an AdError with that same code and
                // message.
                NetWork.reportFail(advertisementKey, 3, REMAKE, adId, source, advertStr, adError.getErrorCode(), adError.getErrorMsg());
                callback.loadFailed(new AdError(adError.getErrorCode(), adError.getErrorMsg()));
            }

            @Override
            public void onADReceive() {
                eCpm = mBannerView.getECPM();
                NetWork.reportSuccess(advertisementKey, 3, REMAKE, adId, source, advertStr);
                // The host hears onLoaded before the flow receives the eCPM.
                listener.onLoaded();
                callback.loadSuccess(eCpm);
            }

            @Override
            public void onADExposure() {
                listener.onExposure();
                // The exposure report is the only one that carries the eCPM and pmCode.
                NetWork.reportSuccess(advertisementKey, 0, REMAKE, adId, source, advertStr, eCpm, pmCode);
            }

            @Override
            public void onADClosed() {
                // Closing is forwarded to the host without any report.
                listener.onClose();
            }

            @Override
            public void onADClicked() {
                listener.onClick();
                NetWork.reportSuccess(advertisementKey, 2, REMAKE, adId, source, advertStr);
            }

            @Override
            public void onADLeftApplication() {
            }
        });
        // This report is sent before loadAD, so it comes ahead of any outcome report for the same
        // request.
        NetWork.reportSuccess(advertisementKey, 1, REMAKE, adId, source, advertStr);
        mBannerView.loadAD();
    }

    public void show(ViewGroup container) {
        container.setVisibility(View.VISIBLE);
        // The container is cleared first, so repeated shows leave this banner as its only child.
        container.removeAllViews();
        container.addView(mBannerView);
    }
}
