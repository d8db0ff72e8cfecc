package top.dratavan.read_info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import app.enums.EnumEntries;
import app.enums.EnumEntriesKtKt;
import app.suppress.SuppressStrategy;
import strategy.DefaultStrategy;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PERF = "top.dratavan.read_info/perf_probe";

    @Test
    public void startRegistersChannelsAndViewsAndAnswersPlatformVersion() {
        Dart dart = new Dart(new Intent());
        assertEquals("[app.sourcecredentials, flutter/platform_views, top.dratavan.read_info/app_lifecycle, "
                + "top.dratavan.read_info/perf_probe, top.dratavan.read_info/umeng_apm, yf_plugin]",
                dart.messenger().getMethodChannelNames().toString());
        assertEquals("[com.zenriria.flutter_plugin/adEvent]", dart.messenger().getEventChannelNames().toString());
        assertEquals(4, dart.engine.getPlatformViewRegistry().getViewTypes().size());
        assertEquals("Android " + Build.VERSION.RELEASE, dart.call("yf_plugin", "getPlatformVersion", null));
    }

    @Test
    public void moveToBackgroundStartsHome() {
        Dart dart = new Dart(new Intent());
        assertEquals(true, dart.call("top.dratavan.read_info/app_lifecycle", "moveToBackground", null));
        Intent home = shadowOf(dart.activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void perfProbeConfigAndBatches() throws Exception {
        Map<?, ?> none = (Map<?, ?>) new Dart(new Intent()).call(PERF, "getLaunchPerfConfig", null);
        assertEquals("", none.get("sessionId"));
        assertEquals(false, none.get("launchIntentHasPerfProbeSessionExtra"));

        Dart dart = new Dart(new Intent().putExtra("perf_probe_session", "s1").putExtra("perf_probe_idle_seconds", 0));
        Map<?, ?> config = (Map<?, ?>) dart.call(PERF, "getLaunchPerfConfig", null);
        assertEquals("s1", config.get("sessionId"));
        assertEquals("a non-positive idle time falls back to 4", 4, config.get("idleTimeoutSeconds"));
        Map<String, Object> start = Map.of("marker", "PERF_PROBE_START", "payload", Map.of("sessionId", "s1"));
        Map<String, Object> session = Map.of("marker", "PERF_PROBE_SESSION", "payload", Map.of("sessionId", "s1"));
        Map<String, Object> foreign = Map.of("marker", "PERF_PROBE_SESSION", "payload", Map.of("sessionId", "s2"));
        assertEquals(false, dart.call(PERF, "recordPerfProbeEventBatch", Map.of("events", List.of(start))));
        assertEquals(false, dart.call(PERF, "recordPerfProbeEventBatch", Map.of("events", List.of(foreign))));
        assertEquals(true, dart.call(PERF, "recordPerfProbeEventBatch", Map.of("events", List.of(start, session))));
        File file = new File(dart.activity.getCacheDir(), "perf_probe/s1.jsonl");
        Dart.waitFor(() -> {
            try {
                return file.isFile() && Files.readString(file.toPath()).contains("PERF_PROBE_START");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void umengApmNeedsAKey() {
        Dart dart = new Dart(new Intent());
        String apm = "top.dratavan.read_info/umeng_apm";
        assertEquals(false, dart.call(apm, "initNativeApm", Map.of("appKey", " ", "channel", "c")));
        assertEquals(true, dart.call(apm, "initNativeApm", Map.of("appKey", "k1", "channel", "")));
        assertTrue(ShadowLog.getLogsForTag("UMConfigure").get(0).msg.contains("appKey=k1 channel=android"));
    }

    @Test
    public void sourceCredentialsAreStoredAndCleared() {
        Dart dart = new Dart(new Intent());
        String ch = "app.sourcecredentials";
        Map<String, String> credentials = Map.of("user", "u", "token", "t");
        assertEquals(true, dart.call(ch, "setCredentials", Map.of("sourceId", "a", "credentials", credentials)));
        assertNull(dart.call(ch, "getCredentials", Map.of("sourceId", "b")));
        assertEquals(credentials, new Dart(new Intent()).call(ch, "getCredentials", Map.of("sourceId", "a")));
        assertEquals(true, dart.call(ch, "clearCredentials", Map.of("sourceId", "a")));
        assertNull(dart.call(ch, "getCredentials", Map.of("sourceId", "a")));
    }

    @Test
    public void crashLoggerLogsAndHandsOn() {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        try {
            new Dart(new Intent());
            RuntimeException crash = new RuntimeException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            ShadowLog.LogItem item = ShadowLog.getLogsForTag("CrashLogger").get(0);
            assertEquals(Log.ERROR, item.type);
            assertSame(crash, item.throwable);
            assertSame(crash, handedOn[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    private enum Color { RED, GREEN }

    private enum Other { RED }

    @Test
    public void suppressStrategyAndEnumEntries() {
        SuppressStrategy strategy = new SuppressStrategy() { };
        Exception cause = new Exception("cause");
        Exception late = new Exception("late");
        strategy.addSuppressed(cause, late);
        assertSame(late, cause.getSuppressed()[0]);
        assertTrue(strategy.newSuppressionStrategy() instanceof DefaultStrategy);

        EnumEntries<Color> entries = EnumEntriesKtKt.enumEntries(Color.values());
        assertEquals(List.of(Color.RED, Color.GREEN), entries);
        assertEquals(1, entries.indexOf(Color.GREEN));
        assertFalse(((List<Object>) (List<?>) entries).contains(Other.RED));
        assertEquals(-1, ((List<Object>) (List<?>) entries).indexOf(Other.RED));
    }
}
