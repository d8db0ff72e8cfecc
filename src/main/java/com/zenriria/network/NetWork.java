/*
 * Turns each ad event report into a string map, pairs begin and style reports through one
 * ReportMerger, and sends what is left through one ReportBatcher that posts JSON with OkHttp to
 * the server's report/batch and report paths.
 */
package com.zenriria.network;

import com.google.gson.Gson;
import com.zenriria.SdkEnv;
import com.zenriria.core.ReportBatcher;
import com.zenriria.core.ReportMerger;
import com.zenriria.utils.MainLooper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 广告事件上报。comportment：0 曝光、1 请求、2 点击、3 加载结果。
 */
public final class NetWork {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final Gson GSON = new Gson();
    /**
     * One OkHttpClient serves every report request.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final MainLooper MAIN = new MainLooper();
    /**
     * One merger and one batcher hold state for all ads, so reports from every format pass through
     * the same batcher.
     */
    private static final ReportMerger MERGER = new ReportMerger();
    private static final ReportBatcher BATCHER = new ReportBatcher(MAIN, new ReportBatcher.Sender() {
        @Override
        public void sendBatch(List<Map<String, String>> items, ReportBatcher.Callback callback) {
            // Batches go to report/batch with the callback, so the batcher learns the outcome
            // through resultOf.
            post("report/batch", GSON.toJson(items), callback);
        }

        @Override
        public void sendSingle(Map<String, String> data) {
            // Single sends pass no callback, so their result is dropped.
            post("report", GSON.toJson(data), null);
        }
    });

    private NetWork() {
    }

    public static void reportSuccess(int adType, int comportment, String footnote, String sign, String source, String advertStr) {
        report(event(adType, comportment, footnote, sign, source, advertStr));
    }

    /**
     * Adds ecpm and pmCode as strings; TXRewardAd uses this form for its exposure report.
     */
    public static void reportSuccess(int adType, int comportment, String footnote, String sign, String source, String advertStr, int ecpm, int pmCode) {
        Map<String, String> event = event(adType, comportment, footnote, sign, source, advertStr);
        event.put("ecpm", String.valueOf(ecpm));
        event.put("pmCode", String.valueOf(pmCode));
        report(event);
    }

    /**
     * Adds the SDK's error code and message to the common fields.
     */
    public static void reportFail(int adType, int comportment, String footnote, String sign, String source, String advertStr, int code, String msg) {
        Map<String, String> event = event(adType, comportment, footnote, sign, source, advertStr);
        event.put("code", String.valueOf(code));
        event.put("msg", msg);
        report(event);
    }

    /**
     * Every number is stored as a string, so an adType of 4 becomes "4".
     */
    private static Map<String, String> event(int adType, int comportment, String footnote, String sign, String source, String advertStr) {
        Map<String, String> event = new HashMap<>();
        event.put("adType", String.valueOf(adType));
        event.put("comportment", String.valueOf(comportment));
        event.put("footnote", footnote);
        event.put("sign", sign);
        event.put("source", source);
        event.put("advertStr", advertStr);
        return event;
    }

    private static void report(Map<String, String> event) {
        // The merger may hold an event back and return null, in which case nothing is submitted
        // now; MAIN.now() supplies its clock.
        Map<String, String> merged = MERGER.onReport(event, MAIN.now());
        if (merged != null) {
            // Whether to send right away is decided from the comportment string alone.
            BATCHER.submit(merged, ReportBatcher.isImmediate(merged.get("comportment")));
        }
    }

    /** HTTP 状态到组包结果：404/405/501 不支持，其余 4xx 拒收，5xx 失败。 */
    static ReportBatcher.Result resultOf(int httpCode) {
        // Checked before the range tests, so 404 and 405 give UNSUPPORTED rather than REJECTED,
        // and 501 gives UNSUPPORTED rather than FAILED.
        if (httpCode == 404 || httpCode == 405 || httpCode == 501) {
            return ReportBatcher.Result.UNSUPPORTED;
        }
        if (httpCode >= 400 && httpCode < 500) {
            return ReportBatcher.Result.REJECTED;
        }
        // Anything below 400 counts as OK, e.g. 200 or 304, while 503 gives FAILED.
        return httpCode >= 500 ? ReportBatcher.Result.FAILED : ReportBatcher.Result.OK;
    }

    private static void post(String path, String json, final ReportBatcher.Callback callback) {
        try {
            // The path is appended to SdkEnv.baseUrl() with no separator added; a malformed URL
            // throws here and the catch answers FAILED.
            Request request = new Request.Builder().url(SdkEnv.baseUrl() + path).post(RequestBody.create(json, JSON)).build();
            CLIENT.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Network errors such as a timeout count as FAILED.
                    answer(callback, ReportBatcher.Result.FAILED);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Closing first releases the body; the status code stays readable after close.
                    response.close();
                    // OkHttp runs this on its own thread, so the batcher's callback is answered
                    // off the main thread.
                    answer(callback, resultOf(response.code()));
                }
            });
        } catch (Throwable t) {
            answer(callback, ReportBatcher.Result.FAILED);
        }
    }

    /**
     * A null callback, as for single sends, means the result is ignored.
     */
    private static void answer(ReportBatcher.Callback callback, ReportBatcher.Result result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
