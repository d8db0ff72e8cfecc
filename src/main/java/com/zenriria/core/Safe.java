/*
 * Static helpers that keep failures away from callers: one runs a task with a fallback value, the
 * other reports the deepest cause of a throwable.
 */
package com.zenriria.core;

import java.util.concurrent.Callable;

/**
 * 防崩兜底小工具。
 */
public final class Safe {

    private Safe() {}

    /** 执行并在任何 Throwable（含 Error）或结果为 null 时返回 fallback，绝不向调用方抛出。 */
    public static <T> T call(Callable<T> task, T fallback) {
        try {
            T v = task.call();
            return v == null ? fallback : v;
        } catch (Throwable t) {
            return fallback;
        }
    }

    /**
     * 取异常的根因文本——顺着 getCause 链走到底（最多 32 层），用它的 toString（含异常类名）。
     * @return cause 文本；无 cause 或根因即自身时返回 null。
     */
    public static String rootCauseText(Throwable t) {
        if (t == null) return null;
        Throwable cur = t;
        int guard = 0;
        // The guard caps the walk at 32 getCause steps, so a cause cycle longer than one link
        // cannot loop forever. The c == cur test stops a self-referencing cause.
        while (guard++ < 32) {
            Throwable c = cur.getCause();
            if (c == null || c == cur) break;
            cur = c;
        }
        // For example, an IOException wrapping an IllegalStateException yields the latter's
        // toString.
        if (cur == t) return null;
        return String.valueOf(cur);
    }
}
