/*
 * Stand-in for the Flutter embedding (not the real library): a named event stream on the
 * in-process BinaryMessenger.
 */
package io.flutter.plugin.common;

/** A named event channel: Dart listens and cancels, the native side sends through an EventSink. */
public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the handler for listen / cancel from Dart; null removes it. */
    public void setStreamHandler(StreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }

    /** Called when Dart starts or stops listening. */
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /** Where the native side sends events to a listening Dart stream. */
    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }
}
