/*
 * Carries one ad request's ad id, user id and reward extras, which are set through the nested
 * Builder. build copies the three references as they are at that moment, so later setter calls do
 * not change a request that is already built. The map itself is shared rather than copied, and any
 * of the three values may be null.
 */
package com.zenriria.ads;

import java.util.Map;

/**
 * 一次广告请求的参数。
 */
public class YFAdBuilder {
    private final String adId;
    private final String userId;
    private final Map<String, String> rewardExtraData;

    private YFAdBuilder(Builder builder) {
        this.adId = builder.adId;
        this.userId = builder.userId;
        this.rewardExtraData = builder.rewardExtraData;
    }

    public String getAdId() {
        return adId;
    }

    public String getUserId() {
        return userId;
    }

    public Map<String, String> getRewardExtraData() {
        return rewardExtraData;
    }

    public static class Builder {
        String adId;
        String userId;
        Map<String, String> rewardExtraData;

        public Builder setAdId(String adId) {
            this.adId = adId;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setRewardExtraData(Map<String, String> rewardExtraData) {
            this.rewardExtraData = rewardExtraData;
            return this;
        }

        public YFAdBuilder build() {
            return new YFAdBuilder(this);
        }
    }
}
