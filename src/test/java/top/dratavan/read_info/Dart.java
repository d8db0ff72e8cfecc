/*
 * Test helper: launches MainActivity on the Flutter stand-in and plays the Dart side through its
 * messenger; starts the back-end stand-in once, on a free port, for the SDK tests.
 */
package top.dratavan.read_info;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class Dart {
    private static final ByteArrayOutputStream BACKEND_OUT = new ByteArrayOutputStream();
    private static boolean backendStarted;

    public final MainActivity activity;
    public final FlutterEngine engine;
    /** Every invokeMethod back to Dart, as "channel.method arguments". */
    public final List<String> toDart = new CopyOnWriteArrayList<>();
    /** Every event of the ad event channel. */
    public final List<Object> events = new CopyOnWriteArrayList<>();

    public Dart(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        engine = activity.getFlutterEngine();
        messenger().setDartListener((channel, method, args) -> toDart.add(channel + "." + method + " " + args));
    }

    public BinaryMessenger messenger() {
        return engine.getDartExecutor().getBinaryMessenger();
    }

    /** Calls a method and waits for its reply: the value, "error code message" or "notImplemented". */
    public Object call(String channel, String method, Object args) {
        Object[] reply = new Object[1];
        boolean[] done = new boolean[1];
        messenger().invoke(channel, method, args, new MethodChannel.Result() {
            @Override public void success(Object result) { reply[0] = result; done[0] = true; }
            @Override public void error(String code, String msg, Object details) { reply[0] = "error " + code + " " + msg; done[0] = true; }
            @Override public void notImplemented() { reply[0] = "notImplemented"; done[0] = true; }
        });
        waitFor(() -> done[0]);
        return reply[0];
    }

    public void listenToAdEvents() {
        messenger().listen("com.zenriria.flutter_plugin/adEvent", null, new EventChannel.EventSink() {
            @Override public void success(Object event) { events.add(event); }
            @Override public void error(String code, String msg, Object details) { events.add("error " + code); }
            @Override public void endOfStream() { }
        });
    }

    public View createView(String viewType, int id, Map<String, Object> params) {
        Map<String, Object> args = new HashMap<>();
        args.put("id", id);
        args.put("viewType", viewType);
        args.put("params", params);
        call(FlutterEngine.PLATFORM_VIEWS_CHANNEL, "create", args);
        return engine.getPlatformViews().get(id).getView();
    }

    /** Idles the main looper and lets background threads work until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Whether the view or one of its descendants has the given class name. */
    public static boolean contains(View view, String className) {
        if (view.getClass().getName().equals(className)) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (contains(((ViewGroup) view).getChildAt(i), className)) return true;
        }
        return false;
    }

    /**
     * Starts stubs/backend/Backend.java once on a free port over a copy of its config folder that
     * also holds "no-ms-app" (demo-app without a Meishu app id), and points the SDK at it.
     */
    public static synchronized void startBackend() throws Exception {
        if (backendStarted) return;
        Path dir = Files.createTempDirectory("config");
        String demo = Files.readString(Paths.get("stubs/backend/config/demo-app.json"));
        Files.writeString(dir.resolve("demo-app.json"), demo);
        Files.writeString(dir.resolve("no-ms-app.json"), demo.replace("\"ms-demo-app\"", "\"\""));
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) {
                out.write(b);
                synchronized (BACKEND_OUT) {
                    BACKEND_OUT.write(b);
                }
            }
        }, true, StandardCharsets.UTF_8));
        System.setProperty("backend.config", dir.toString());
        System.setProperty("zenriria.baseUrl", "http://127.0.0.1:" + port + "/");
        Class.forName("Backend").getMethod("main", String[].class).invoke(null, (Object) new String[]{String.valueOf(port)});
        backendStarted = true;
    }

    /** What the back end has printed so far. */
    public static String backendLog() {
        synchronized (BACKEND_OUT) {
            return BACKEND_OUT.toString(StandardCharsets.UTF_8);
        }
    }
}
