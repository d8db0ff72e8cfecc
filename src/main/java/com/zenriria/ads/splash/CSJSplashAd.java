/*
 * Loads a splash ad through TTAdSdk, keeps the rendered ad, then places its view in a container
 * and forwards click, close and exposure events to a YFSplashAdListener. load must end in
 * loadSuccess before show is called, because show uses mSplashAd, which only a successful render
 * sets. Each stage is reported through NetWork with the csj_splash tag, ad id, source and
 * advertStr. The ecpm field links the two phases: it starts at 0 and is filled from the mediation
 * manager only when the ad is shown.
 */
package com.zenriria.ads.splash;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;
import com.zenriria.ads.AdType;
import com.zenriria.ads.LoadCallback;
import com.zenriria.ads.ShowCallback;
import com.zenriria.listener.AdError;
import com.zenriria.listener.YFSplashAdListener;
import com.zenriria.network.NetWork;
import com.zenriria.utils.UIUtils;

import java.util.Objects;

public class CSJSplashAd {

    /**
     * Set only in onSplashRenderSuccess with a non-null ad, and show dereferences it directly.
     */
    com.bytedance.sdk.openadsdk.CSJSplashAd mSplashAd;

    private YFSplashAdListener listener;
    private String advertStr;
    private  String adId;
    private final int advertisementKey = 1;
    private int pmCode;
    /**
     * Whole-number eCPM. loadSuccess receives whatever it holds at render time, which is 0 until a
     * show has parsed a value.
     */
    private int ecpm = 0;
    private  TTAdNative mTTSplashAD;
    private final String REMAKE = "csj_splash";
    private final String source = String.valueOf(AdType.CSJ.getAdvertisementKey());

    public void load(Context context, String code, YFSplashAdListener listener,String advertStr,int pmCode, LoadCallback callback){
        this.advertStr = advertStr;
        this.listener = listener;
        this.adId = code;
        this.pmCode = pmCode;
        float screenWidthDp = UIUtils.getScreenWidthDp(context);
        int screenWidth = UIUtils.getScreenWidthInPx(context);
        int screenHeight = UIUtils.getScreenHeight(context);
        float screenHeightDp = UIUtils.px2dip(context,screenHeight);
        // The express size is in dp, with the height converted from pixels by px2dip, while the
        // image size uses raw pixel values.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(code)
                .setExpressViewAcceptedSize(screenWidthDp, screenHeightDp) //期望模板广告view的size,单位dp
                .setImageAcceptedSize(screenWidth, screenHeight)
                .build();

        mTTSplashAD = TTAdSdk.getAdManager().createAdNative(context);
        NetWork.reportSuccess(advertisementKey,1,REMAKE,adId,source,advertStr);
        // onSplashLoadSuccess does nothing because the result is delivered only once the splash
        // has rendered. The trailing 3000 is the load timeout.
        mTTSplashAD.loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener() {
            @Override
            public void onSplashLoadSuccess(com.bytedance.sdk.openadsdk.CSJSplashAd csjSplashAd) {
            }

            @Override
            public void onSplashLoadFail(CSJAdError adError) {
                callback.loadFailed(new AdError(adError.getCode(),adError.getMsg()));
                // Only load failures are reported to NetWork; a render failure reaches the
                // callback alone.
                NetWork.reportFail(advertisementKey,3,REMAKE,adId,source,advertStr,adError.getCode(),adError.getMsg());
            }

            @Override
            public void onSplashRenderSuccess(com.bytedance.sdk.openadsdk.CSJSplashAd csjSplashAd) {
                NetWork.reportSuccess(advertisementKey,3,REMAKE,adId,source,advertStr);
                // A render success without an ad object becomes error 214 rather than a success.
                if(csjSplashAd == null) {
                    callback.loadFailed(new AdError(214, "上游返回的广告数据为空"));
                }else {
                    mSplashAd = csjSplashAd;
                    callback.loadSuccess(ecpm);
                }
            }
            @Override
            public void onSplashRenderFail(com.bytedance.sdk.openadsdk.CSJSplashAd csjSplashAd, CSJAdError adError) {
                // When the SDK supplies no error object, the same 214 code is used as for an empty
                // ad.
                if (adError!=null){
                    callback.loadFailed(new AdError(adError.getCode(),adError.getMsg()));
                }else {
                    callback.loadFailed(new AdError(214, "上游返回的广告数据为空"));
                }
            }
        }, 3000);// 设置超时时间
    }

    public void show(ViewGroup container, ShowCallback callback){
        // The listener is attached before the view is added at the end, so its callbacks are in
        // place when the splash appears.
        mSplashAd.setSplashAdListener(new com.bytedance.sdk.openadsdk.CSJSplashAd.SplashAdListener() {
            @Override
            public void onSplashAdClick(com.bytedance.sdk.openadsdk.CSJSplashAd csjSplashAd) {
                listener.onClick();
                NetWork.reportSuccess(advertisementKey,2,REMAKE,adId,source,advertStr);
            }

            @Override
            public void onSplashAdClose(com.bytedance.sdk.openadsdk.CSJSplashAd csjSplashAd, int closeType) {
                listener.onClose();
            }

            @Override
            public void onSplashAdShow(com.bytedance.sdk.openadsdk.CSJSplashAd csjSplashAd) {
                // showSuccess is called only when a mediation manager exists; the exposure report
                // below is sent either way.
                MediationBaseManager manager = mSplashAd.getMediationManager();
                if(manager!=null){
                    MediationAdEcpmInfo info = manager.getShowEcpm();
                    info.toString();
                    logEcpmInfo(info);
                    if(info.getEcpm() !=null &&!info.getEcpm().equals("")){
                        // The eCPM string is parsed as a float and truncated, so "12.5" becomes
                        // 12. A null or empty string leaves the previous ecpm unchanged.
                        ecpm = (int) Float.parseFloat(info.getEcpm());
                    }
                    callback.showSuccess(ecpm);
                }
                listener.onExposure();
                // Of all the reports in this class, only the exposure report carries ecpm and
                // pmCode.
                NetWork.reportSuccess(advertisementKey,0,REMAKE,adId,source,advertStr,ecpm,pmCode);
            }
        });
        View view = mSplashAd.getSplashView();
        // The container is emptied so that only the splash view remains, and it is forced visible
        // in case it was hidden.
        container.removeAllViews();
        container.setVisibility(View.VISIBLE);
        container.addView(view);
    }

    public static void logEcpmInfo(MediationAdEcpmInfo info) {
        // Reads every field of the ecpm info; the values are not kept
        info.getSdkName();
        info.getCustomSdkName();
        info.getSlotId();
        info.getEcpm();
        info.getReqBiddingType();
        info.getErrorMsg();
        info.getRequestId();
        info.getRitType();
        info.getAbTestId();
        info.getScenarioId();
        info.getSegmentId();
        info.getChannel();
        info.getSubChannel();
        Objects.toString(info.getCustomData());
    }

}
