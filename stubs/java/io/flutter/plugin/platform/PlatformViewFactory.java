/*
 * Stand-in for the Flutter embedding (not the real library): the creation arguments arrive as a
 * plain Java object; the codec is kept but never used.
 */
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.MessageCodec;

/** Makes the platform views of one view type. */
public abstract class PlatformViewFactory {
    private final MessageCodec<Object> createArgsCodec;

    public PlatformViewFactory(MessageCodec<Object> createArgsCodec) {
        this.createArgsCodec = createArgsCodec;
    }

    /** args are the creation params Dart sent (a Map, or null). */
    public abstract PlatformView create(Context context, int viewId, Object args);
}
