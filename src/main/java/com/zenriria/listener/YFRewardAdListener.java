/*
 * Reward video callbacks; TXRewardAd passes onReward the SDK's reward map unchanged.
 */
package com.zenriria.listener;

import java.util.Map;

/**
 * 激励视频事件回调。
 */
public interface YFRewardAdListener {
    void onLoaded();

    void onExposure();

    void onClick();

    void onClose();

    void onError(AdError error);

    void onReward(Map<String, Object> map);

    void onVideoComplete();
}
