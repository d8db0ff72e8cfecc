/*
 * Checks whether the caller is on the main thread and posts work to it.
 */
package com.zenriria.core;

/**
 * 主线程。
 */
public interface MainThread {

    boolean isCurrent();

    void post(Runnable task);
}
