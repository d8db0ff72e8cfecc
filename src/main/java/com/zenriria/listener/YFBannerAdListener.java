/*
 * Host callbacks for a banner ad's lifecycle events and AdError failures.
 */
package com.zenriria.listener;

/**
 * 广告事件回调。
 */
public interface YFBannerAdListener {
    void onLoaded();

    void onExposure();

    void onClick();

    void onClose();

    void onError(AdError error);
}
