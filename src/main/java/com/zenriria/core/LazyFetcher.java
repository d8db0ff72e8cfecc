/*
 * Defers building the real fetcher until the first fetch, then reuses it for all later calls. A
 * factory that throws or returns null caches nothing, so the next fetch tries the factory again.
 * Meanwhile the callback gets a parsed failure result instead of an exception.
 */
package com.zenriria.core;

import java.util.concurrent.Callable;

/**
 * 首次取数时才通过工厂建出真正的取数器，之后复用。
 */
public final class LazyFetcher implements ConfigLoader.Fetcher {

    private final Callable<ConfigLoader.Fetcher> factory;
    private ConfigLoader.Fetcher delegate;

    public LazyFetcher(Callable<ConfigLoader.Fetcher> factory) {
        this.factory = factory;
    }

    /**
     * Synchronized, so concurrent first fetches call the factory only once per successful build.
     */
    private synchronized ConfigLoader.Fetcher delegate() throws Exception {
        if (delegate == null) {
            ConfigLoader.Fetcher fetcher = factory.call();
            if (fetcher == null) {
                throw new IllegalStateException("没有建出取数器");
            }
            delegate = fetcher;
        }
        return delegate;
    }

    @Override
    public void fetch(String appId, ConfigLoader.FetchCallback callback) {
        ConfigLoader.Fetcher real;
        try {
            real = delegate();
        } catch (Throwable t) {
            // 建不出取数器时直接回调，不向外抛出。
            callback.onResult(ConfigParser.parse(-1, null), null);
            return;
        }
        // Runs outside the lock, so fetches made after the build do not serialize on it.
        real.fetch(appId, callback);
    }
}
