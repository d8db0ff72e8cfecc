/* Stand-in for the Meishu (com.meishu.sdk) ad SDK, written for this project; not the real SDK. */
package com.meishu.sdk.core.ad;

public final class MsAdSlot {
    private final String pid;

    private MsAdSlot(String pid) {
        this.pid = pid;
    }

    public String getPid() {
        return pid;
    }

    /** Only the pid matters to the stand-in; the other settings are accepted and ignored. */
    public static final class Builder {
        private String pid;

        public Builder setPid(String pid) {
            this.pid = pid;
            return this;
        }

        public Builder setFetchCount(int count) {
            return this;
        }

        public Builder setWidth(int width) {
            return this;
        }

        public Builder setHeight(int height) {
            return this;
        }

        public Builder setIsHideSkipBtn(boolean hide) {
            return this;
        }

        public MsAdSlot build() {
            return new MsAdSlot(pid);
        }
    }
}
