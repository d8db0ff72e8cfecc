/*
 * Pairs each begin report with a later style report that carries the same five fields, using a
 * deque of start timestamps per key kept in an access-ordered map. Only the synchronized onReport
 * touches that map, so concurrent callers take turns on the instance lock. A begin report pushes a
 * timestamp, and a style report pops the newest live one for its key. Expired starts are pruned
 * lazily on the next push or pop for that same key.
 */
package com.zenriria.core;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 上报融合引擎——纯逻辑，零平台依赖，可 JVM 单测。
 * 把「广告流程开始」与「样式加载完」这两条埋点，合并为一条带本地耗时 reqCost 的样式加载完事件。
 *
 * 关联线索全部取自两条上报自带的字段（sign/advertStr/source/adType/footnote）：
 *   - 开始上报(comportment=1)：组 key 入栈；
 *   - 样式上报(comportment=3)：取同 key 最近一个未过期的开始时间 J，本地 t2-J 注入 reqCost。
 *
 * 开始上报本身返回 null（调用方按 null 不发）。
 * 同 key 留栈（上限 4 条）、10 分钟过期、key 超过 256 个时按 LRU 淘汰最旧。
 * 找不到开始或已过期 → 不加 reqCost，样式原样通过。
 */
public final class ReportMerger {

    static final String BEHAVIOR_REQUEST = "1";
    static final String BEHAVIOR_RESPONSE = "3";
    static final String KEY_REQ_COST = "reqCost";

    /** 开始与样式间隔超过此值视为陈旧配对，不注入 reqCost（10 分钟）。 */
    static final long MAX_AGE_MS = 10 * 60 * 1000L;
    /** 同 key 最多留存的并发未配对开始条数。 */
    static final int MAX_STARTS_PER_KEY = 4;
    /** 总 key 数上限，超出按访问序（LRU）淘汰最旧。 */
    static final int MAX_KEYS = 256;

    /**
     * Passing true makes the map access-ordered, so each get in remember or takeLatest refreshes a
     * key. removeEldestEntry runs after each put, so adding the 257th key evicts the least
     * recently touched one.
     */
    private final LinkedHashMap<String, ArrayDeque<Long>> starts =
            new LinkedHashMap<String, ArrayDeque<Long>>(16, 0.75f, true) {
                @Override
                public boolean removeEldestEntry(Map.Entry<String, ArrayDeque<Long>> eldest) {
                    return size() > MAX_KEYS;
                }
            };

    public ReportMerger() {}

    /**
     * @param extra   上报参数。
     * @param nowMs   当前（本地）时间，毫秒。
     * @return 要发送的参数；需丢弃（开始上报）时返回 null；否则是原样或注入 reqCost 的新 Map（不改入参）。
     */
    public synchronized Map<String, String> onReport(Map<String, String> extra, long nowMs) {
        // Any other value, including a missing field, skips both branches and returns the caller's
        // own map object.
        String behavior = extra.get("comportment");

        if (BEHAVIOR_REQUEST.equals(behavior)) {
            remember(keyOf(extra), nowMs);
            return null;
        }

        if (BEHAVIOR_RESPONSE.equals(behavior)) {
            // Copied first, so a style report comes back as a new map even when no start is found.
            Map<String, String> merged = new HashMap<>(extra);
            Long started = takeLatest(keyOf(extra), nowMs);
            if (started != null) {
                // For example, a start at 1000 and a style report at 1350 give reqCost "350".
                merged.put(KEY_REQ_COST, String.valueOf(nowMs - started));
            }
            return merged;
        }

        return extra;
    }

    private static String keyOf(Map<String, String> e) {
        // Absent fields become the text "null" through string concatenation. So sign "a" with
        // every other field missing gives the key "a|null|null|null|null".
        return e.get("sign") + "|"
                + e.get("advertStr") + "|"
                + e.get("source") + "|"
                + e.get("adType") + "|"
                + e.get("footnote");
    }

    private void remember(String key, long nowMs) {
        ArrayDeque<Long> stack = starts.get(key);
        if (stack == null) {
            stack = new ArrayDeque<>();
            starts.put(key, stack);
        }
        // Pruning before the push keeps stale starts from counting toward the per-key cap.
        dropExpired(stack, nowMs);
        stack.addLast(nowMs);
        // Trimming from the front drops the oldest start, so a fifth start inside ten minutes
        // pushes out the first.
        while (stack.size() > MAX_STARTS_PER_KEY) {
            stack.removeFirst();
        }
    }

    /** 取同 key 最近一个未过期的开始时间，配对成功即消费之；无可用配对返回 null。 */
    private Long takeLatest(String key, long nowMs) {
        ArrayDeque<Long> stack = starts.get(key);
        if (stack == null) {
            return null;
        }
        dropExpired(stack, nowMs);
        // pollLast takes the newest start, so overlapping flows pair newest first, and each style
        // report consumes at most one start.
        Long latest = stack.pollLast();
        // The popped value is already gone from the deque before the future-time check below. An
        // emptied deque is removed so the map holds no empty keys.
        if (stack.isEmpty()) {
            starts.remove(key);
        }
        // 开始时间晚于当前（时钟回拨等）视为无效配对。
        return (latest != null && latest <= nowMs) ? latest : null;
    }

    private static void dropExpired(ArrayDeque<Long> stack, long nowMs) {
        // Starts are appended in call order, so the oldest sits at the front. The check is
        // strictly greater, so a gap of exactly 600000 ms is kept.
        while (!stack.isEmpty() && nowMs - stack.peekFirst() > MAX_AGE_MS) {
            stack.removeFirst();
        }
    }
}
