/*
 * Builds java.lang.reflect.Proxy wrappers around a host listener interface, so host behaviour
 * cannot break the SDK's calls into it. Each proxied call answers Object methods locally, then
 * notifies the optional Observer, then hands the real call to dispatch, which runs it directly on
 * the main thread or posts it there. The mute check and the reflective invoke happen inside that
 * task, at delivery time. Exceptions from the observer, mute switch, dispatch or target go to the
 * ErrorSink, and the caller always receives the return type's default value.
 */
package com.zenriria.core;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 宿主监听总闸：把对方实现的监听口包一层防护——主线程上直接转发，其他线程投递到主线程；观察/静音插口按需启用，默认透传。
 */
public final class HostListeners {

    /** 每次调用监听口时的观察回调。 */
    public interface Observer {
        void onCall(String method);
    }

    /** 静音开关：返回 true 时该次调用不转发给目标。 */
    public interface Mute {
        boolean muted();
    }

    private HostListeners() {}

    /** 给监听口实现对象包一层防护，返回代理。type 须为接口；target 为 null 时代理只返回默认值。 */
    public static <T> T guard(final Class<T> type, final T target, final MainThread main, final HostCallback.ErrorSink sink) {
        return guard(type, target, main, sink, null);
    }

    /** 在基础防护之上叠一层逐调用观察回调，不启用静音；回调自身的异常被隔离并上报 sink。 */
    public static <T> T guard(final Class<T> type, final T target, final MainThread main, final HostCallback.ErrorSink sink, final Observer observer) {
        return guard(type, target, main, sink, observer, null);
    }

    /** 在基础防护之上叠一层静音判定；{@code mute=null} 时不静音。 */
    public static <T> T guard(final Class<T> type, final T target, final MainThread main, final HostCallback.ErrorSink sink, final Observer observer, final Mute mute) {
        // Proxy.newProxyInstance accepts only interfaces, so null or a class is rejected here with
        // a clearer message.
        if (type == null || !type.isInterface()) {
            throw new IllegalArgumentException("type 必须是接口：" + type);
        }
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(final Object proxy, final Method method, final Object[] args) {
                /* Object 基方法不外派：equals/hashCode 按身份、toString 给出识别文本 */
                if (method.getDeclaringClass() == Object.class) {
                    // Answered on the calling thread without touching target, so equals, hashCode
                    // and toString work even when target is null.
                    return answerObjectMethod(proxy, method, args, type);
                }
                // The observer runs on the calling thread before the null-target check, so it also
                // sees calls that will not be delivered.
                if (observer != null) {
                    try {
                        observer.onCall(method.getName());
                    } catch (Throwable error) {
                        /* 观察口是外部注入的扩展点，异常隔离，不影响透传与派送本身 */
                        report(sink, method.getName(), error);
                    }
                }
                if (target == null) {
                    return defaultValue(method.getReturnType());
                }
                // Mute is checked inside the task, so a mute turned on between posting and
                // delivery still drops the call.
                dispatch(new Runnable() {
                    @Override
                    public void run() {
                        if (isMuted(mute, method, sink)) {
                            return;
                        }
                        forward(target, method, args, sink);
                    }
                }, main, method, sink);
                // The target's own return value is never passed back, even when it ran on the main
                // thread. For example, an int method yields 0 and a boolean method yields false.
                return defaultValue(method.getReturnType());
            }
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(),
                new Class<?>[]{type}, handler));
    }

    /** 按线程分流：当前即主线程时直接执行，否则投递到主线程；异常隔离并上报 sink。 */
    private static void dispatch(final Runnable run, final MainThread main, final Method method, final HostCallback.ErrorSink sink) {
        // If main.post throws, the call is not delivered and is only reported.
        try {
            if (main.isCurrent()) {
                run.run();
            } else {
                main.post(run);
            }
        } catch (Throwable error) {
            report(sink, method.getName(), error);
        }
    }

    /** 基类 Object 方法就地应答，身份语义对齐 Object 原生行为。 */
    private static Object answerObjectMethod(Object proxy, Method method, Object[] args, Class<?> type) {
        String name = method.getName();
        if ("equals".equals(name)) {
            /* 身份语义：是自身为真；args 为空时按 null 比较 */
            Object other = args == null || args.length == 0 ? null : args[0];
            return proxy == other;
        }
        if ("hashCode".equals(name)) {
            return System.identityHashCode(proxy);
        }
        return "HostListener(" + type.getName() + ")";
    }

    private static Object defaultValue(Class<?> returnType) {
        // Reference types and void get null. Each primitive gets its zero, because a null returned
        // for a primitive return type makes the proxy throw a NullPointerException.
        if (!returnType.isPrimitive() || returnType == void.class) {
            return null;
        }
        if (returnType == boolean.class) {
            return Boolean.FALSE;
        }
        if (returnType == char.class) {
            return Character.valueOf((char) 0);
        }
        if (returnType == byte.class) {
            return Byte.valueOf((byte) 0);
        }
        if (returnType == short.class) {
            return Short.valueOf((short) 0);
        }
        if (returnType == int.class) {
            return Integer.valueOf(0);
        }
        if (returnType == long.class) {
            return Long.valueOf(0L);
        }
        if (returnType == float.class) {
            return Float.valueOf(0f);
        }
        // Only double is left at this point.
        return Double.valueOf(0d);
    }

    /** 静音判定：异常按静音处理（丢弃比放过安全），并上报。 */
    private static boolean isMuted(Mute mute, Method method, HostCallback.ErrorSink sink) {
        if (mute == null) {
            return false;
        }
        try {
            return mute.muted();
        } catch (Throwable error) {
            report(sink, method.getName(), error);
            // A throwing mute switch counts as muted, so that call is dropped.
            return true;
        }
    }

    /** 派送侧的异常通用吞掉；invoke 的异常须在此拆一层 InvocationTargetException 拿回真因，保持日志可读。 */
    private static void forward(Object target, Method method, Object[] args, HostCallback.ErrorSink sink) {
        try {
            // setAccessible allows the call when the listener interface is not accessible from
            // this package.
            if (!method.isAccessible()) {
                method.setAccessible(true);
            }
            method.invoke(target, args);
        } catch (InvocationTargetException error) {
            Throwable cause = error.getCause();
            // A null cause falls back to reporting the wrapper itself.
            report(sink, method.getName(), cause == null ? error : cause);
        } catch (Throwable error) {
            report(sink, method.getName(), error);
        }
    }

    /**
     * sink may be null, and exceptions from the sink are swallowed.
     */
    private static void report(HostCallback.ErrorSink sink, String method, Throwable error) {
        if (sink == null) {
            return;
        }
        try {
            sink.onHostError(method, error);
        } catch (Throwable ignored) {
        }
    }
}
