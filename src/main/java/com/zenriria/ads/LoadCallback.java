/*
 * Receives one upstream load outcome: an eCPM on success, or an AdError on failure.
 */
package com.zenriria.ads;

import com.zenriria.listener.AdError;

/**
 * 上游加载结果。
 */
public interface LoadCallback {
    void loadSuccess(int ecpm);

    void loadFailed(AdError error);
}
