/*
 * Holds ad settings (a controller, an app id and a timeout) that are fixed once built: callers set
 * values on a Builder, then build() copies them into final fields.
 */
package com.zenriria;

import androidx.annotation.NonNull;

public class AdConfig {
    public AdController adController() {
        return adController;
    }

    public String appId() {
        return appId;
    }

    public long timeoutDuration() {
        return timeoutDuration;
    }

    private final AdController adController;
    private final String appId;
    private final long timeoutDuration;

    /**
     * Reads the builder's values at this moment, so changing the builder afterwards leaves this
     * instance unchanged.
     */
    private AdConfig(Builder builder) {
        this.adController = builder.adController;
        this.appId = builder.appId;
        this.timeoutDuration = builder.timeoutDuration;
    }

    public static class Builder {
        AdController adController;
        /**
         * Used when setTimeout is never called; setTimeout accepts zero or negative values as
         * given.
         */
        long timeoutDuration = 5000;
        String appId;

        public Builder adController(AdController adController) {
            this.adController = adController;
            return this;
        }
        public Builder appId(@NonNull String appId) {
            this.appId = appId;
            return this;
        }
        /**
         * No checks here, so an appId or adController that was never set comes through as null.
         */
        public AdConfig build() {
            return new AdConfig(this);
        }
        public Builder setTimeout(long timeoutDuration) {
            this.timeoutDuration = timeoutDuration;
            return this;
        }
    }
}
