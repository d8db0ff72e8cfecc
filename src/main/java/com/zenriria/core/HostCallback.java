/*
 * Wraps a host's InitCoordinator.Callback so that only the first call to success or fail is posted
 * to the target through the Poster. The shared sent flag is claimed with compareAndSet before
 * posting, so any later or concurrent call, through either method, is dropped. Exceptions from the
 * target are caught inside the posted task and passed to the ErrorSink with the phase name.
 */
package com.zenriria.core;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 宿主初始化回调承接器：对方的回调可能从任意线程上调、可能被误调多次，也可能自身抛异常。
 * SDK 承接后统一「经 Poster 投递、只发一个、异常自我隔离」，宿主的回调不会多发、不会把 SDK 带崩。
 */
public final class HostCallback implements InitCoordinator.Callback {

    /** 投递回调（通常发到主线程）。 */
    public interface Poster {
        void post(Runnable task);
    }

    /** 宿主回调抛出的异常交由此处上报。 */
    public interface ErrorSink {
        void onHostError(String phase, Throwable error);
    }

    private final AtomicBoolean sent = new AtomicBoolean(false);
    private final InitCoordinator.Callback target;
    private final Poster poster;
    private final ErrorSink errors;

    public HostCallback(InitCoordinator.Callback target, Poster poster, ErrorSink errors) {
        this.target = target;
        this.poster = poster;
        this.errors = errors;
    }

    @Override
    public void success() {
        deliver("success", new Runnable() {
            @Override
            public void run() {
                target.success();
            }
        });
    }

    @Override
    public void fail(final int code, final String msg) {
        deliver("fail", new Runnable() {
            @Override
            public void run() {
                target.fail(code, msg);
            }
        });
    }

    private void deliver(final String phase, final Runnable call) {
        // With no target, nothing is posted and sent stays false.
        if (target == null) {
            return;
        }
        if (!sent.compareAndSet(false, true)) {
            return;
        }
        // The target runs inside the posted task, so its exception is caught on the Poster's
        // thread, not in the caller of success or fail.
        poster.post(new Runnable() {
            @Override
            public void run() {
                try {
                    call.run();
                } catch (Throwable error) {
                    report(phase, error);
                }
            }
        });
    }

    /**
     * errors may be null, and an exception from the sink itself is swallowed.
     */
    private void report(String phase, Throwable error) {
        try {
            if (errors != null) {
                errors.onHostError(phase, error);
            }
        } catch (Throwable ignored) {
        }
    }
}
