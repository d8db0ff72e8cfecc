/*
 * Builds a short-video content page from stored ad-space configuration and hands its Fragment to
 * the caller. The constructor wraps the listener with SdkEnv.guard and runs prepare, which checks
 * the ad ID, SDK initialisation, the configured ad type and upstream readiness before init loads
 * the page with the scene ID taken from the first stage's source3. The finished flag lets the
 * listener get at most one outcome, either onError through fail or onComplete. The remaining
 * public methods forward to the loaded page and do nothing, or return false or null, when no page
 * was loaded.
 */
package com.zenriria.ads.shortVideo;

import android.app.Activity;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsContentPage;
import com.kwad.sdk.api.KsScene;
import com.zenriria.DataUtils;
import com.zenriria.SdkEnv;
import com.zenriria.ads.AdType;
import com.zenriria.ads.YFAdBuilder;
import com.zenriria.core.AdFlow;
import com.zenriria.listener.AdError;
import com.zenriria.listener.YFKsContentPageAdListener;
import com.zenriria.network.NetWork;
import com.zenriria.network.bean.DataBean;
import com.zenriria.utils.AdUtils;

import java.util.List;

/**
 * 快手短视频
 *
 */
public class YFKsContentPage {
    private String adId;
    private Activity mActivity;
    private YFKsContentPageAdListener adListener;
    /**
     * Set once onError or onComplete has been delivered, blocking any further outcome.
     */
    private boolean finished;
    private static final String REMAKE = "KsContentPageAD";
    private KsContentPage ksContentPage;
    /**
     * Compared with the configured ad type in prepare and parsed to an int when reporting.
     */
    final String advertisementKey = "8";
    private boolean permissionFlag;
    private DataBean.AdSpaceListDTO adSpaceListDTO;
    private int coefficients;
    private List<DataBean.AdSpaceListDTO.ThirdStageDTO> thirdStageDTO;
    private Long id;
    private DataBean.AdSpaceListDTO.FirstStageDTO firstStageDTO;
    private DataBean.AdSpaceListDTO.SecondStageDTO secondStageDTO;

    public YFKsContentPage(YFAdBuilder builder, Activity activity, YFKsContentPageAdListener adListener) {
        mActivity = activity;
        // All later callbacks go through the wrapped listener, not the caller's original instance.
        this.adListener = SdkEnv.guard(YFKsContentPageAdListener.class, adListener);
        try {
            prepare(builder);
        } catch (Throwable e) {
            // Any Throwable from prepare or init, including a non-numeric scene ID, becomes an
            // internal error; it is dropped if an outcome was already delivered.
            fail(SdkEnv.internalError("YFKsContentPage", e));
        }
    }

    private void fail(AdError error) {
        if (finished) {
            return;
        }
        finished = true;
        adListener.onError(error);
    }

    private void init() {
        // Without a first stage or a non-empty source3 there is no scene ID, and the load fails
        // with 1001.
        if (adSpaceListDTO.getFirstStage() != null && !TextUtils.isEmpty(adSpaceListDTO.getFirstStage().getSource3())) {
            KsScene scene = new KsScene.Builder(Long.parseLong(adSpaceListDTO.getFirstStage().getSource3())).build();
            // A missing load manager is treated like an empty page and fails with 214.
            ksContentPage = KsAdSDK.getLoadManager() == null ? null : KsAdSDK.getLoadManager().loadContentPage(scene);
            if (ksContentPage == null) {
                fail(new AdError(214, "上游返回的广告数据为空"));
                return;
            }
            ksContentPage.setPageListener(new KsContentPage.PageListener() {
                @Override
                public void onPageEnter(KsContentPage.ContentItem contentItem) {
                    YFKsContentPage.this.adListener.onPageEnter(contentItem);
                    // Only material types 2 and 3 are reported; every type is forwarded to the
                    // listener.
                    switch (contentItem.materialType) {
                        case 2:
                        case 3:
                            // adId is passed both as the ad ID and as the last argument.
                            NetWork.reportSuccess(Integer.parseInt(advertisementKey), 0, REMAKE, adId, String.valueOf(AdType.KS.getAdvertisementKey()), adId);
                            break;
                    }
                }

                @Override
                public void onPageLeave(KsContentPage.ContentItem contentItem) {
                    YFKsContentPage.this.adListener.onPageLeave(contentItem);
                }

                @Override
                public void onPagePause(KsContentPage.ContentItem contentItem) {
                    YFKsContentPage.this.adListener.onPagePause(contentItem);
                }

                @Override
                public void onPageResume(KsContentPage.ContentItem contentItem) {
                    YFKsContentPage.this.adListener.onPageResume(contentItem);
                }
            });
            // The fragment is taken after the page listener is attached, so page events from it
            // reach adListener.
            Fragment fragment = ksContentPage.getFragment();
            if (!finished) {
                finished = true;
                adListener.onComplete(fragment);
            }
        } else {
            fail(new AdError(1001, "获取该广告配置失败"));
            return;
        }
    }

    private void prepare(YFAdBuilder builder) {
        // Each check fails with its own code and stops, so init runs only when all of them pass.
        if (builder == null || TextUtils.isEmpty(builder.getAdId())) {
            fail(new AdError(200, "广告位ID不能为空"));
            return;
        }
        adId = builder.getAdId();
        if (!AdUtils.isIsInit()) {
            fail(new AdError(201, "请先初始化"));
            return;
        }
        adSpaceListDTO = DataUtils.getInstance().getAdSpaceList(adId);
        // The configuration must exist and its ad type must equal advertisementKey, otherwise the
        // ad ID is not set up for this ad kind.
        if (adSpaceListDTO == null || !advertisementKey.equals(adSpaceListDTO.getAdTypes())) {
            fail(new AdError(200, "读取广告类型出错，请检查该广告位是否与广告对应"));
            return;
        }
        firstStageDTO = adSpaceListDTO.getFirstStage();
        secondStageDTO = adSpaceListDTO.getSecondStage();
        thirdStageDTO = adSpaceListDTO.getThirdStage();
        coefficients = adSpaceListDTO.getCoefficients();
        permissionFlag = adSpaceListDTO.getPermissionFlag() == 1;
        // Readiness is checked after the configuration fields are stored, so those fields are set
        // even when this check fails.
        if (!SdkEnv.isReady(AdType.KS.getAdvertisementKey())) {
            fail(new AdError(210, "上游未就绪（" + AdFlow.nameOf(AdType.KS) + "）"));
            return;
        }
        init();
    }

    public void addExternalViewControlListener(KsContentPage.ExternalViewControlListener listener) {
        if (ksContentPage != null && listener != null) {
            ksContentPage.setExternalViewControlListener(listener);
        }
    }

    public boolean addPageLeaveClickListener(KsContentPage.KsPageLeaveClickListener listener) {
        if (ksContentPage != null && listener != null) {
            // Returns the page's own result; false when there is no page or no listener.
            return ksContentPage.onPageLeaveIntercept(listener);
        }
        return false;
    }

    public void addPageLoadListener(KsContentPage.OnPageLoadListener listener) {
        if (ksContentPage != null && listener != null) {
            ksContentPage.addPageLoadListener(listener);
        }
    }

    public void addShareListener(KsContentPage.KsShareListener listener) {
        if (ksContentPage != null && listener != null) {
            ksContentPage.setShareListener(listener);
        }
    }

    public void addVideoListener(KsContentPage.VideoListener listener) {
        if (ksContentPage != null && listener != null) {
            ksContentPage.setVideoListener(listener);
        }
    }

    public Fragment getFragment() {
        if (ksContentPage != null) {
            return ksContentPage.getFragment();
        }
        return null;
    }

    /**
     * 移除页面监听
     */
    public void recycleView() {
        if (ksContentPage != null) {
            // Clearing the page listener stops forwarding page events to adListener, but the page
            // itself stays loaded.
            ksContentPage.setPageListener(null);
        }
    }

    /**
     * 刷新信息流
     */
    public void tryToRefresh() {
        if (ksContentPage != null) {
            ksContentPage.tryToRefresh();
        }
    }
}
