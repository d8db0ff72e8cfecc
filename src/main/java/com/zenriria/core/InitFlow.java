/*
 * Loads configuration on a background executor and lets an InitCoordinator decide when the SDK is
 * ready. init checks the appId, records it under the lock, and starts the coordinator with the
 * timeout and callback. The coordinator calls back through CoordinatorHost. Its loadConfig runs
 * ConfigLoader with a ConfigListener, which either reports readiness directly or first delivers
 * the config to Upstreams once. Upstream ready and failure signals are passed straight to the
 * coordinator. The lock guards latestAppId and configDelivered, which the caller's thread and the
 * background thread both touch.
 */
package com.zenriria.core;

import com.zenriria.network.bean.DataBean;

import java.util.Set;
import java.util.concurrent.Executor;

/**
 * 初始化门面：在后台线程加载配置，把配置转发给上游，并交由协调器判定就绪。
 */
public final class InitFlow {
    /**
     * One code covers a blank appId and any throwable raised while loading or delivering config.
     */
    public static final int CODE_BAD_ARGUMENT = 5;
    public static final String MSG_NO_APP_ID = "appId 为空";

    /** 配置与就绪事件的接收方。 */
    public interface Upstreams {
        void onConfig(DataBean config, boolean configChanged);

        void start(int source);

        void onUsable();

        void logFailure(int source, String reason);
    }

    private final Executor background;
    private final Upstreams upstreams;
    private final ConfigLoader loader;
    private final InitCoordinator coordinator;

    private boolean configDelivered;   // 受 lock 保护：配置只向上游投递一次。
    private final Object lock = new Object();
    private String latestAppId;        // 受 lock 保护：最近一次 init 传入的 appId。

    /**
     * The coordinator gets a CoordinatorHost, an inner instance whose callbacks reach this
     * object's lock, loader, background executor and upstreams.
     */
    public InitFlow(Scheduler scheduler, Executor background, ConfigLoader.Fetcher fetcher, ConfigCache cache, Upstreams upstreams) {
        this.background = background;
        this.upstreams = upstreams;
        this.loader = new ConfigLoader(fetcher, cache, scheduler);
        this.coordinator = new InitCoordinator(scheduler, new CoordinatorHost());
    }

    public void init(String appId, long timeoutMs, InitCoordinator.Callback callback) {
        // Null, empty or whitespace-only ids such as "  " fail at once: the coordinator is not
        // started and latestAppId keeps its old value. A throwing callback is swallowed, so this
        // path never throws.
        if (appId == null || appId.trim().length() == 0) {
            if (callback != null) {
                try {
                    callback.fail(CODE_BAD_ARGUMENT, MSG_NO_APP_ID);
                } catch (Throwable ignored) {
                }
            }
            return;
        }
        synchronized (lock) {
            // Stored before begin, so a loadConfig that the coordinator triggers during begin sees
            // this id.
            latestAppId = appId;
        }
        coordinator.begin(timeoutMs, callback);
    }

    public boolean isReady(int source) {
        return coordinator.isReady(source);
    }

    public boolean isUsable() {
        return coordinator.isUsable();
    }

    public void upstreamFailed(int source, int code, String msg) {
        coordinator.onUpstreamFailed(source, code, msg);
    }

    public void upstreamReady(int source) {
        coordinator.onUpstreamReady(source);
    }

    /**
     * Same as the three-argument form, but passes the label on to the coordinator's four-argument
     * variant.
     */
    public void upstreamFailed(int source, int code, String msg, String label) {
        coordinator.onUpstreamFailed(source, code, msg, label);
    }

    /** 在后台线程加载配置，出错时交给 {@link InitCoordinator#onConfigFailed}。 */
    public final class CoordinatorHost implements InitCoordinator.Host {

        private CoordinatorHost() {
        }

        @Override
        public void loadConfig() {
            // Snapshot taken on the calling thread, so an init made after this point does not
            // change the id this load uses.
            final String appId;
            synchronized (lock) {
                appId = latestAppId;
            }
            background.execute(new Runnable() {
                @Override
                public void run() {
                    // Any throwable that load throws synchronously is reported as a config failure
                    // with the throwable's string form.
                    try {
                        loader.load(appId, new ConfigListener());
                    } catch (Throwable t) {
                        coordinator.onConfigFailed(CODE_BAD_ARGUMENT, String.valueOf(t));
                    }
                }
            });
        }

        @Override
        public void startUpstream(int source) {
            upstreams.start(source);
        }

        @Override
        public void onUsable() {
            upstreams.onUsable();
        }

        @Override
        public void logUpstreamFailure(int source, String reason) {
            upstreams.logFailure(source, reason);
        }
    }

    /**
     * 配置结果交协调器判定。没有配置来源且非只读时直接判定就绪；
     * 否则配置只向上游投递一次，投递出错时复位并按失败处理。
     */
    public final class ConfigListener implements ConfigLoader.Listener {

        private ConfigListener() {
        }

        @Override
        public void onConfig(DataBean config, boolean stale) {
            Set<Integer> sources = ConfigParser.configuredSources(config);
            boolean readOnly = ConfigParser.onlyRead(config);
            // With no configured source and no read-only flag, readiness is reported at once.
            // Upstreams never receive the config, and configDelivered stays unchanged.
            if (sources.isEmpty() && !readOnly) {
                coordinator.onConfigReady(sources, false);
                return;
            }
            synchronized (lock) {
                // Check-and-set under the lock, so at most one call delivers. A later call, for
                // example a fresh result after a stale one, returns without telling the
                // coordinator anything.
                if (configDelivered) {
                    return;
                }
                configDelivered = true;
            }
            try {
                // Upstream code runs outside the lock.
                upstreams.onConfig(config, stale);
            } catch (Throwable t) {
                synchronized (lock) {
                    configDelivered = false; // 允许下次再投递。
                }
                // The coordinator hears of the failure only after the flag is cleared, so a
                // retried load can deliver again.
                coordinator.onConfigFailed(CODE_BAD_ARGUMENT, String.valueOf(t));
                return;
            }
            // Reached only after a successful delivery, so the coordinator never sees sources that
            // upstreams were not configured for.
            coordinator.onConfigReady(sources, readOnly);
        }

        @Override
        public void onFailed(int code, String msg) {
            coordinator.onConfigFailed(code, msg);
        }
    }
}
