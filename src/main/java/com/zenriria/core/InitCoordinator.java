/*
 * Tracks one config load and the initialisation of each upstream slot it names, and completes
 * every pending begin() session once. begin registers a Session with a timeout and asks the Host
 * for the config if none is accepted or loading. onConfigReady records the slots and starts them,
 * and upstream reports update per-slot State and re-run evaluateLocked. All fields except
 * usableNotified are guarded by lock. Each public method queues Host calls and session callbacks
 * as Runnables under the lock and runs them after releasing it, so host code may call back in.
 * usableLock makes onUsable fire once, ahead of success callbacks.
 */
package com.zenriria.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * 初始化协调者：每个上游记一个状态；已在初始化或已就绪的上游不会重复启动，失败的上游在下次发起时重新启动。
 */
public final class InitCoordinator {

    /** 协调者对宿主（SDK 外壳）的接口。 */
    public interface Host {
        /** 拉起配置请求，结果经 {@link #onConfigReady} / {@link #onConfigFailed} 回来。 */
        void loadConfig();
        /** 启动某上游初始化，结果经 {@link #onUpstreamReady} / {@link #onUpstreamFailed} 回来。 */
        void startUpstream(int source);
        /** 记录上游初始化失败日志。 */
        void logUpstreamFailure(int source, String log);
        /** 可用通知；只调用一次，且先于任何成功回调。 */
        void onUsable();
    }

    /** 一次初始化调用的回调（宿主原样转发）。 */
    public interface Callback {
        void success();
        void fail(int code, String msg);
    }

    /** 上游初始化状态。 */
    public enum State { NOT_STARTED, IN_PROGRESS, READY, FAILED }

    /** 失败结论（含错误码、原因与到达时序，便于在多个失败中挑出最早的一个报出去）。 */
    public static final class Failure {
        final int code;
        final String reason;
        /**
         * Taken from failureSeq, which grows by one per recorded failure, so a smaller seq means
         * an earlier failure.
         */
        final long seq;

        public Failure(int code, String reason, long seq) {
            this.code = code;
            this.reason = reason;
            this.seq = seq;
        }
    }

    public static final int CODE_TIMEOUT = 500;
    public static final String MSG_TIMEOUT = "初始化超时";
    public static final int CODE_NO_UPSTREAM = 501;
    public static final String MSG_NO_UPSTREAM = "配置里没有可用的上游";
    /** 宿主代码抛出异常时使用的错误码。 */
    public static final int CODE_EXCEPTION = 5;

    /** 一次初始化调用的会话（协调者内部的登记单）。 */
    public static final class Session {
        final Callback callback;
        /**
         * Handle from scheduler.schedule, dropped when the session completes or times out.
         */
        Scheduler.Cancellable timeout;
        /**
         * Set once, under lock, by completeLocked. Every completion path checks it, so each
         * callback runs at most once.
         */
        boolean done;

        public Session(Callback callback) {
            this.callback = callback;
        }
    }

    private final Scheduler scheduler;
    private final Host host;
    private final Object lock = new Object();
    /**
     * Slot numbers from the first accepted config, iterated in ascending order.
     */
    private final Set<Integer> sources = new TreeSet<>();
    /**
     * May also hold slots outside sources, since upstream reports are recorded for any slot
     * number.
     */
    private final Map<Integer, State> states = new HashMap<>();
    /** 尚未结案的会话。 */
    private final List<Session> pending = new ArrayList<>();
    /**
     * Once true, later onConfigReady and onConfigFailed calls are ignored and begin no longer
     * requests a config.
     */
    private boolean configAccepted;
    /**
     * Prevents a second loadConfig while one is outstanding. It is reset when a config arrives or
     * fails, so the next begin after a failure loads again.
     */
    private boolean configLoading;
    private boolean onlyRead;
    private long failureSeq;
    /** 一旦认定可用即保持为真。 */
    private boolean usable;
    /**
     * Guarded by usableLock, not lock, because notifyUsableOnce runs from task lists after lock is
     * released.
     */
    private boolean usableNotified;
    private final Object usableLock = new Object();
    /**
     * Holds a Failure for each FAILED slot; an entry is removed when its slot restarts or reports
     * READY.
     */
    private final Map<Integer, Failure> failures = new HashMap<>();

    public InitCoordinator(Scheduler scheduler, Host host) {
        this.scheduler = scheduler;
        this.host = host;
    }

    /** 发起一次初始化：登记入池；配置未到且未在加载时发起配置请求；会话未结案时为其设超时。 */
    public void begin(final long timeoutMs, Callback callback) {
        final Session session = new Session(callback);
        List<Runnable> tasks = new ArrayList<>();
        synchronized (lock) {
            pending.add(session);
            // With a config already accepted, FAILED slots are restarted. The new session then
            // succeeds at once if usable, and otherwise evaluateLocked may settle it together with
            // the other pending sessions.
            if (configAccepted) {
                startUpstreamsLocked(tasks);
                if (usable) {
                    completeLocked(session, true, 0, null, tasks);
                } else {
                    evaluateLocked(tasks);
                }
            } else if (!configLoading) {
                configLoading = true;
                // loadConfig runs outside the lock. A synchronous throw is fed back through
                // onConfigFailed, which fails every pending session, this one included.
                tasks.add(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            host.loadConfig();
                        } catch (Throwable error) {
                            onConfigFailed(CODE_EXCEPTION, String.valueOf(error));
                        }
                    }
                });
            }
            // A session completed above gets no timer. Otherwise the timer is armed while lock is
            // still held, so onTimeout always sees the timeout field set.
            if (!session.done) {
                session.timeout = scheduler.schedule(timeoutMs, new Runnable() {
                    @Override
                    public void run() {
                        onTimeout(session);
                    }
                });
            }
        }
        run(tasks);
    }

    /** 配置到达：有可用上游或允许只读时接受配置并启动上游，否则全部会话以“没有可用上游”失败。 */
    public void onConfigReady(Set<Integer> configured, boolean readOnlyAllowed) {
        List<Runnable> tasks = new ArrayList<>();
        synchronized (lock) {
            // The first accepted config wins. A config that arrives after a failed load is still
            // considered.
            if (configAccepted) {
                return;
            }
            configLoading = false;
            boolean hasSources = configured != null && !configured.isEmpty();
            // A null or empty slot set without read-only permission fails every pending session
            // but leaves configAccepted false, so the next begin loads the config again.
            if (!hasSources && !readOnlyAllowed) {
                failAllLocked(CODE_NO_UPSTREAM, MSG_NO_UPSTREAM, tasks);
            } else {
                configAccepted = true;
                if (hasSources) {
                    sources.addAll(configured);
                } else {
                    onlyRead = true;
                }
                startUpstreamsLocked(tasks);
                // anyReadyLocked covers slots that reported READY before the config arrived;
                // startUpstreamsLocked leaves them READY.
                if (onlyRead || anyReadyLocked()) {
                    markUsableLocked(tasks);
                }
                evaluateLocked(tasks);
            }
        }
        run(tasks);
    }

    /** 拉取配置失败：本次所有会话结案失败。 */
    public void onConfigFailed(int code, String msg) {
        List<Runnable> tasks = new ArrayList<>();
        synchronized (lock) {
            if (configAccepted) {
                return;
            }
            configLoading = false;
            failAllLocked(code, msg, tasks);
        }
        run(tasks);
    }

    /** 上游初始化成功：标记就绪；属于已接受配置的上游时标记可用并重新判定会话。 */
    public void onUpstreamReady(int source) {
        List<Runnable> tasks = new ArrayList<>();
        synchronized (lock) {
            // Duplicate READY reports are ignored, while a READY report after FAILED is accepted
            // and replaces it.
            if (states.get(source) == State.READY) {
                return;
            }
            states.put(source, State.READY);
            failures.remove(source);
            // A slot outside the accepted config, or one reporting before acceptance, is recorded
            // but does not make the coordinator usable.
            if (configAccepted && sources.contains(source)) {
                markUsableLocked(tasks);
                evaluateLocked(tasks);
            }
        }
        run(tasks);
    }

    /** 上游初始化失败：记结论并写日志；该上游在槽位内且配置已接受时重新判定会话。 */
    public void onUpstreamFailed(int source, int code, String msg) {
        onUpstreamFailed(source, code, msg, null);
    }

    /** 上游初始化失败（带根因版）：日志文本附带根因，失败结论仍用 msg。 */
    public void onUpstreamFailed(int source, int code, String msg, String cause) {
        // The log text is msg alone when cause is null, empty or equal to msg; otherwise it is msg
        // followed by a separator and the cause.
        final String logText = (cause == null || cause.length() <= 0 || cause.equals(msg))
                ? msg : msg + "；根因：" + cause;
        List<Runnable> tasks = new ArrayList<>();
        synchronized (lock) {
            State current = states.get(source);
            // A slot already READY or FAILED ignores further failures, so the first failure's seq
            // is kept until startUpstreamsLocked moves the slot back to IN_PROGRESS.
            if (current == State.READY || current == State.FAILED) {
                return;
            }
            states.put(source, State.FAILED);
            failures.put(source, new Failure(code, msg, ++failureSeq));
            // Logging is queued so the host is called outside the lock, and its exceptions are
            // swallowed.
            tasks.add(new Runnable() {
                @Override
                public void run() {
                    try {
                        host.logUpstreamFailure(source, logText);
                    } catch (Throwable ignored) {
                    }
                }
            });
            if (configAccepted && sources.contains(source)) {
                evaluateLocked(tasks);
            }
        }
        run(tasks);
    }

    /** 查询某槽位是否已就绪。 */
    public boolean isReady(int source) {
        synchronized (lock) {
            return states.get(source) == State.READY;
        }
    }

    /** 是否已可用（一旦可用即保持为真）。 */
    public boolean isUsable() {
        synchronized (lock) {
            return usable;
        }
    }

    /** 查询某槽位的当前状态，未记录时为 NOT_STARTED。 */
    public State stateOf(int source) {
        synchronized (lock) {
            State current = states.get(source);
            return current == null ? State.NOT_STARTED : current;
        }
    }

    /** 会话超时：已可用则按成功结案，否则以超时失败结案。 */
    private void onTimeout(Session session) {
        List<Runnable> tasks = new ArrayList<>();
        synchronized (lock) {
            // Covers a timer that fires after completeLocked has already finished this session.
            if (session.done) {
                return;
            }
            session.timeout = null;
            // Success here is a fallback; evaluateLocked settles sessions as soon as a slot is READY.
            if (usable) {
                completeLocked(session, true, 0, null, tasks);
            } else {
                completeLocked(session, false, CODE_TIMEOUT, MSG_TIMEOUT, tasks);
            }
        }
        run(tasks);
    }

    /** 启动槽位内尚未开始或已失败的上游。 */
    private void startUpstreamsLocked(List<Runnable> tasks) {
        for (int source : sources) {
            State current = states.get(source);
            // Only missing, NOT_STARTED or FAILED slots start; IN_PROGRESS and READY slots are
            // left alone.
            if (current != null && current != State.NOT_STARTED && current != State.FAILED) {
                continue;
            }
            states.put(source, State.IN_PROGRESS);
            failures.remove(source);
            tasks.add(new Runnable() {
                @Override
                public void run() {
                    try {
                        host.startUpstream(source);
                    } catch (Throwable error) {
                        // A synchronous throw from startUpstream becomes a CODE_EXCEPTION failure
                        // for that slot, which may settle sessions.
                        onUpstreamFailed(source, CODE_EXCEPTION, String.valueOf(error));
                    }
                }
            });
        }
    }

    /** 首次标记可用，并排入可用通知（幂等）。 */
    private void markUsableLocked(List<Runnable> tasks) {
        if (usable) {
            return;
        }
        // onUsable is queued rather than called, so it runs outside lock.
        usable = true;
        tasks.add(new Runnable() {
            @Override
            public void run() {
                notifyUsableOnce();
            }
        });
    }

    /** 可用通知只发一次。 */
    private void notifyUsableOnce() {
        // Holding usableLock across onUsable makes a concurrent caller wait until onUsable
        // returns, which keeps it ahead of any success callback.
        synchronized (usableLock) {
            if (usableNotified) {
                return;
            }
            usableNotified = true;
            try {
                host.onUsable();
            } catch (Throwable ignored) {
            }
        }
    }

    /** 结案单个会话：取消其超时，排入回调。 */
    private void completeLocked(final Session session, final boolean success,
                                final int code, final String msg, List<Runnable> tasks) {
        if (session.done) {
            return;
        }
        session.done = true;
        // The timer is cancelled under lock. A timer that already fired is stopped by the done
        // check in onTimeout.
        pending.remove(session);
        if (session.timeout != null) {
            session.timeout.cancel();
            session.timeout = null;
        }
        // The callback is queued so it runs after lock is released. Callback exceptions are
        // swallowed.
        tasks.add(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    /* 保证可用通知先于成功回调 */
                    notifyUsableOnce();
                }
                Callback callback = session.callback;
                if (callback == null) {
                    return;
                }
                try {
                    if (success) {
                        callback.success();
                    } else {
                        callback.fail(code, msg);
                    }
                } catch (Throwable ignored) {
                }
            }
        });
    }

    private boolean anyReadyLocked() {
        for (int source : sources) {
            if (states.get(source) == State.READY) {
                return true;
            }
        }
        return false;
    }

    /** 判定会话结局：任一就绪 → 全部成功；全部失败 → 以最早的失败结案；仍有未定的上游则不以失败结案。 */
    private void evaluateLocked(List<Runnable> tasks) {
        // Nothing is settled before a config is accepted or when no session is waiting.
        if (!configAccepted || pending.isEmpty()) {
            return;
        }
        if (onlyRead) {
            /* 只读配置：无上游可等，直接成功 */
            completeAllLocked(true, 0, null, tasks);
            return;
        }
        boolean anyReady = false;
        boolean unsettled = false;
        Failure earliest = null;
        // One READY slot is enough for success. A slot still NOT_STARTED or IN_PROGRESS only holds
        // back a failure: slots {1, 2} with 1 FAILED and 2 IN_PROGRESS leave sessions pending.
        for (int source : sources) {
            State current = states.get(source);
            if (current == State.READY) {
                anyReady = true;
            } else if (current == State.FAILED) {
                Failure failure = failures.get(source);
                // The smallest seq wins. If slot 3 failed with seq 1 and slot 1 with seq 2,
                // sessions fail with slot 3's code and reason.
                if (failure != null && (earliest == null || failure.seq < earliest.seq)) {
                    earliest = failure;
                }
            } else {
                unsettled = true;
            }
        }
        if (anyReady) {
            completeAllLocked(true, 0, null, tasks);
        } else if (earliest != null && !unsettled) {
            completeAllLocked(false, earliest.code, earliest.reason, tasks);
        }
    }

    /** 全体结案。对快照遍历，completeLocked 会把会话从 pending 中移除。 */
    private void completeAllLocked(boolean success, int code, String msg, List<Runnable> tasks) {
        List<Session> snapshot = new ArrayList<>(pending);
        for (Session session : snapshot) {
            completeLocked(session, success, code, msg, tasks);
        }
    }

    /** 全部会话以失败结案。 */
    private void failAllLocked(int code, String msg, List<Runnable> tasks) {
        completeAllLocked(false, code, msg, tasks);
    }

    /**
     * Runs on the calling thread after lock is released, in queue order. One task's exception does
     * not stop the rest.
     */
    private static void run(List<Runnable> tasks) {
        for (Runnable task : tasks) {
            try {
                task.run();
            } catch (Throwable ignored) {
            }
        }
    }
}
