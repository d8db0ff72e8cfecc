/*
 * Fetches config with an asynchronous request to baseUrl plus path and turns the outcome into a
 * ConfigParser result for the callback. Network failures, body read or parse errors, and
 * synchronous setup errors all map to parse(-1, null) with a null raw body. A per-call
 * AtomicBoolean, shared by the OkHttp callback and finish, lets the callback run at most once per
 * fetch.
 */
package com.zenriria.network;

import com.zenriria.core.ConfigLoader;
import com.zenriria.core.ConfigParser;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 基于 OkHttp 的 [ConfigLoader.Fetcher] 实现。
 *
 * 连接/读取超时默认均 5 秒、enqueue 异步拉取，响应读完即关闭。
 * 请求失败或读取异常时按 ConfigParser.parse(-1, null) 回调。
 */
public final class HttpConfigFetcher implements ConfigLoader.Fetcher {

    public static final long CONNECT_TIMEOUT_MS = 5_000L;
    public static final long READ_TIMEOUT_MS = 5_000L;

    private final OkHttpClient client;
    private final String baseUrl;

    public HttpConfigFetcher(OkHttpClient client, String baseUrl) {
        this(client, baseUrl, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
    }

    public HttpConfigFetcher(OkHttpClient client, String baseUrl, long connectTimeoutMs, long readTimeoutMs) {
        // newBuilder keeps the given client's pool and dispatcher and overrides only the two
        // timeouts, leaving the passed client unchanged.
        this.client = client.newBuilder()
                .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                .build();
        this.baseUrl = baseUrl;
    }

    @Override
    public void fetch(String path, final ConfigLoader.FetchCallback callback) {
        // enqueue 异步，不阻塞调用线程。
        // finish 用 CAS 只回调一次。
        final AtomicBoolean done = new AtomicBoolean(false);
        try {
            // Plain concatenation, so baseUrl and path together must form a valid URL. A missing
            // scheme, for example, makes url() throw, and the outer catch reports failure.
            Request request = new Request.Builder().url(baseUrl + path).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Runs on an OkHttp thread rather than the caller's, with no raw body passed
                    // along.
                    finish(done, callback, ConfigParser.parse(-1, null), null);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    ConfigParser.Result result;
                    String raw = null;
                    try {
                        ResponseBody body = response.body();
                        // string() reads the whole body into memory. A non-2xx code is still
                        // handed to parse with its body rather than treated as a failure here.
                        raw = (body == null) ? null : body.string();
                        result = ConfigParser.parse(response.code(), raw);
                    } catch (Throwable t) {
                        // body.string/parse 异常也必须归为失败，否则回调永不触发。
                        result = ConfigParser.parse(-1, null);
                        raw = null;
                    } finally {
                        try {
                            // Closing in finally releases the connection even when reading or
                            // parsing throws.
                            response.close();
                        } catch (Throwable ignored) {
                        }
                    }
                    // Called after close, so the callback never runs while the response is still
                    // open.
                    finish(done, callback, result, raw);
                }
            });
        } catch (Throwable t) {
            // 构建请求或 enqueue 同步抛出（如 baseUrl 非法）时也按失败回调
            finish(done, callback, ConfigParser.parse(-1, null), null);
        }
    }

    /** 最多回调一次，且回调自身的异常被吞掉，不影响调用方线程。 */
    private static void finish(
            AtomicBoolean done,
            ConfigLoader.FetchCallback callback,
            ConfigParser.Result result,
            String rawBody
    ) {
        // compareAndSet lets only the first caller through; any later call on the same flag does
        // nothing.
        if (done.compareAndSet(false, true)) {
            try {
                callback.onResult(result, rawBody);
            } catch (Throwable ignored) {
                // 回调内部异常止步于此
            }
        }
    }
}
