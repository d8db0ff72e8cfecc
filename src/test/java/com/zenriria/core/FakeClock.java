/*
 * Test helper: a manual clock for the core's Scheduler and MainThread; tasks run only in advance.
 */
package com.zenriria.core;

import java.util.ArrayList;
import java.util.List;

final class FakeClock implements Scheduler, MainThread {
    private final List<Object[]> tasks = new ArrayList<>();
    private long now = 1_000_000L;

    @Override
    public Cancellable schedule(long delayMs, Runnable task) {
        Object[] entry = {now + delayMs, task};
        tasks.add(entry);
        return () -> tasks.remove(entry);
    }

    @Override
    public long now() {
        return now;
    }

    @Override
    public boolean isCurrent() {
        return true;
    }

    @Override
    public void post(Runnable task) {
        schedule(0, task);
    }

    /** Runs every task due within ms, in time order, then moves the clock to the end. */
    void advance(long ms) {
        long end = now + ms;
        while (true) {
            Object[] next = null;
            for (Object[] entry : tasks) {
                if ((long) entry[0] <= end && (next == null || (long) entry[0] < (long) next[0])) next = entry;
            }
            if (next == null) break;
            tasks.remove(next);
            now = Math.max(now, (long) next[0]);
            ((Runnable) next[1]).run();
        }
        now = end;
    }
}
