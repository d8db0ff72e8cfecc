/*
 * Implements the core's Scheduler and MainThread on Android's main looper through one Handler.
 * Tasks are posted or delayed on the main thread, and cancel removes every pending post of that
 * Runnable, so reusing one Runnable for several schedules cancels them all.
 */
package com.zenriria.utils;

import android.os.Handler;
import android.os.Looper;

import com.zenriria.core.MainThread;
import com.zenriria.core.Scheduler;

/**
 * 基于主线程 Handler 的调度与投递。
 */
public final class MainLooper implements Scheduler, MainThread {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public Cancellable schedule(long delayMs, final Runnable task) {
        handler.postDelayed(task, delayMs);
        return new Cancellable() {
            @Override
            public void cancel() {
                handler.removeCallbacks(task);
            }
        };
    }

    @Override
    public long now() {
        // Wall-clock time, which can move backwards when the device clock is changed.
        return System.currentTimeMillis();
    }

    @Override
    public boolean isCurrent() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    @Override
    public void post(Runnable task) {
        handler.post(task);
    }
}
