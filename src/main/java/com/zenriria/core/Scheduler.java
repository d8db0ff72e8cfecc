/*
 * Core timing code schedules cancellable delayed tasks and reads the clock only through this
 * interface.
 */
package com.zenriria.core;

/**
 * 最小调度抽象，用于避免 core 依赖 Android 的 Handler/Looper。
 */
public interface Scheduler {

    /** 取消句柄 */
    interface Cancellable {
        void cancel();
    }

    /** 在 delayMs 毫秒后执行 task，返回可取消的句柄 */
    Cancellable schedule(long delayMs, Runnable task);

    /** 当前毫秒时间戳 */
    long now();
}
