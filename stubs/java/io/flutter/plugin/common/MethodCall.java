/*
 * Stand-in for the Flutter embedding (not the real library): a method name and its arguments as a
 * plain Java object.
 */
package io.flutter.plugin.common;

import java.util.Map;

/** One call from Dart: a method name and its arguments. */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The value under key when the arguments are a Map, else null. The cast is unchecked. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (!(arguments instanceof Map)) {
            return null;
        }
        return (T) ((Map<?, ?>) arguments).get(key);
    }
}
