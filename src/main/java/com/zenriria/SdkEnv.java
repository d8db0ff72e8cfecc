/*
 * Process-wide state of the SDK: the main-thread scheduler, the no-fill gate and, per application,
 * the init flow with its upstream starts. guard wraps host listeners so that they run on the main
 * thread and cannot break the SDK.
 */
package com.zenriria;

import android.content.Context;
import android.util.Log;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.meishu.sdk.core.AdSdk;
import com.meishu.sdk.core.MSAdConfig;
import com.qq.e.comm.managers.GDTAdSdk;
import com.zenriria.ads.AdType;
import com.zenriria.core.AdFlow;
import com.zenriria.core.ConfigLoader;
import com.zenriria.core.HostCallback;
import com.zenriria.core.HostListeners;
import com.zenriria.core.InitCoordinator;
import com.zenriria.core.InitFlow;
import com.zenriria.core.LazyFetcher;
import com.zenriria.core.NoFillGate;
import com.zenriria.core.Safe;
import com.zenriria.listener.AdError;
import com.zenriria.network.HttpConfigFetcher;
import com.zenriria.network.bean.DataBean;
import com.zenriria.utils.MainLooper;
import com.zenriria.utils.SPConfigCache;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

/**
 * SDK 运行环境。
 */
public final class SdkEnv {
    private static final String TAG = "YFSdk";
    /** 内部异常的错误码。 */
    public static final int CODE_INTERNAL = 5;

    /**
     * This single main-thread scheduler is shared by the no-fill gate, each init flow, guard, the
     * host init callback in YFSdk and the upstream starts.
     */
    static final MainLooper MAIN = new MainLooper();

    /**
     * Host-callback failures arrive here with a phase label, and this sink only logs them at error
     * level.
     */
    static final HostCallback.ErrorSink SINK = new HostCallback.ErrorSink() {
        @Override
        public void onHostError(String phase, Throwable error) {
            Log.e(TAG, "宿主回调出错：" + phase, error);
        }
    };

    /**
     * The gate is created once per process and returned by noFillGate(), whichever application
     * built the current flow.
     */
    private static final NoFillGate GATE = new NoFillGate(MAIN, MAIN, new AdFlow.Reporter() {
        @Override
        public void report(String msg, Throwable throwable) {
            Log.e(TAG, msg, throwable);
        }
    });

    /**
     * context is read and written only inside the synchronized flow method; flow is volatile
     * because isReady, isUsable and Upstreams.start read it without the lock.
     */
    private static Context context;
    private static volatile InitFlow flow;

    private SdkEnv() {
    }

    /** 服务端根地址，取自系统属性 zenriria.baseUrl。 */
    public static String baseUrl() {
        // The property is read on every call, not cached; the fetcher built in flow appends
        // config/ to this root.
        return System.getProperty("zenriria.baseUrl", "http://127.0.0.1:8089/");
    }

    /** 该应用的初始化流程，每个 Application 只建一次。 */
    static synchronized InitFlow flow(Context ctx) {
        // The given context is used directly only when it has no application context.
        Context app = ctx.getApplicationContext() == null ? ctx : ctx.getApplicationContext();
        // A new flow, with its own single-thread executor, is built on the first call or when the
        // application context differs by identity. An Activity and its Application resolve to the
        // same application context, so calls from either share one flow.
        if (flow == null || context != app) {
            context = app;
            // The OkHttp client and the HTTP fetcher are created inside call(), not when the flow
            // is built.
            flow = new InitFlow(MAIN, Executors.newSingleThreadExecutor(), new LazyFetcher(new Callable<ConfigLoader.Fetcher>() {
                @Override
                public ConfigLoader.Fetcher call() {
                    return new HttpConfigFetcher(new OkHttpClient(), baseUrl() + "config/");
                }
            }), new SPConfigCache(app), new Upstreams(app));
        }
        return flow;
    }

    /**
     * The banner, interstitial and native express ads all pass their host listener through this
     * method, sharing MAIN and SINK.
     */
    public static <T> T guard(Class<T> type, T target) {
        return HostListeners.guard(type, target, MAIN, SINK);
    }

    public static AdError internalError(String where, Throwable t) {
        // The code is always CODE_INTERNAL. The message joins where, a fixed label and the
        // exception's toString, plus a root-cause suffix only when rootCauseText returns non-null.
        String cause = Safe.rootCauseText(t);
        return new AdError(CODE_INTERNAL, where + " 内部错误：" + t + (cause == null ? "" : "；根因：" + cause));
    }

    public static boolean isReady(int source) {
        // isReady and isUsable each copy the volatile field once, so a replacement cannot slip in
        // between the check and the call; before any init they return false.
        InitFlow current = flow;
        return current != null && current.isReady(source);
    }

    public static boolean isUsable() {
        InitFlow current = flow;
        return current != null && current.isUsable();
    }

    public static NoFillGate noFillGate() {
        return GATE;
    }

    /** 配置交给 DataUtils，上游按 realSource 的应用 ID 初始化。 */
    private static final class Upstreams implements InitFlow.Upstreams {
        private final Context app;

        Upstreams(Context app) {
            this.app = app;
        }

        @Override
        public void onConfig(DataBean config, boolean configChanged) {
            // configChanged is not used here: each config replaces DataUtils' bean, and start
            // later reads its app ids from that bean.
            DataUtils.getInstance().setDataBean(config);
        }

        @Override
        public void start(final int source) {
            // The flow is read when start runs, so outcomes go to whichever flow is current at
            // that moment.
            final InitFlow current = flow;
            final AdType type = AdType.of(source);
            DataBean data = DataUtils.getInstance().getDataBean();
            final String appId = data == null ? null : data.getRealSource().getSource(source);
            // A slot number with no AdType fails at once with CODE_NO_UPSTREAM on the calling
            // thread, and nothing is posted.
            if (type == null) {
                current.upstreamFailed(source, InitCoordinator.CODE_NO_UPSTREAM, "槽位 " + source + " 没有对应的上游");
                return;
            }
            // Known upstreams start on the main thread, and any throw during startOnMain becomes
            // an upstreamFailed with CODE_INTERNAL and the root-cause text.
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        startOnMain(current, type, appId);
                    } catch (Throwable t) {
                        current.upstreamFailed(source, CODE_INTERNAL, AdFlow.nameOf(type) + " 初始化出错", Safe.rootCauseText(t));
                    }
                }
            });
        }

        private void startOnMain(final InitFlow current, final AdType type, String appId) {
            // The slot number is taken back from the type; it equals the source passed to start
            // because AdType.of matched on it.
            final int source = type.getAdvertisementKey();
            switch (type) {
                case CSJ:
                    // TTAdSdk's own callback reports readiness or failure, and its code and
                    // message pass straight through to the flow.
                    TTAdSdk.init(app, new TTAdConfig.Builder().appId(appId).build(), new TTAdSdk.InitCallback() {
                        @Override
                        public void success() {
                            current.upstreamReady(source);
                        }

                        @Override
                        public void fail(int code, String msg) {
                            current.upstreamFailed(source, code, msg);
                        }
                    });
                    break;
                case TX:
                    // The SDK is set up without starting, then started; readiness comes from the
                    // start listener, and a failure uses CODE_INTERNAL because that listener
                    // supplies only an exception.
                    GDTAdSdk.initWithoutStart(app, appId);
                    GDTAdSdk.start(new GDTAdSdk.OnStartListener() {
                        @Override
                        public void onStartSuccess() {
                            current.upstreamReady(source);
                        }

                        @Override
                        public void onStartFailed(Exception e) {
                            current.upstreamFailed(source, CODE_INTERNAL, String.valueOf(e), Safe.rootCauseText(e));
                        }
                    });
                    break;
                default:
                    // The default branch covers MS, the only remaining constant. AdSdk.init takes
                    // no callback here, so the slot is marked ready as soon as init returns.
                    AdSdk.init(app, new MSAdConfig.Builder().appId(appId).build());
                    current.upstreamReady(source);
                    break;
            }
        }

        @Override
        public void onUsable() {
            // Reaching the usable state only writes an info log.
            Log.i(TAG, "SDK 可用");
        }

        @Override
        public void logFailure(int source, String reason) {
            // Upstream failures passed here only produce a warning log, with the slot number and
            // reason.
            Log.w(TAG, "上游 " + source + " 初始化失败：" + reason);
        }
    }
}
