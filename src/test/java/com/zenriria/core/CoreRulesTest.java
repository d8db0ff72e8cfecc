/*
 * Plain JUnit tests of the core rules: stage-order parsing, classification of config answers,
 * config loading with cache fallback and retries, init timing, report merging and batching, and
 * the no-fill gate. The timing tests drive a FakeClock that starts at 1,000,000 ms and runs
 * scheduled tasks only inside advance, so an assertion made after a given advance checks exactly
 * which timers have fired. Callbacks append strings to calls, and each test compares that list to
 * the full expected sequence.
 */
package com.zenriria.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenriria.listener.AdError;
import com.zenriria.network.bean.DataBean;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class CoreRulesTest {
    /**
     * JUnit creates a new instance for each test method, so every test starts with a fresh clock
     * and an empty call list.
     */
    private final FakeClock clock = new FakeClock();
    private final List<String> calls = new ArrayList<>();

    private static String demoConfig() throws Exception {
        // The path is relative to the working directory, so the tests must run from the directory
        // that contains stubs/.
        return Files.readString(Paths.get("stubs/backend/config/demo-app.json"));
    }

    @Test
    public void stageOrderAcceptsOnlyAnArrangementOfTheThreeStages() {
        // Spaces around entries are trimmed, and the given order is kept.
        assertArrayEquals(new String[]{"2", "0", "1"}, StageOrder.parse(" 2,0 ,1"));
        // The bad inputs are null, a duplicate, an empty entry, an out-of-range stage and a short
        // list, and each falls back to the order 1,0,2. Passing bad as the assertion message makes
        // a failure name the input that caused it.
        for (String bad : new String[]{null, "1,1,2", "1,0,", "0,1,3", "0,1"}) {
            assertArrayEquals(bad, new String[]{"1", "0", "2"}, StageOrder.parse(bad));
        }
    }

    @Test
    public void configParserClassifiesAnswers() throws Exception {
        ConfigParser.Result ok = ConfigParser.parse(200, demoConfig());
        assertEquals(ConfigParser.Kind.OK, ok.kind);
        assertEquals("csj-demo-app", ok.data.getRealSource().getSource1());
        // A 200 status whose body carries code 404 is REJECTED with the body's msg.
        ConfigParser.Result rejected = ConfigParser.parse(200, "{\"code\":404,\"msg\":\"应用不存在\"}");
        assertEquals(ConfigParser.Kind.REJECTED, rejected.kind);
        assertEquals("应用不存在", rejected.message);
        // A non-200 status is FAILED even when its body is a valid config.
        assertEquals(ConfigParser.Kind.FAILED, ConfigParser.parse(503, demoConfig()).kind);
        // An empty data object counts as FAILED, not OK.
        assertEquals(ConfigParser.Kind.FAILED, ConfigParser.parse(200, "{\"code\":200,\"data\":{}}").kind);
        assertEquals(ConfigParser.Kind.FAILED, ConfigParser.parse(200, "not json").kind);
    }

    /** A cache in memory; an entry has no age limit here. */
    private final Map<String, String> stored = new HashMap<>();
    /**
     * The cache is keyed by appId, so unlike SPConfigCache it holds several apps at once and
     * ignores nowMs.
     */
    private final ConfigCache cache = new ConfigCache() {
        @Override public String read(String appId, long nowMs) { return stored.get(appId); }
        @Override public void write(String appId, String body, long nowMs) { stored.put(appId, body); }
        @Override public void clear() { stored.clear(); }
    };

    /**
     * Records loader callbacks as strings so the tests can compare their exact order.
     */
    private ConfigLoader.Listener loaderListener() {
        return new ConfigLoader.Listener() {
            @Override public void onConfig(DataBean data, boolean fromCache) { calls.add("config fromCache=" + fromCache); }
            @Override public void onFailed(int code, String msg) { calls.add("failed " + code + " " + msg); }
        };
    }

    @Test
    public void configLoaderFallsBackToTheCacheAfterTwoSeconds() throws Exception {
        stored.put("a", demoConfig());
        // The fetcher never answers, so only the cache can complete this load.
        new ConfigLoader((appId, callback) -> calls.add("fetch"), cache, clock).load("a", loaderListener());
        clock.advance(1999);
        assertEquals(List.of("fetch"), calls);
        // Nothing is delivered at 1999 ms; the cached config arrives exactly at the 2000 ms mark.
        clock.advance(1);
        assertEquals(List.of("fetch", "config fromCache=true"), calls);
    }

    @Test
    public void configLoaderRetriesTwiceThenFailsAndARejectionClearsTheCache() throws Exception {
        new ConfigLoader((appId, callback) -> {
            calls.add("fetch at " + clock.now());
            // Every fetch fails with status 500 and no body.
            callback.onResult(ConfigParser.parse(500, null), null);
        }, cache, clock).load("a", loaderListener());
        clock.advance(3000);
        // Fetches happen at +0, +1000 and +3000 ms, which is one try and two retries with delays
        // of 1 s and then 2 s. After the last one the listener gets code 4.
        assertEquals(List.of("fetch at 1000000", "fetch at 1001000", "fetch at 1003000", "failed 4 获取数据失败"), calls);

        calls.clear();
        stored.put("b", demoConfig());
        // A rejection reaches the listener as code 501 with the back end's msg. It also clears the
        // cache, so the config stored for b is never used, even after 5 s.
        String body = "{\"code\":404,\"msg\":\"应用不存在\"}";
        new ConfigLoader((appId, callback) -> callback.onResult(ConfigParser.parse(200, body), body), cache, clock)
                .load("b", loaderListener());
        clock.advance(5000);
        assertEquals(List.of("failed 501 应用不存在"), calls);
        assertTrue(stored.isEmpty());
    }

    @Test
    public void initTimesOutWithoutAConfigAndSucceedsOnceOneSlotIsReady() {
        InitCoordinator coordinator = new InitCoordinator(clock, new InitCoordinator.Host() {
            @Override public void loadConfig() { calls.add("load"); }
            @Override public void startUpstream(int source) { calls.add("start " + source); }
            @Override public void logUpstreamFailure(int source, String log) { }
            @Override public void onUsable() { calls.add("usable"); }
        });
        InitCoordinator.Callback callback = new InitCoordinator.Callback() {
            @Override public void success() { calls.add("success"); }
            @Override public void fail(int code, String msg) { calls.add("fail " + code + " " + msg); }
        };
        // With a 3000 ms timeout and no config by then, fail 500 is reported exactly at 3000 ms
        // and the coordinator stays unusable.
        coordinator.begin(3000, callback);
        clock.advance(2999);
        assertEquals(List.of("load"), calls);
        clock.advance(1);
        assertEquals(List.of("load", "fail 500 初始化超时"), calls);
        assertFalse(coordinator.isUsable());
        calls.clear();
        // The second begin on the same coordinator records no load.
        coordinator.begin(3000, callback);
        // Config ready for slots 1 and 2 starts both upstreams. The first upstream to become ready
        // makes the coordinator usable and reports success without waiting for slot 2.
        coordinator.onConfigReady(Set.of(1, 2), false);
        coordinator.onUpstreamReady(1);
        assertEquals(List.of("start 1", "start 2", "usable", "success"), calls);
    }

    private static Map<String, String> report(String comportment) {
        Map<String, String> r = new HashMap<>();
        // Each key maps to its own name, so reports differ only in comportment.
        for (String key : new String[]{"sign", "advertStr", "source", "adType", "footnote"}) r.put(key, key);
        r.put("comportment", comportment);
        return r;
    }

    @Test
    public void reportMergerAddsTheRequestCostToTheStyleReport() {
        ReportMerger merger = new ReportMerger();
        // A comportment 1 report at 1000 ms is held back, returning null. The comportment 3 report
        // at 1250 ms comes out with reqCost 250, that is 1250 − 1000.
        assertNull(merger.onReport(report("1"), 1000));
        assertEquals("250", merger.onReport(report("3"), 1250).get("reqCost"));
        // The pairing consumes the stored begin, so a second 3 passes without reqCost.
        assertFalse("no begin left to pair with", merger.onReport(report("3"), 1300).containsKey("reqCost"));
        merger.onReport(report("1"), 2000);
        // A begin older than 600,000 ms is no longer paired, so 600,001 ms later no reqCost is
        // added.
        assertFalse("stale after ten minutes", merger.onReport(report("3"), 2000 + 600_001).containsKey("reqCost"));
        Map<String, String> exposure = report("0");
        // Other comportments, such as 0, pass through unchanged.
        assertEquals(exposure, merger.onReport(exposure, 3000));
    }

    @Test
    public void reportBatcherRetriesAFailedBatchOnceAndSendsSinglyWhenUnsupported() {
        // The sender answers in turn: the first two batches fail, the third is UNSUPPORTED, and
        // every later batch is OK.
        List<ReportBatcher.Result> answers = new ArrayList<>(List.of(ReportBatcher.Result.FAILED,
                ReportBatcher.Result.FAILED, ReportBatcher.Result.UNSUPPORTED));
        ReportBatcher batcher = new ReportBatcher(clock, new ReportBatcher.Sender() {
            @Override public void sendBatch(List<Map<String, String>> items, ReportBatcher.Callback callback) {
                calls.add("batch " + items.size());
                callback.onResult(answers.isEmpty() ? ReportBatcher.Result.OK : answers.remove(0));
            }
            @Override public void sendSingle(Map<String, String> data) { calls.add("single " + data.get("comportment")); }
        }, 30_000, 20, 100, 50);
        batcher.submit(report("3"), false);
        // A non-immediate report is only queued; nothing is sent yet.
        assertEquals(List.of(), calls);
        batcher.submit(report("0"), ReportBatcher.isImmediate("0"));
        // Only the load result ("3") is put back after a failure, and only once.
        batcher.flush();
        batcher.submit(report("2"), true);
        // The first batch of two fails. Then 3 alone is retried and fails again. The batch holding
        // 2 is UNSUPPORTED, so 2 is resent on its own.
        assertEquals(List.of("batch 2", "batch 1", "batch 1", "single 2"), calls);
        batcher.submit(report("0"), true);
        // After a batch was UNSUPPORTED, the next immediate report goes out singly.
        assertEquals("single 0", calls.get(calls.size() - 1));
    }

    @Test
    public void noFillGateHoldsRequestsAfterRepeatedNoFillsUntilTheWindowEnds() {
        // The clock serves as both scheduler and main thread, and gate reports are recorded in
        // calls.
        NoFillGate gate = new NoFillGate(clock, clock, (msg, t) -> calls.add("report " + msg));
        gate.configure(NoFillGate.Settings.of(true, 2, 30_000));
        List<AdFlow.Outcome> outcomes = new ArrayList<>();
        NoFillGate.Request request = new NoFillGate.Request() {
            @Override public boolean isAlive() { return true; }
            @Override public void proceed(AdFlow.Outcome outcome) { calls.add("proceed"); outcomes.add(outcome); }
            @Override public void fail(AdError error) { calls.add("fail " + error.getCode()); }
        };
        for (int i = 0; i < 2; i++) {
            gate.submit("slot", request);
            // advance(0) runs whatever the gate posted for the current time, so the request has
            // proceeded before its outcome is used.
            clock.advance(0);
            // Each of the two requests on slot ends in no fill with code 2001.
            outcomes.get(i).onNoFill(new AdError(2001, "no ad"));
            clock.advance(0);
        }
        // After those two no-fills, the third request on slot is held, while a request for other
        // proceeds.
        gate.submit("slot", request);
        gate.submit("other", request);
        clock.advance(4999);
        assertEquals("the third request waits, another slot passes", 3, outcomes.size());
        // The held request is still waiting at 4999 ms and is released at 5000 ms. Since calls
        // holds only proceeds, no report or failure happened along the way.
        clock.advance(1);
        assertEquals(List.of("proceed", "proceed", "proceed", "proceed"), calls);
    }
}
