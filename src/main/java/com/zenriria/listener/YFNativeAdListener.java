package com.zenriria.listener;

/**
 * 模板信息流广告事件回调，与自渲染信息流相同。
 */
public interface YFNativeAdListener extends YFNativeUnifiedADListener {
}
