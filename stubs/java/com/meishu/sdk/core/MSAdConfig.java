/* Stand-in for the Meishu (com.meishu.sdk) ad SDK, written for this project; not the real SDK. */
package com.meishu.sdk.core;

public final class MSAdConfig {
    final String appId;

    private MSAdConfig(String appId) {
        this.appId = appId;
    }

    public static final class Builder {
        private String appId;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public MSAdConfig build() {
            return new MSAdConfig(appId);
        }
    }
}
