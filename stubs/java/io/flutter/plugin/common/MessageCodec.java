/*
 * Stand-in for the Flutter embedding (not the real library): values pass between the two sides as
 * plain Java objects, so a codec only names itself and encodes nothing.
 */
package io.flutter.plugin.common;

/** A codec marker; the stand-in does no encoding. */
public interface MessageCodec<T> {
}
