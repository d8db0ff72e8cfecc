/*
 * Throttles requests per slot key after repeated no-fill results. submit wraps each request in a
 * Ticket and routes the work through submitEvent, which runs it on the main thread. The Ticket is
 * also the Outcome: fill, no-fill and cancel arrive back through the same path. A cooldown timer
 * from the Scheduler ends a window by queuing onWindowEnd, which promotes one waiting ticket to
 * probe. configure swaps the settings at once. Disabling releases every queued request and drops
 * all slots. Slot and ticket state is touched only inside events drained by enqueue.
 */
package com.zenriria.core;

import com.zenriria.listener.AdError;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * 无填充退避闸门，按槽位分别计数。
 *
 * 每个槽位是一个状态机：
 *   放行：连续无填充攒到阈值后进入冷却窗口
 *   等待：冷却窗口计时中，新来的请求排队
 *   就绪：窗口结束，下一个请求作为探测放行
 *   探测：探测有填充则恢复放行；无填充则级别加一、排队请求补发错误、窗口时长翻倍重新冷却
 *
 * 所有状态变化都在主线程的事件队列里串行处理。
 */
public final class NoFillGate {
    public static final class Settings {
        /**
         * Example with the default maximum: level 0 waits 5000 ms, level 1 waits 10000 ms, level 2
         * waits 20000 ms, and level 3 or above waits 30000 ms.
         */
        public static final int DEFAULT_THRESHOLD = 3;
        public static final long FIRST_WINDOW_MS = 5_000L;
        public static final long DEFAULT_MAX_WINDOW_MS = 30_000L;

        private static final int MIN_THRESHOLD = 1;
        private static final int MAX_THRESHOLD = 100;
        private static final long MIN_MAX_WINDOW_MS = FIRST_WINDOW_MS;
        private static final long MAX_MAX_WINDOW_MS = 600_000L;

        /**
         * The initial settings, so every submit proceeds directly until enabled settings are
         * configured.
         */
        public static final Settings OFF = of(false, DEFAULT_THRESHOLD, DEFAULT_MAX_WINDOW_MS);

        public final boolean enabled;
        public final int threshold;

        public final long maxWindowMs;

        private Settings(boolean enabled, int threshold, long maxWindowMs) {
            this.enabled = enabled;
            this.threshold = threshold;
            this.maxWindowMs = maxWindowMs;
        }

        public static Settings of(boolean enabled, int threshold, long maxWindowMs) {
            // Out-of-range input falls back to the defaults: threshold 0 or 101 becomes 3, and a
            // maximum below 5000 or above 600000 becomes 30000.
            if (threshold < MIN_THRESHOLD || threshold > MAX_THRESHOLD) {
                threshold = DEFAULT_THRESHOLD;
            }
            if (maxWindowMs < MIN_MAX_WINDOW_MS || maxWindowMs > MAX_MAX_WINDOW_MS) {
                maxWindowMs = DEFAULT_MAX_WINDOW_MS;
            }
            return new Settings(enabled, threshold, maxWindowMs);
        }

        public long window(int level) {
            long value = FIRST_WINDOW_MS;
            // The loop stops once the maximum is reached, so a huge level cannot overflow the
            // doubling.
            for (int i = 0; i < level && value < maxWindowMs; i++) {
                value *= 2;
            }
            return Math.min(value, maxWindowMs);
        }
    }

    /**
     * 经闸门放行或补发错误的一次请求。
     */
    public interface Request {
        /**
         * 请求是否仍然有效；无效的请求不再被放行或补发错误。
         */
        boolean isAlive();

        void proceed(AdFlow.Outcome outcome);

        void fail(AdError error);
    }

    public interface Handle {
        void cancel();
    }

    private static final Handle NO_OP = new Handle() {
        @Override
        public void cancel() {
        }
    };

    private static final int PASS = 0;
    private static final int WAITING = 1;
    private static final int READY = 2;
    private static final int PROBING = 3;

    private final Scheduler scheduler;
    private final MainThread main;
    private final AdFlow.Reporter reporter;

    /**
     * Volatile because submit and configure read and write it from any thread.
     */
    private volatile Settings settings = Settings.OFF;

    private final Map<String, Slot> slots = new HashMap<>();

    private final ArrayDeque<Runnable> pending = new ArrayDeque<>();
    private boolean draining;

    public NoFillGate(Scheduler scheduler, MainThread main, AdFlow.Reporter reporter) {
        this.scheduler = scheduler;
        this.main = main;
        this.reporter = reporter;
    }

    /**
     * The draining flag makes a nested event append instead of recurse, for example a proceed that
     * reports onFilled synchronously. The nested event runs after the current one. A throwing
     * event is reported, and draining carries on.
     */
    private void enqueue(Runnable event) {
        pending.add(event);
        if (draining) {
            return;
        }
        draining = true;
        try {
            Runnable next;
            while ((next = pending.poll()) != null) {
                try {
                    next.run();
                } catch (Throwable t) {
                    report("退避闸门内部出错", t);
                }
            }
        } finally {
            draining = false;
        }
    }

    private void report(String msg, Throwable throwable) {
        try {
            if (reporter != null) {
                reporter.report(msg, throwable);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * A request whose isAlive throws is treated as dead.
     */
    private boolean alive(Ticket ticket) {
        try {
            return ticket.request.isAlive();
        } catch (Throwable t) {
            report("退避闸门判断请求是否还在时出错", t);
            return false;
        }
    }

    private void cancelWindow(Slot slot) {
        // Bumping windowSeq makes any timer callback already in flight find a mismatch in
        // onWindowEnd and do nothing.
        slot.windowSeq++;
        Scheduler.Cancellable timer = slot.timer;
        if (timer != null) {
            timer.cancel();
            slot.timer = null;
        }
    }

    /**
     * Idempotent. A queued ticket leaves the queue. Cancelling the live probe hands the probe role
     * to the next waiting ticket. A ticket that already proceeded is only flagged, so its later
     * result is ignored.
     */
    private void onCancel(Ticket ticket) {
        if (ticket.cancelled) {
            return;
        }
        ticket.cancelled = true;
        Slot slot = ticket.slot;
        if (slot == null) {
            return;
        }
        if (ticket.queued) {
            slot.waiting.remove(ticket);
            ticket.queued = false;
        } else if (slot.probe == ticket && !slot.detached) {
            probeGone(slot);
        }
    }

    private void onConfigured(Settings newSettings) {
        // Enabled settings need no event work because the new fields are already stored; existing
        // slots keep their counts and windows.
        if (newSettings.enabled) {
            return;
        }
        for (Slot slot : slots.values()) {
            cancelWindow(slot);
            // Detaching makes late results, timers and probe handling from old tickets of this
            // slot do nothing.
            slot.detached = true;
            slot.probe = null;
            Ticket t;
            while ((t = slot.waiting.poll()) != null) {
                t.queued = false;
                // Released without an outcome, so their results are not counted.
                postProceed(t, false, false);
            }
        }
        slots.clear();
    }

    private void onSubmit(String slotKey, Ticket ticket) {
        if (ticket.cancelled) {
            return;
        }
        // Settings may have been disabled between submit and this event. The request then proceeds
        // untracked, with no slot.
        if (!settings.enabled) {
            proceedNow(ticket, false);
            return;
        }
        Slot slot = slots.get(slotKey);
        if (slot == null) {
            slot = new Slot();
            slots.put(slotKey, slot);
        }
        ticket.slot = slot;
        // PASS proceeds with the ticket as outcome so its result is counted. READY makes this
        // request the probe. WAITING and PROBING queue it.
        switch (slot.phase) {
            case PASS:
                proceedNow(ticket, true);
                break;
            case READY:
                slot.phase = PROBING;
                slot.probe = ticket;
                proceedNow(ticket, true);
                break;
            case WAITING:
            case PROBING:
            default:
                ticket.queued = true;
                slot.waiting.add(ticket);
                break;
        }
    }

    private void onResult(Ticket ticket, boolean filled, AdError error) {
        // Only the first result of a ticket counts, and none counts after a cancel.
        if (ticket.reported || ticket.cancelled) {
            return;
        }
        ticket.reported = true;
        Slot slot = ticket.slot;
        if (slot == null || slot.detached) {
            return;
        }
        if (filled) {
            // Any fill, in any phase, returns the slot to PASS with zero counts and releases its
            // queue.
            reset(slot);
            return;
        }
        // A failed probe raises the level, fails every queued request with the probe's error (code
        // 212 if none was given), and cools down longer. With defaults, level 0 to 1 gives a 10000
        // ms window.
        if (slot.phase == PROBING && slot.probe == ticket) {
            slot.probe = null;
            slot.level++;
            if (error == null) {
                error = new AdError(212, "上游没有给出错误信息");
            }
            Ticket t;
            while ((t = slot.waiting.poll()) != null) {
                t.queued = false;
                postFail(t, error);
            }
            startWindow(slot, slot.level); // 按提升后的级别重新冷却
            return;
        }
        // Only no-fills seen in PASS count. With threshold 3, the third consecutive no-fill starts
        // a 5000 ms window. Results arriving during WAITING from tickets that proceeded earlier
        // are ignored.
        if (slot.phase == PASS && ++slot.count >= settings.threshold) {
            slot.level = 0;
            startWindow(slot, 0);
        }
    }

    private void onWindowEnd(Slot slot, int seq) {
        // Ignores timers made stale by a later window, a cancel, a reset or a detach.
        if (slot.detached || seq != slot.windowSeq || slot.phase != WAITING) {
            return;
        }
        slot.timer = null;
        slot.phase = READY;
        promoteProbe(slot);
    }

    private void postFail(Ticket t, AdError error) {
        // Always posted, even from the main thread, so the failure runs in a later turn. It then
        // passes through submitEvent to stay serialized, and rechecks the flags because the ticket
        // may have changed meanwhile.
        main.post(new Runnable() {
            @Override
            public void run() {
                submitEvent(new Runnable() {
                    @Override
                    public void run() {
                        if (t.cancelled || t.proceeded || t.failed || !alive(t)) {
                            return;
                        }
                        t.failed = true;
                        try {
                            // Each request gets its own AdError copy.
                            t.request.fail(new AdError(error.getCode(), error.getMsg()));
                        } catch (Throwable throwable) {
                            report("退避闸门补发错误时出错", throwable);
                        }
                    }
                });
            }
        });
    }

    /**
     * probe says whether a dead ticket must hand the probe role on; withOutcome says whether its
     * result should feed back into the slot.
     */
    private void postProceed(Ticket t, boolean probe, boolean withOutcome) {
        main.post(new Runnable() {
            @Override
            public void run() {
                submitEvent(new Runnable() {
                    @Override
                    public void run() {
                        Slot slot = t.slot;
                        if (t.cancelled || t.proceeded || t.failed || !alive(t)) {
                            if (probe && slot != null && slot.probe == t && !slot.detached) {
                                probeGone(slot);
                            }
                            return;
                        }
                        proceedNow(t, withOutcome);
                    }
                });
            }
        });
    }

    private void probeGone(Slot slot) {
        slot.probe = null;
        slot.phase = READY;
        promoteProbe(slot);
    }

    private void proceedNow(Ticket ticket, boolean withOutcome) {
        // Set before the call, so a re-entrant event already sees the ticket as proceeded.
        ticket.proceeded = true;
        try {
            ticket.request.proceed(withOutcome ? ticket : null);
        } catch (Throwable throwable) {
            report("退避闸门放行请求时出错", throwable);
            Slot slot = ticket.slot;
            // A probe whose proceed throws cannot report a result, so the next waiting ticket
            // takes over.
            if (slot != null && slot.probe == ticket && !slot.detached) {
                probeGone(slot);
            }
        }
    }

    private void promoteProbe(Slot slot) {
        Ticket t;
        do {
            t = slot.waiting.poll();
            if (t == null) {
                return;
            }
            t.queued = false;
        } while (t.cancelled || !alive(t));
        slot.phase = PROBING;
        slot.probe = t;
        postProceed(t, true, true);
    }

    private void reset(Slot slot) {
        cancelWindow(slot);
        slot.count = 0;
        slot.level = 0;
        slot.phase = PASS;
        slot.probe = null;
        Ticket t;
        while ((t = slot.waiting.poll()) != null) {
            t.queued = false;
            // Released with an outcome, so their results count toward the fresh PASS phase.
            postProceed(t, false, true);
        }
    }

    private void startWindow(Slot slot, int level) {
        cancelWindow(slot);
        slot.phase = WAITING;
        // The sequence is captured so this timer only acts if no later window or cancel has
        // replaced it.
        final int seq = ++slot.windowSeq;
        slot.timer = scheduler.schedule(settings.window(level), new Runnable() {
            @Override
            public void run() {
                submitEvent(new Runnable() {
                    @Override
                    public void run() {
                        onWindowEnd(slot, seq);
                    }
                });
            }
        });
    }

    private void submitEvent(final Runnable event) {
        // On the main thread the event runs now, or behind the event being drained. Otherwise it
        // is posted.
        if (main.isCurrent()) {
            enqueue(event);
        } else {
            main.post(new Runnable() {
                @Override
                public void run() {
                    enqueue(event);
                }
            });
        }
    }

    public void configure(final Settings newSettings) {
        if (newSettings == null) {
            return;
        }
        // Written before the event runs, so submit on any thread sees the new enabled flag at
        // once.
        this.settings = newSettings;
        submitEvent(new Runnable() {
            @Override
            public void run() {
                onConfigured(newSettings);
            }
        });
    }

    public Handle submit(final String slotKey, final Request request) {
        if (request == null) {
            return NO_OP;
        }
        // Null request gets NO_OP. An empty key or disabled settings make the request proceed
        // synchronously on the caller's thread, with a null outcome and no tracking.
        if (slotKey == null || slotKey.length() == 0 || !settings.enabled) {
            request.proceed(null);
            return NO_OP;
        }
        final Ticket ticket = new Ticket(request);
        submitEvent(new Runnable() {
            @Override
            public void run() {
                onSubmit(slotKey, ticket);
            }
        });
        // The ticket is returned before onSubmit runs, so a cancel issued right away is queued
        // behind the submit event.
        return ticket;
    }

    public static final class Slot {
        /**
         * count is consecutive PASS no-fills, level sets the window length, probe is the one
         * request let through after a window, and waiting is FIFO.
         */
        int phase = PASS;
        int count;
        int level;
        int windowSeq;
        Ticket probe;
        Scheduler.Cancellable timer;
        boolean detached;
        final ArrayDeque<Ticket> waiting = new ArrayDeque<>();

        private Slot() {
        }
    }

    /* ============================= Ticket ============================= */

    public final class Ticket implements Handle, AdFlow.Outcome {
        /**
         * queued marks membership in the slot's waiting queue. proceeded and failed make delivery
         * happen at most once, and reported admits only the first result.
         */
        final Request request;
        Slot slot;
        boolean queued;
        boolean proceeded;
        boolean failed;
        boolean reported;
        boolean cancelled;

        public Ticket(Request request) {
            this.request = request;
        }

        @Override
        public void cancel() {
            // May be called from any thread; the state change happens inside the serialized event.
            submitEvent(new Runnable() {
                @Override
                public void run() {
                    onCancel(Ticket.this);
                }
            });
        }

        @Override
        public void onFilled() {
            submitEvent(new Runnable() {
                @Override
                public void run() {
                    onResult(Ticket.this, true, null);
                }
            });
        }

        @Override
        public void onNoFill(final AdError error) {
            submitEvent(new Runnable() {
                @Override
                public void run() {
                    onResult(Ticket.this, false, error);
                }
            });
        }

        @Override
        public void onCancelled() {
            cancel();
        }
    }
}
