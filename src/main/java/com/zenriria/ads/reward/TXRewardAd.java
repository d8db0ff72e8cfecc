/*
 * Loads one GDT reward video and shows it full screen, forwarding its events to a
 * YFRewardAdListener and reporting each stage through NetWork under the tx_reward tag.
 */
package com.zenriria.ads.reward;

import android.app.Activity;

import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.zenriria.ads.AdType;
import com.zenriria.ads.LoadCallback;
import com.zenriria.listener.AdError;
import com.zenriria.listener.YFRewardAdListener;
import com.zenriria.network.NetWork;

import java.util.Map;

/**
 * One instance wraps one RewardVideoAD; load must run before show, since show dereferences the
 * mRewardAd that load assigns.
 */
public class TXRewardAd {
    private final int advertisementKey = 4;
    private final String REMAKE = "tx_reward";
    /**
     * The report source comes from AdType.TX's advertisement key and is sent as a string with
     * every report.
     */
    private final String source = String.valueOf(AdType.TX.getAdvertisementKey());
    private RewardVideoAD mRewardAd;
    /**
     * Set in onADLoad and reused by the exposure report, so exposure carries the same eCPM that
     * this load gave AdFlow.
     */
    private int eCpm;

    public void load(Activity context, String adId, YFRewardAdListener listener, String advertStr, int pmCode, LoadCallback callback) {
        // The listener is built before loadAD, so every SDK callback below closes over the adId,
        // advertStr and callback of this single load.
        mRewardAd = new RewardVideoAD(context, adId, new RewardVideoADListener() {
            @Override
            public void onADLoad() {
                // Read before anything else so AdFlow's bidding compares exactly the value that is
                // reported.
                eCpm = mRewardAd.getECPM();
                NetWork.reportSuccess(advertisementKey, 3, REMAKE, adId, source, advertStr);
                // The host hears onLoaded as soon as the SDK load completes, before AdFlow has
                // chosen a winner.
                listener.onLoaded();
                callback.loadSuccess(eCpm);
            }

            @Override
            public void onVideoCached() {
            }

            @Override
            public void onADShow() {
            }

            @Override
            public void onADExpose() {
                listener.onExposure();
                // Exposure is the only report here that carries ecpm and pmCode, pmCode being the
                // stage number AdFlow parsed for this candidate.
                NetWork.reportSuccess(advertisementKey, 0, REMAKE, adId, source, advertStr, eCpm, pmCode);
            }

            @Override
            public void onReward(Map<String, Object> map) {
                listener.onReward(map);
            }

            @Override
            public void onADClick() {
                listener.onClick();
                NetWork.reportSuccess(advertisementKey, 2, REMAKE, adId, source, advertStr);
            }

            @Override
            public void onVideoComplete() {
                listener.onVideoComplete();
            }

            @Override
            public void onADClose() {
                listener.onClose();
            }

            @Override
            public void onError(com.qq.e.comm.util.AdError adError) {
                // A failure is reported as a load result (comportment 3) and also handed to
                // AdFlow, which moves on to the next candidate or stage.
                NetWork.reportFail(advertisementKey, 3, REMAKE, adId, source, advertStr, adError.getErrorCode(), adError.getErrorMsg());
                callback.loadFailed(new AdError(adError.getErrorCode(), adError.getErrorMsg()));
            }
        });
        // The request report (comportment 1) is submitted before loadAD, so it comes ahead of any
        // load-result report for the same advertStr.
        NetWork.reportSuccess(advertisementKey, 1, REMAKE, adId, source, advertStr);
        mRewardAd.loadAD();
    }

    public void show() {
        mRewardAd.showAD();
    }
}
