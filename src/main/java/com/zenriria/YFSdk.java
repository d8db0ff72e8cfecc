/*
 * This is the public init entry point. It adapts the host's callback to the coordinator's callback
 * type and wraps it in a HostCallback that posts through SdkEnv.MAIN and reports failures to
 * SdkEnv.SINK. It then starts the flow for the caller's application. A null config sends a null
 * app id and a zero timeout.
 */
package com.zenriria;

import android.content.Context;

import com.zenriria.core.HostCallback;
import com.zenriria.core.InitCoordinator;

/**
 * SDK 入口。
 */
public final class YFSdk {

    /** 初始化结果，在主线程回调，只回调一次。 */
    public interface InitCallback {
        void fail(int code, String message);

        void success();
    }

    private YFSdk() {
    }

    public static void initSdk(Context context, AdConfig config, final InitCallback callback) {
        // A null host callback stays null rather than being wrapped.
        InitCoordinator.Callback target = callback == null ? null : new InitCoordinator.Callback() {
            @Override
            public void success() {
                callback.success();
            }

            @Override
            public void fail(int code, String msg) {
                callback.fail(code, msg);
            }
        };
        HostCallback host = new HostCallback(target, new HostCallback.Poster() {
            @Override
            public void post(Runnable task) {
                SdkEnv.MAIN.post(task);
            }
        }, SdkEnv.SINK);
        SdkEnv.flow(context).init(config == null ? null : config.appId(), config == null ? 0 : config.timeoutDuration(), host);
    }
}
