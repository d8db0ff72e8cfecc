/*
 * Loads one app's configuration from a disk cache and the network with bounded retries, and
 * reports to a Listener at most once per Round. start validates the cache and arms a 2000 ms timer
 * that reports the cached config if nothing has been reported by then. It then makes the first
 * fetch. Each fetch answer goes to onAnswer, which writes or clears the cache, decides under the
 * Round's monitor what to report, and schedules the next fetch after 1000 or 2000 ms. attempts,
 * cached and notified are shared by fetch callbacks and timers, and they are only touched inside
 * synchronized(this).
 */
package com.zenriria.core;

import com.zenriria.network.bean.DataBean;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 配置加载策略：缓存 + 缓存回退闸门 + 退避重试。SDK 核心流程的纯逻辑部分，无 Android / OkHttp 依赖。
 */
public final class ConfigLoader {

    /** 对外通知接口：要么给配置（fromCache 标明是否来自本地缓存），要么报初始化失败。 */
    public interface Listener {
        void onConfig(DataBean data, boolean fromCache);
        void onFailed(int code, String msg);
    }

    /** 网络拉取回调：给出解析结果和原始响应文本（成功时用于落缓存）。 */
    public interface FetchCallback {
        void onResult(ConfigParser.Result result, String rawBody);
    }

    /** 网络拉取抽象；每次拉取只处理第一次 {@link FetchCallback#onResult} 回调。 */
    public interface Fetcher {
        void fetch(String appId, FetchCallback callback);
    }

    /** 缓存回退闸门：这么久还没定论时，先用缓存的配置。 */
    public static final long CACHE_FALLBACK_MS = 2000L;
    /** 最多拉取次数（含首次），达到后才报初始化失败。 */
    public static final int MAX_ATTEMPTS = 3;
    /** 第 i 次失败后的退避延迟（毫秒）：1s、2s。 */
    public static final long[] RETRY_DELAYS_MS = {1000L, 2000L};
    /** 拉取次数用尽仍失败时报告的错误码。 */
    public static final int CODE_REQUEST_FAILED = 4;
    /** 失败报告默认错误文案；服务端未给文案时也用此文。 */
    public static final String MSG_FAILED = "获取数据失败";
    /** 服务端拒绝（业务码非 200）时报失败用的错误码。 */
    public static final int CODE_NO_DATA = 501;

    private final Fetcher fetcher;
    private final ConfigCache cache;
    private final Scheduler scheduler;

    public ConfigLoader(Fetcher fetcher, ConfigCache cache, Scheduler scheduler) {
        this.fetcher = fetcher;
        this.cache = cache;
        this.scheduler = scheduler;
    }

    /** 一次加载流程（缓存 + 网络 + 重试），最多报告一次结果。 */
    public final class Round {

        private final String appId;
        private final Listener listener;

        /** 已读到的缓存配置；网络失败时用作回退。 */
        private DataBean cached;

        /**
         * Counts fetches started in this Round, including the first. onAnswer compares it with
         * MAX_ATTEMPTS and uses it to pick the retry delay.
         */
        private int attempts;
        /**
         * Set once, under the Round's lock, by whichever of the cache timer or onAnswer reports
         * first. Every report path checks it, so the listener hears at most one result.
         */
        private boolean notified;

        public Round(String appId, Listener listener) {
            this.appId = appId;
            this.listener = listener;
        }

        /** 拉起一次加载：先读缓存（及格则挂 2 秒闸门），再发起首次拉取。 */
        public void start() {
            // The cache is read and assigned before the first fetch starts, so even a synchronous
            // FAILED answer from that fetch can fall back to it.
            DataBean fromDisk = readCache();
            if (fromDisk != null) {
                synchronized (this) {
                    cached = fromDisk;
                }
                // The timer is never cancelled. If an answer was reported earlier,
                // deliverCacheIfWaiting finds notified set and does nothing.
                scheduler.schedule(CACHE_FALLBACK_MS, new Runnable() {
                    @Override
                    public void run() {
                        deliverCacheIfWaiting();
                    }
                });
            }
            attempt();
        }

        /** 读缓存并校验：读不到或解析不通过则视作没有缓存（不通过的缓存会被清掉）。 */
        private DataBean readCache() {
            // The cache is given the same scheduler clock that onAnswer passes to cache.write.
            String body = cache.read(appId, scheduler.now());
            if (body == null) {
                return null;
            }
            // The stored body is the raw response text, so it is checked again with a synthetic
            // HTTP 200. A body whose business code is not 200, or that lacks realSource, does not
            // count as a cache.
            ConfigParser.Result parsed = ConfigParser.parse(200, body);
            if (parsed.kind != ConfigParser.Kind.OK) {
                // A stored body that does not parse as OK is cleared and treated as absent, so no
                // fallback timer is armed.
                cache.clear();
                return null;
            }
            return parsed.data;
        }

        /** 发起一次拉取：每次拉取的结果只处理第一次回调。 */
        private void attempt() {
            // Incremented before the fetch, so onAnswer sees a count that includes this attempt
            // even when fetch answers synchronously.
            synchronized (this) {
                attempts++;
            }
            // A fresh flag for each attempt. A Fetcher that calls back twice, or that answers and
            // then throws, has only its first result processed.
            final AtomicBoolean delivered = new AtomicBoolean(false);
            /** 只处理第一次回调，后续重复回调直接忽略。 */
            FetchCallback callback = new FetchCallback() {
                @Override
                public void onResult(ConfigParser.Result result, String rawBody) {
                    if (delivered.compareAndSet(false, true)) {
                        onAnswer(result, rawBody);
                    }
                }
            };
            // If fetch throws before answering, parse(-1, null) yields FAILED, and the error takes
            // the normal retry path. If it had already answered, the compareAndSet drops this
            // extra call.
            try {
                fetcher.fetch(appId, callback);
            } catch (Throwable error) {
                /* 防御：实现方同步抛异常时按无效响应处理，保证流程不断。 */
                callback.onResult(ConfigParser.parse(-1, null), null);
            }
        }

        /** 一次网络拉取落定：据此定下报告内容和缓存写/清，必要时排下一次退避重试。 */
        private void onAnswer(ConfigParser.Result result, String rawBody) {
            // A null result is treated as FAILED, the retryable kind.
            ConfigParser.Kind kind = result == null ? ConfigParser.Kind.FAILED : result.kind;
            if (kind == ConfigParser.Kind.OK) {
                // Only OK writes the cache, even when the listener was already given the cached
                // copy. REJECTED clears it, and FAILED leaves it as is.
                cache.write(appId, rawBody, scheduler.now());
            } else if (kind == ConfigParser.Kind.REJECTED) {
                cache.clear();
            }

            // The decision is made under the lock and kept in these locals. The listener and
            // scheduler are called only after the monitor is released.
            DataBean toDeliverConfig = null;
            boolean deliverFromCache = false;
            int toDeliverFailCode = 0;
            String toDeliverFailMsg = null;
            long retryDelayMs = -1;

            synchronized (this) {
                if (kind == ConfigParser.Kind.OK) {
                    if (!notified) {
                        notified = true;
                        toDeliverConfig = result.data;
                    }
                } else if (kind == ConfigParser.Kind.REJECTED) {
                    if (!notified) {
                        notified = true;
                        toDeliverFailCode = CODE_NO_DATA;
                        // A missing or empty server message falls back to MSG_FAILED.
                        toDeliverFailMsg = result.message != null && result.message.length() != 0
                                ? result.message : MSG_FAILED;
                    }
                } else {
                    // A FAILED answer with a valid cache reports the cache at once instead of
                    // waiting for the 2000 ms timer.
                    if (cached != null && !notified) {
                        notified = true;
                        toDeliverConfig = cached;
                        deliverFromCache = true;
                    }
                    // 已回退到缓存也继续重试，拉取成功后会刷新缓存
                    if (attempts >= MAX_ATTEMPTS) {
                        // CODE_REQUEST_FAILED is reported only if nothing, including the cache,
                        // was reported. With a cache, the Round ends quietly after the third
                        // failure.
                        if (!notified) {
                            notified = true;
                            toDeliverFailCode = CODE_REQUEST_FAILED;
                            toDeliverFailMsg = MSG_FAILED;
                        }
                    } else {
                        // Here attempts is 1 or 2, so the index is 0 or 1. After the first failure
                        // the next fetch waits 1000 ms, and after the second it waits 2000 ms.
                        retryDelayMs = RETRY_DELAYS_MS[attempts - 1];
                    }
                }
            }

            // At most one of these is set, because each branch sets them only when it is the one
            // that flips notified.
            if (toDeliverConfig != null) {
                notifyConfig(toDeliverConfig, deliverFromCache);
            } else if (toDeliverFailMsg != null) {
                notifyFailed(toDeliverFailCode, toDeliverFailMsg);
            }
            // retryDelayMs stays -1 for OK, REJECTED and the final failure. Notifying first means
            // a listener exception, which is swallowed, cannot skip the retry.
            if (retryDelayMs >= 0) {
                scheduler.schedule(retryDelayMs, new Runnable() {
                    @Override
                    public void run() {
                        attempt();
                    }
                });
            }
        }

        /**
         * Runs from the 2000 ms timer and returns without reporting if a result is already out.
         */
        private void deliverCacheIfWaiting() {
            DataBean out;
            synchronized (this) {
                if (notified || cached == null) {
                    return;
                }
                notified = true;
                out = cached;
            }
            notifyConfig(out, true);
        }

        /**
         * Listener exceptions are swallowed so that onAnswer still goes on to schedule retries.
         */
        private void notifyConfig(DataBean data, boolean fromCache) {
            try {
                listener.onConfig(data, fromCache);
            } catch (Throwable ignored) {
            }
        }

        private void notifyFailed(int code, String msg) {
            try {
                listener.onFailed(code, msg);
            } catch (Throwable ignored) {
            }
        }
    }

    /** 新建并拉起一次加载流程，结果经 Listener 回调。 */
    public void load(String appId, Listener listener) {
        // Each call gets an independent Round with its own attempt count and notified flag.
        // Concurrent loads share only the cache.
        new Round(appId, listener).start();
    }
}
