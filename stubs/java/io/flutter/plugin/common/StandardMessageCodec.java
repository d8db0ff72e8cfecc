/*
 * Stand-in for the Flutter embedding (not the real library): a codec marker only, since values
 * pass as plain Java objects.
 */
package io.flutter.plugin.common;

/** The default codec, as a shared marker instance. */
public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
