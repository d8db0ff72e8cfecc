/*
 * Collects report items under the object's monitor and sends them in batches. A batch goes out
 * when the count reaches flushAt, when flushNow is passed, on flush, or when the scheduled timer
 * fires. Draining always empties the whole queue, cancels the timer and bumps timerSeq; sending
 * then happens outside the lock. send splits a drain into chunks, each with a one-shot callback.
 * onBatchResult switches to permanent single sending on UNSUPPORTED and puts items back once on
 * FAILED. Each item carries its enqueue time, from which a delay field is computed when it is
 * stamped.
 */
package com.zenriria.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 事件上报组包器。
 *
 * 攒够 `flushAt` 条、等满 `maxDelayMs` 或主动调用 `flush` 时批量发送。
 * 每条记录入队时间，发送时把 `now - enqueuedAt` 写进 `delay`。
 * 队列超过 `maxQueue` 时丢弃最早的条目；批量接口不可用后改为逐条发送。
 */
public final class ReportBatcher {
    static final String KEY_DELAY = "delay";

    private static final long DEFAULT_MAX_DELAY_MS = 30_000L;
    private static final int DEFAULT_FLUSH_AT = 20;
    private static final int DEFAULT_MAX_QUEUE = 100;
    private static final int DEFAULT_MAX_PER_REQUEST = 50;

    public enum Result {
        /**
         * OK and REJECTED both leave the chunk dropped; onBatchResult does nothing for them.
         */
        OK,
        /** 批量接口不可用：本包及队列剩余条目改为逐条发送，之后不再组包 */
        UNSUPPORTED,
        /** 发送失败：未重试过的条目放回队首，只重试一次 */
        FAILED,
        /** 不重试 */
        REJECTED,
    }

    /**
     * 实际发送方。
     */
    public interface Sender {
        /**
         * 批量发送，结果经 callback 回报；重复回报只认第一次。
         */
        void sendBatch(List<Map<String, String>> items, Callback callback);

        /**
         * 逐条发送。
         */
        void sendSingle(Map<String, String> data);
    }

    /**
     * {@link Sender#sendBatch} 的结果回调。
     */
    public interface Callback {
        void onResult(Result result);
    }


    public static final class Pending {
        final Map<String, String> item;
        final long enqueuedAt;
        /**
         * Marks a copy already put back once after FAILED, so a second failure drops it.
         */
        final boolean retried;

        public Pending(Map<String, String> item, long enqueuedAt, boolean retried) {
            this.item = item;
            this.enqueuedAt = enqueuedAt;
            this.retried = retried;
        }
    }


    private final Scheduler scheduler;
    private final Sender sender;
    private final long maxDelayMs;
    private final int flushAt;
    private final int maxQueue;
    private final int maxPerRequest;


    private final ArrayDeque<Pending> queue = new ArrayDeque<>();
    private Scheduler.Cancellable timer;
    /**
     * Incremented on every schedule and drain, so an old timer callback can tell it has been
     * superseded.
     */
    private int timerSeq;
    /**
     * 批量接口回报不支持后置为 false，此后逐条发送。
     */
    private boolean batchSupported = true;

    public ReportBatcher(Scheduler scheduler, Sender sender) {
        this(scheduler, sender, DEFAULT_MAX_DELAY_MS, DEFAULT_FLUSH_AT, DEFAULT_MAX_QUEUE, DEFAULT_MAX_PER_REQUEST);
    }

    public ReportBatcher(Scheduler scheduler, Sender sender, long maxDelayMs, int flushAt, int maxQueue, int maxPerRequest) {
        this.scheduler = scheduler;
        this.sender = sender;
        this.maxDelayMs = maxDelayMs;
        this.flushAt = flushAt;
        this.maxQueue = maxQueue;
        this.maxPerRequest = maxPerRequest;
    }

    /**
     * 取值既不是 "3" 也不是 "1" 时为 true；批量失败重试时跳过这类条目。
     */
    public static boolean isImmediate(String event) {
        // A missing key gives null, which is also immediate, so items without that field are never
        // retried.
        return !ReportMerger.BEHAVIOR_RESPONSE.equals(event) && !ReportMerger.BEHAVIOR_REQUEST.equals(event);
    }

    private void enqueueLocked(Pending pending) {
        queue.addLast(pending);
        // With maxQueue 100, adding the 101st item drops the oldest.
        while (queue.size() > maxQueue) {
            queue.removeFirst();
        }
    }

    private List<Pending> drainLocked() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Bumped even when no timer exists, so a callback already running fails the seq check
        // instead of draining again.
        timerSeq++;
        // Returns a snapshot; an empty queue yields an empty list, for which send does nothing.
        List<Pending> drained = new ArrayList<>(queue);
        queue.clear();
        return drained;
    }

    private void scheduleLocked() {
        final int seq = ++timerSeq;
        // The callback runs on the scheduler's thread. It drains under the lock, then sends
        // outside it.
        timer = scheduler.schedule(maxDelayMs, new Runnable() {
            @Override
            public void run() {
                List<Pending> drained;
                synchronized (ReportBatcher.this) {
                    if (seq != timerSeq) {
                        return;
                    }
                    timer = null;
                    drained = drainLocked();
                }
                send(drained);
            }
        });
    }

    /**
     * 批量可用时按 maxPerRequest 分包调用 {@link Sender#sendBatch}，
     * 否则逐条调用 {@link Sender#sendSingle}。
     */
    private void send(List<Pending> drained) {
        boolean single;
        synchronized (this) {
            // Read under the lock; another chunk's UNSUPPORTED result may flip it while this drain
            // is still being sent.
            single = !batchSupported;
        }
        if (single) {
            for (Map<String, String> data : stamped(drained)) {
                sender.sendSingle(data);
            }
            return;
        }
        // Example: 120 items with maxPerRequest 50 give chunks 0–49, 50–99 and 100–119. Each chunk
        // is copied because subList is only a view of drained.
        for (int from = 0; from < drained.size(); from += maxPerRequest) {
            final List<Pending> chunk = new ArrayList<>(drained.subList(from, Math.min(drained.size(), from + maxPerRequest)));
            sender.sendBatch(stamped(chunk), new Callback() {
                // Guarded by the callback object's own monitor, so each chunk's result is handled
                // at most once.
                private boolean answered;

                @Override
                public void onResult(Result result) {
                    synchronized (this) {
                        if (answered) {
                            return;
                        }
                        answered = true;
                    }
                    onBatchResult(chunk, result);
                }
            });
        }
    }

    private List<Map<String, String>> stamped(List<Pending> chunk) {
        // One timestamp per call, so every item in a batch is stamped against the same moment. The
        // queued maps are copied, not modified.
        long now = scheduler.now();
        List<Map<String, String>> items = new ArrayList<>(chunk.size());
        for (Pending p : chunk) {
            Map<String, String> item = new HashMap<>(p.item);
            long delay = now - p.enqueuedAt;
            if (delay > 0) {
                item.put(KEY_DELAY, String.valueOf(delay));
            }
            items.add(item);
        }
        return items;
    }

    private void onBatchResult(List<Pending> chunk, Result result) {
        // The failed chunk and everything still queued go out one by one, and later submits bypass
        // the queue.
        if (result == Result.UNSUPPORTED) {
            List<Pending> rest;
            synchronized (this) {
                batchSupported = false; // 此后不再组包
                rest = drainLocked();
            }
            for (Map<String, String> data : stamped(chunk)) {
                sender.sendSingle(data);
            }
            for (Map<String, String> data : stamped(rest)) {
                sender.sendSingle(data);
            }
            return;
        }
        if (result == Result.FAILED) { // 未重试过的条目按原顺序放回队首
            synchronized (this) {
                // Walking backwards with addFirst puts the items back at the head in their
                // original order. Each copy keeps its first enqueue time, so the later delay
                // covers the whole wait.
                for (int i = chunk.size() - 1; i >= 0; i--) {
                    Pending p = chunk.get(i);
                    if (p.retried || isImmediate(p.item.get("comportment"))) {
                        continue;
                    }
                    queue.addFirst(new Pending(p.item, p.enqueuedAt, true));
                }
                // Trimming drops from the head, so the re-queued items are the first to go.
                while (queue.size() > maxQueue) {
                    queue.removeFirst();
                }
                // Retried items go out with the next timer, flush or threshold drain.
                if (!queue.isEmpty() && timer == null) {
                    scheduleLocked();
                }
            }
            return;
        }
    }

    /**
     * 提交一条事件：flushNow 为 true 或攒够 flushAt 条时立即发送，否则等计时器；
     * 批量不可用时直接逐条发送。
     */
    public void submit(Map<String, String> item, boolean flushNow) {
        boolean single = false;
        List<Pending> drained = null;
        synchronized (this) {
            // Once batching is off the item is sent as given, without queuing or a delay field.
            if (!batchSupported) {
                single = true;
            } else {
                enqueueLocked(new Pending(item, scheduler.now(), false));
                // With the default flushAt of 20, the 20th queued item triggers a drain that
                // includes itself.
                if (flushNow || queue.size() >= flushAt) {
                    drained = drainLocked();
                } else if (timer == null) {
                    scheduleLocked();
                }
            }
        }
        if (single) {
            sender.sendSingle(item);
            return;
        }
        if (drained != null) {
            send(drained);
        }
    }

    /**
     * 立即发送队列里的所有条目。
     */
    public void flush() {
        // Also cancels any pending timer; with an empty queue nothing is sent.
        List<Pending> drained;
        synchronized (this) {
            drained = drainLocked();
        }
        send(drained);
    }
}
