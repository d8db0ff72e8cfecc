/*
 * Stand-in for the Flutter embedding (not the real library): an in-process messenger. The native
 * side sets channel handlers through MethodChannel / EventChannel; the Dart side is played by
 * whoever holds this object (invoke, listen, cancel, setDartListener). Values pass as plain Java
 * objects; nothing is encoded.
 */
package io.flutter.plugin.common;

import android.os.Looper;
import android.util.Log;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/** Keeps one method-call handler per channel and one stream handler per event channel. */
public class BinaryMessenger {
    private static final String TAG = "BinaryMessenger";

    /** Receives every call a native MethodChannel makes back to Dart. */
    public interface DartListener {
        void onInvoke(String channel, String method, Object arguments);
    }

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private final Map<String, Sink> activeSinks = new ConcurrentHashMap<>();
    private volatile DartListener dartListener;

    // ---- native side (used by MethodChannel and EventChannel) ----

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    void sendToDart(String channel, String method, Object arguments) {
        warnIfOffMainThread("invokeMethod " + channel + "." + method);
        DartListener listener = dartListener;
        if (listener != null) {
            listener.onInvoke(channel, method, arguments);
        }
    }

    // ---- Dart side ----

    /** Sets the one listener for calls back to Dart; null removes it. */
    public void setDartListener(DartListener listener) {
        dartListener = listener;
    }

    /**
     * Calls method on channel. With no handler the reply is notImplemented; a handler that throws
     * gets error("error", message, null), as the engine does.
     */
    public void invoke(String channel, String method, Object arguments, MethodChannel.Result result) {
        Reply reply = new Reply(channel + "." + method, result);
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            Log.e(TAG, "Handler of " + channel + "." + method + " threw", e);
            if (!reply.done.get()) {
                reply.error("error", e.getMessage(), null);
            }
        }
    }

    /**
     * Starts listening on an event channel. A listen while one is active cancels the old one
     * first. With no stream handler the sink gets error("no_handler", ...).
     */
    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            events.error("no_handler", "No stream handler on " + channel, null);
            return;
        }
        Sink previous = activeSinks.remove(channel);
        if (previous != null) {
            previous.open.set(false);
            handler.onCancel(null);
        }
        Sink sink = new Sink(channel, events);
        activeSinks.put(channel, sink);
        try {
            handler.onListen(arguments, sink);
        } catch (RuntimeException e) {
            Log.e(TAG, "Stream handler of " + channel + " threw on listen", e);
            activeSinks.remove(channel, sink);
            events.error("error", e.getMessage(), null);
        }
    }

    /** Stops listening; events sent after this are dropped. */
    public void cancel(String channel, Object arguments) {
        Sink sink = activeSinks.remove(channel);
        if (sink == null) {
            Log.w(TAG, "No active stream to cancel on " + channel);
            return;
        }
        sink.open.set(false);
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onCancel(arguments);
        }
    }

    /** Names of the method channels that have a handler now, sorted. */
    public Set<String> getMethodChannelNames() {
        return new TreeSet<>(methodHandlers.keySet());
    }

    /** Names of the event channels that have a stream handler now, sorted. */
    public Set<String> getEventChannelNames() {
        return new TreeSet<>(streamHandlers.keySet());
    }

    private static void warnIfOffMainThread(String what) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.w(TAG, what + " on thread " + Thread.currentThread().getName()
                    + "; the real engine requires the main thread");
        }
    }

    /** Passes one reply on; a second reply throws, as in the engine. */
    private static final class Reply implements MethodChannel.Result {
        private final String call;
        private final MethodChannel.Result target;
        final AtomicBoolean done = new AtomicBoolean(false);

        Reply(String call, MethodChannel.Result target) {
            this.call = call;
            this.target = target;
        }

        private void claim() {
            warnIfOffMainThread("reply to " + call);
            if (!done.compareAndSet(false, true)) {
                throw new IllegalStateException("Reply already submitted for " + call);
            }
        }

        @Override
        public void success(Object result) {
            claim();
            target.success(result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            claim();
            target.error(errorCode, errorMessage, errorDetails);
        }

        @Override
        public void notImplemented() {
            claim();
            target.notImplemented();
        }
    }

    /** Passes events on while Dart listens; endOfStream closes it. */
    private static final class Sink implements EventChannel.EventSink {
        private final String channel;
        private final EventChannel.EventSink target;
        final AtomicBoolean open = new AtomicBoolean(true);

        Sink(String channel, EventChannel.EventSink target) {
            this.channel = channel;
            this.target = target;
        }

        @Override
        public void success(Object event) {
            warnIfOffMainThread("event on " + channel);
            if (open.get()) {
                target.success(event);
            }
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            warnIfOffMainThread("error event on " + channel);
            if (open.get()) {
                target.error(errorCode, errorMessage, errorDetails);
            }
        }

        @Override
        public void endOfStream() {
            warnIfOffMainThread("end of stream on " + channel);
            if (open.compareAndSet(true, false)) {
                target.endOfStream();
            }
        }
    }
}
