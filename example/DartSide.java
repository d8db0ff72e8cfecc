/*
 * Example start: plays the Dart side. Launches MainActivity under Robolectric on the Flutter
 * embedding stand-in, runs the steps of the file -Dsteps names through the stand-in messenger and
 * prints every reply, call back to Dart, event and created view. Steps: extra <name> <value>,
 * launch, call <channel> <method> [json], listen <eventChannel> [json], view <viewType> <id> [json],
 * views, wait <ms>, click <viewId>, file <path under cacheDir>, intents; # starts a comment.
 *   mvn -q test -Dtest=DartSide -Dsteps=example/ads.steps -Dsurefire.failIfNoSpecifiedTests=false
 */
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import top.dratavan.read_info.MainActivity;

/**
 * Drives the app's MainActivity under Robolectric from a text script. play reads one step per line
 * and hands it to step, then drains the main looper after every step so that posted work and
 * replies print before the next line is echoed. The steps share three fields: the mutable intent,
 * which gathers extras until launch uses it, and the activity and engine, which launch sets. Steps
 * that go through messenger() fail with "launch first" until launch has run. Replies, event sinks
 * and the listener set in launch all print through fmt to one UTF-8 stream, and Robolectric's log
 * writes to that stream too. A step that throws is counted and the remaining steps still run, but
 * the test fails at the end.
 */
@RunWith(RobolectricTestRunner.class)
public class DartSide {
    /**
     * This is an autoflushing UTF-8 wrapper over stdout, so non-ASCII text prints intact and each
     * line appears as soon as it is written, in the same order as the log output that play routes
     * here.
     */
    private final PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
    /**
     * serializeNulls keeps null fields and null replies visible as null, and disableHtmlEscaping
     * leaves characters such as < and = unescaped in the printed JSON.
     */
    private final Gson printer = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    /**
     * One intent serves the whole run: each extra step adds to it, and launch targets it at
     * MainActivity and starts with it, so only extras listed before launch are in the intent the
     * activity starts with.
     */
    private final Intent intent = new Intent();
    /**
     * Both fields are null until launch sets them, and a second launch replaces them with a new
     * activity and engine.
     */
    private MainActivity activity;
    private FlutterEngine engine;

    @Test
    public void play() throws Exception {
        String steps = System.getProperty("steps");
        // A missing or blank property, or one beginning with $, makes Assume skip the test instead
        // of failing it.
        Assume.assumeTrue("pass -Dsteps=<file>", steps != null && !steps.isBlank() && !steps.startsWith("$"));
        // Robolectric's android.util.Log output goes to the same stream, so app logs appear
        // between the step echoes.
        ShadowLog.stream = out;
        int failed = 0;
        for (String raw : Files.readAllLines(new File(steps).toPath(), StandardCharsets.UTF_8)) {
            String line = raw.strip();
            // Blank lines and lines starting with # are skipped before the echo, so they neither
            // print nor count; a # later in a line is not treated as a comment.
            if (line.isEmpty() || line.startsWith("#")) continue;
            out.println("> " + line);
            try {
                step(line);
                // Idling here runs whatever the step posted to the main thread before the next
                // line is echoed.
                shadowOf(Looper.getMainLooper()).idle();
            } catch (Exception e) {
                // The failure is counted and its stack trace printed, and the loop moves on; the
                // count is checked only once every line has run.
                failed++;
                e.printStackTrace(out);
            }
        }
        // When the last step throws, its own idle is skipped, so this drain still runs what it
        // posted before the count is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("failed steps", 0, failed);
    }

    private void step(String line) throws Exception {
        // The two splits keep a trailing remainder whole. With a limit of 4, everything from the
        // fourth word on becomes the JSON argument for call and view; with a limit of 3,
        // everything from the third word on becomes the extra value, the listen argument or the
        // file path. Those parts may therefore contain spaces; for example, call ch m {"a": 1}
        // yields ch, m and {"a": 1}.
        String[] w = line.split("\\s+", 4);
        String[] w3 = line.split("\\s+", 3);
        // A step with too few words throws ArrayIndexOutOfBoundsException, and play counts it as a
        // failed step just as it counts an unknown step name.
        switch (w[0]) {
            case "extra" -> putExtra(w3[1], w3[2]);
            case "launch" -> launch();
            // The reply is labelled channel.method so that output from several calls can be told
            // apart; the arguments are null when no JSON follows the method name.
            case "call" -> messenger().invoke(w[1], w[2], json(w, 3), reply(w[1] + "." + w[2]));
            case "listen" -> messenger().listen(w3[1], json(w3, 2), sink(w3[1]));
            case "view" -> createView(w[1], Integer.parseInt(w[2]), json(w, 3));
            // Each platform view the engine holds prints with its id and class, followed by an
            // indented tree of its root view.
            case "views" -> engine.getPlatformViews().forEach((id, v) -> {
                out.println("view " + id + " " + v.getClass().getName());
                dump(v.getView(), 1);
            });
            case "wait" -> pause(Long.parseLong(w[1]));
            case "click" -> click(Integer.parseInt(w[1]));
            case "file" -> file(w3[1]);
            case "intents" -> intents();
            default -> throw new IllegalArgumentException("unknown step: " + line);
        }
    }

    /** An int if the value parses as one, a double if it has a dot and parses, else a String. */
    private void putExtra(String name, String value) {
        try {
            // Integer.parseInt is tried first, so 5 becomes an int, 5.0 becomes a double, and 1e3
            // becomes a String because it has no dot. The value 1.2.3 also becomes a String, since
            // parseDouble throws on it. 3000000000 overflows int and has no dot, so it ends up as
            // a String as well.
            intent.putExtra(name, Integer.parseInt(value));
            return;
        } catch (NumberFormatException notInt) { /* maybe a double */ }
        try {
            if (value.contains(".")) {
                intent.putExtra(name, Double.parseDouble(value));
                return;
            }
        } catch (NumberFormatException notDouble) { /* a String then */ }
        intent.putExtra(name, value);
    }

    private void launch() {
        // This points the shared intent at MainActivity, so the extras already put on it travel
        // with the launch.
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // Robolectric's setup() drives the activity through create, start, post-create, resume and
        // visible before get() returns it.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        engine = activity.getFlutterEngine();
        BinaryMessenger m = messenger();
        // The listener prints each channel, method and argument set it receives, prefixed with
        // dart <-.
        m.setDartListener((channel, method, args) -> out.println("dart <- " + channel + "." + method + " " + fmt(args)));
        // The registered names print once after launch, showing which targets the call, listen and
        // view steps can use.
        out.println("method channels: " + m.getMethodChannelNames());
        out.println("event channels: " + m.getEventChannelNames());
        out.println("view types: " + engine.getPlatformViewRegistry().getViewTypes());
    }

    private BinaryMessenger messenger() {
        // Every messenger-based step passes through this check, so running one before launch fails
        // with a readable message.
        if (engine == null) throw new IllegalStateException("launch first");
        return engine.getDartExecutor().getBinaryMessenger();
    }

    private void createView(String viewType, int id, Object params) {
        Map<String, Object> args = new LinkedHashMap<>();
        args.put("id", id);
        args.put("viewType", viewType);
        args.put("params", params);
        // The create request is an insertion-ordered map of id, viewType and params, sent on the
        // engine's platform views channel like any other call, with its reply labelled
        // channel.create.
        messenger().invoke(FlutterEngine.PLATFORM_VIEWS_CHANNEL, "create", args, reply(FlutterEngine.PLATFORM_VIEWS_CHANNEL + ".create"));
    }

    /** Prints a view and its children, two levels down. */
    private void dump(View view, int depth) {
        String count = view instanceof ViewGroup g ? " children=" + g.getChildCount() : "";
        out.println("  ".repeat(depth) + view.getClass().getName() + count);
        // The platform view's root is printed at depth 1, and children are visited only while
        // depth is below 3, so roots, children and grandchildren print while deeper views do not.
        for (int i = 0; depth < 3 && view instanceof ViewGroup g && i < g.getChildCount(); i++) {
            dump(g.getChildAt(i), depth + 1);
        }
    }

    /** Lets background threads work and main-looper posts and delays run, 50 ms at a time. */
    private void pause(long ms) throws InterruptedException {
        // The wait is rounded up to whole 50 ms slices: wait 120 runs three slices, 150 ms in all,
        // and wait 0 runs none.
        for (long done = 0; done < ms; done += 50) {
            Thread.sleep(50);
            // The real sleep lets background threads progress, while idleFor advances the paused
            // main looper's clock so that delayed posts falling within the slice run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private void click(int id) {
        PlatformView pv = engine.getPlatformViews().get(id);
        // An id with no platform view prints "no clickable view" instead of throwing.
        View target = pv == null ? null : firstClickable(pv.getView());
        out.println("click " + id + " -> " + (target == null ? "no clickable view" : target.getClass().getName()));
        // performClick runs the click listener synchronously, and play idles the looper afterwards
        // to run anything it posted.
        if (target != null) target.performClick();
    }

    private static View firstClickable(View view) {
        // The search is depth-first with children in index order: the view itself is returned if
        // it is clickable, otherwise the first clickable descendant, and null when the subtree has
        // none.
        if (view.isClickable()) return view;
        for (int i = 0; view instanceof ViewGroup g && i < g.getChildCount(); i++) {
            View found = firstClickable(g.getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private void file(String path) throws Exception {
        // The path is resolved under the activity's cache directory. A directory or an absent file
        // prints "missing"; otherwise each line of the file prints, indented by two spaces.
        File f = new File(activity.getCacheDir(), path);
        out.println("file " + path + (f.isFile()
                ? ":\n  " + String.join("\n  ", Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
                : " missing"));
    }

    private void intents() {
        int count = 0;
        // This drains Robolectric's queue of started-activity intents, so each intent prints only
        // once across repeated intents steps.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; count++) {
            out.println("intent action=" + started.getAction() + " categories=" + started.getCategories()
                    + " flags=0x" + Integer.toHexString(started.getFlags()));
        }
        if (count == 0) out.println("intents: none");
    }

    private static Object json(String[] words, int index) {
        // The word at the index holds the whole remainder because of the split limit. A missing
        // word yields null, and malformed JSON throws, which fails the step. Gson turns objects
        // into maps and every number into a Double, so 1 is sent as 1.0.
        return words.length > index ? new Gson().fromJson(words[index], Object.class) : null;
    }

    private MethodChannel.Result reply(String label) {
        return new MethodChannel.Result() {
            // The label passed in by the caller tags each of the three outcomes, so several
            // replies stay distinguishable in the output.
            @Override public void success(Object r) { out.println("reply " + label + " -> success " + fmt(r)); }
            @Override public void error(String code, String msg, Object details) {
                out.println("reply " + label + " -> error " + code + " " + msg + " " + fmt(details));
            }
            @Override public void notImplemented() { out.println("reply " + label + " -> notImplemented"); }
        };
    }

    private EventChannel.EventSink sink(String channel) {
        return new EventChannel.EventSink() {
            // Every event, error and end of stream is tagged with the channel name given to
            // listen.
            @Override public void success(Object event) { out.println("event " + channel + " " + fmt(event)); }
            @Override public void error(String code, String msg, Object details) {
                out.println("event " + channel + " error " + code + " " + msg + " " + fmt(details));
            }
            @Override public void endOfStream() { out.println("event " + channel + " endOfStream"); }
        };
    }

    /** JSON for plain values, maps and lists; toString for anything else. */
    private String fmt(Object value) {
        // Null, maps, collections, strings, numbers and booleans go through Gson. Anything else,
        // such as a byte array, prints with toString, and a Gson failure also falls back to
        // toString.
        boolean plain = value == null || value instanceof Map || value instanceof Collection
                || value instanceof String || value instanceof Number || value instanceof Boolean;
        try {
            return plain ? printer.toJson(value) : String.valueOf(value);
        } catch (RuntimeException e) {
            return String.valueOf(value);
        }
    }
}
