/*
 * Loads a splash ad with SplashAdLoader, reads its eCPM, and shows it in a container, passing
 * click, exposure and close events on to a YFSplashAdListener. load must end in loadSuccess before
 * show or sendLoss is called, since both use mMsSplashAd, which is set in onAdReady. The request,
 * readiness, clicks, exposures and failures are each reported through NetWork under the ms_splash
 * tag.
 */
package com.zenriria.ads.splash;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.meishu.sdk.core.ad.MsAdSlot;
import com.meishu.sdk.core.ad.splash.ISplashAd;
import com.meishu.sdk.core.ad.splash.SplashAdEventListener;
import com.meishu.sdk.core.ad.splash.SplashAdLoader;
import com.meishu.sdk.core.loader.InteractionListener;
import com.meishu.sdk.core.utils.AdErrorInfo;
import com.zenriria.ads.AdType;
import com.zenriria.ads.LoadCallback;
import com.zenriria.core.Safe;
import com.zenriria.listener.AdError;
import com.zenriria.listener.YFSplashAdListener;
import com.zenriria.network.NetWork;
import com.zenriria.utils.UIUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class MSSplashAd {

    private ISplashAd mMsSplashAd;
    private View view;
    private final int advertisementKey = 1;
    private final String SDKFROM = "9";
    private final String REMAKE = "ms_splash";
    private final String source = String.valueOf(AdType.MS.getAdvertisementKey());
    private String advertStr;
    private int pmCode;
    /**
     * Whole-number eCPM read when the ad is ready. It is passed both to loadSuccess and to the
     * exposure report.
     */
    private int eCpm;

    public void load(Context context, String code, YFSplashAdListener listener, ViewGroup splashContainer, String advertStr, int pmCode, LoadCallback callback){
        this.advertStr = advertStr;
        this.pmCode = pmCode;
        int screenWidth = UIUtils.getScreenWidthInPx(context);
        int screenHeight = UIUtils.getScreenHeight(context);
        // The slot asks for a single ad at the full screen size in pixels, with the skip button
        // kept visible.
        MsAdSlot adSlot = new MsAdSlot.Builder()
                .setPid(code)
                .setFetchCount(1)
                .setWidth(screenWidth)
                .setHeight(screenHeight)
                .setIsHideSkipBtn(false)
                .build();

        // The loader gets the container passed to load and a 5 * 1000 timeout; loading starts only
        // when loadAd is called below.
        final SplashAdLoader splashAdLoader = new SplashAdLoader(context, splashContainer, adSlot, new SplashAdEventListener() {
            @Override
            public void onAdReady(final ISplashAd ad) {
                NetWork.reportSuccess(advertisementKey,3,REMAKE,code,source,advertStr);
                // Integer.parseInt accepts only whole numbers, so a price such as "12.5" throws
                // inside the Callable. For that case, Safe.call is given 0 as its second argument.
                eCpm = Safe.call(new Callable<Integer>() {
                    @Override
                    public Integer call() {
                        String ad_price = ad.getData().getEcpm();
                        return Integer.parseInt(ad_price);
                    }
                },0);

                mMsSplashAd = ad;
                // Interaction callbacks are attached before loadSuccess so that events from a
                // later show reach the listener.
                mMsSplashAd.setInteractionListener(new InteractionListener() {
                    @Override
                    public void onAdClicked() {
                        NetWork.reportSuccess(advertisementKey,2,REMAKE,code,source,advertStr);
                        listener.onClick();
                    }

                    @Override
                    public void onAdExposure() {
                        NetWork.reportSuccess(advertisementKey,0,REMAKE,code,source,advertStr,eCpm,pmCode);
                        listener.onExposure();
                    }

                    @Override
                    public void onAdClosed() {
                        listener.onClose();
                    }
                });
                callback.loadSuccess(eCpm);//请求成功
            }

            @Override
            public void onAdError(AdErrorInfo errorInfo) {
                NetWork.reportFail(advertisementKey,3,REMAKE,code,source,advertStr,errorInfo.getCode(),errorInfo.getMessage());
                callback.loadFailed(new AdError(errorInfo.getCode(),errorInfo.getMessage()));//请求失败
            }

        },5 * 1000);
        // The request report is sent after the loader is built and before loadAd, so it comes
        // ahead of any ready or error report.
        NetWork.reportSuccess(advertisementKey,1,REMAKE,code,source,advertStr);
        splashAdLoader.loadAd();
    }

    /**
     * Sends a loss notification with lossReason 1 and adnId 2. This needs a loaded ad, because
     * mMsSplashAd is set only in onAdReady.
     */
    public void sendLoss() {
        Map<String, Object> value = new HashMap<>();
        //竞败原因
        value.put("lossReason",1);
        //AdnId
        value.put("adnId",2);
        mMsSplashAd.sendLossNotification(value);
    }

    public void show(ViewGroup container){
        // The container is cleared and made visible, then the ad draws itself into it. This
        // container may differ from the one given to load.
        container.removeAllViews();
        container.setVisibility(View.VISIBLE);
        mMsSplashAd.showAd(container);
    }

}
