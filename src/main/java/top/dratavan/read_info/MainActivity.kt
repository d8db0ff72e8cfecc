/*
 * Hosts the Flutter engine and answers three method channels: one sends the app to the home
 * screen, one runs a performance probe session, and one starts the UMConfigure/UMCrash SDK. A
 * probe session exists only when the launch intent carries a session extra that matches the id
 * pattern. Native lifecycle phases are buffered in a PerfProbeCache created in onCreate. Dart
 * sends its events in batches, and those batches trigger a background write of all buffered events
 * as JSON lines to a per-session file under cacheDir. CrashLogger is installed last and forwards
 * every uncaught exception to the handler that was current before it.
 */
package top.dratavan.read_info

import app.sourcecredentials.SourceCredentialsPlugin
import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.util.Log
import com.umeng.commonsdk.UMConfigure
import com.umeng.umcrash.UMCrash
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.json.JSONObject

class MainActivity : FlutterActivity() {
    /**
     * Logs each uncaught exception, then passes it on to the handler that was the default when
     * install ran.
     */
    class CrashLogger private constructor (private val previousHandler: Thread.UncaughtExceptionHandler?) :
        Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, e: Throwable) {
            try {
                logException(e)
            } catch (ex: Exception) {
                System.err.println("Error while logging exception: ${ex.message}")
            } finally {
                // Runs in finally so the earlier handler still receives the exception even when
                // logging throws.
                previousHandler?.uncaughtException(thread, e)
            }
        }

        private fun logException(e: Throwable) {
            Log.e("CrashLogger", "Uncaught exception", e)
        }

        companion object {
            fun install() {
                // Captures the current default handler before replacing it, so the crash can be
                // forwarded to it.
                Thread.setDefaultUncaughtExceptionHandler(CrashLogger(Thread.getDefaultUncaughtExceptionHandler()))
            }
        }
    }

    private val perfProbeChannel = "top.dratavan.read_info/perf_probe"
    private val umengApmChannel = "top.dratavan.read_info/umeng_apm"
    private val lifecycleChannel = "top.dratavan.read_info/app_lifecycle"
    private val sessionExtraKey = "perf_probe_session"
    private val launchHasSessionExtraKey = "launchIntentHasPerfProbeSessionExtra"
    private val logTag = "PerfProbeBridge"
    private val nativeConfigKey = "PERF_PROBE_NATIVE_CONFIG"
    private val nativeConfigRequestKey = "PERF_PROBE_NATIVE_CONFIG_REQUEST"
    private val startupNativeKey = "PERF_PROBE_STARTUP_NATIVE"

    private val launchConfigKey = "PERF_PROBE_LAUNCH_CONFIG"
    /**
     * submitEventBatch rejects a whole batch if any of its markers is outside this set.
     */
    private val allowedMarkers =
        setOf(
            startupNativeKey,
            nativeConfigKey,
            nativeConfigRequestKey,
            launchConfigKey,
            "PERF_PROBE_STARTUP_DART",
            "PERF_PROBE_START",
            "PERF_PROBE_HOME_MARKER",
            "PERF_PROBE_SEGMENT",
            "PERF_PROBE_SESSION",
            "PERF_PROBE_STOP",
        )
    /**
     * Accepts 1 to 128 letters, digits, underscores or hyphens; "run_01" matches, while "run 01"
     * and "" do not.
     */
    private val sessionIdPattern = Regex("^[A-Za-z0-9_-]{1,128}$")

    /**
     * Set once in onCreate; submitEventBatch refuses batches when the current intent's validated
     * id no longer equals it.
     */
    private var sessionId: String? = null
    /**
     * Stays null when there is no valid session or the cache failed to build; the safe calls then
     * make addEvent and scheduleFlush no-ops.
     */
    private var eventCache: PerfProbeCache? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Recorded before super, so the event shows when engine configuration began.
        sendLifecyclePhase("configure_flutter_engine_enter")
        super.configureFlutterEngine(flutterEngine)
        SourceCredentialsPlugin(applicationContext).attachToEngine(flutterEngine)
        // moveToBackground starts the home screen instead of finishing the activity, so the task
        // stays alive, and it always answers true.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, lifecycleChannel).setMethodCallHandler { call, result ->
            when (call.method) {
                "moveToBackground" -> {
                    val intent = Intent(Intent.ACTION_MAIN).apply {
                        addCategory(Intent.CATEGORY_HOME)
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    startActivity(intent)
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
        sendLifecyclePhase("configure_flutter_engine_after_super")
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, perfProbeChannel)
        // Malformed batches parse to null, and submitEventBatch turns that into a false reply.
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "getLaunchPerfConfig" -> result.success(buildLaunchPerfConfig())
                "recordPerfProbeEventBatch" -> result.success(submitEventBatch(parseEventBatch(call)))
                else -> result.notImplemented()
            }
        }
        sendLifecyclePhase("perf_probe_handler_ready")
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, umengApmChannel).setMethodCallHandler { call, result ->
            when (call.method) {
                "initNativeApm" -> {
                    val appKey = call.argument<String>("appKey")
                    val channel = call.argument<String>("channel")
                    result.success(initNativeApm(appKey, channel))
                }
                else -> result.notImplemented()
            }
        }
    }

    private fun getPerfSessionId(): String? {
        // Trims first; a missing extra becomes "", which fails the pattern and yields null.
        val raw = intent?.getStringExtra(sessionExtraKey)?.trim().orEmpty()
        return raw.takeIf { sessionIdPattern.matches(it) }
    }

    /**
     * The flag lives in the companion object, so once any instance has initialized, later calls
     * return true at once. A blank key or an SDK exception returns false, and a blank channel
     * falls back to "android".
     */
    private fun initNativeApm(appKey: String?, channel: String?): Boolean {

        if (nativeInitialized) return true

        val trimmedKey = appKey?.trim().orEmpty()

        if (trimmedKey.isEmpty()) {
            Log.w("UmengApm", "Skip native init because app key is empty")
            return false
        }

        val trimmedChannel = channel?.trim().orEmpty().ifEmpty { "android" }

        return try {
            UMConfigure.preInit(applicationContext, trimmedKey, trimmedChannel)
            UMCrash.init(applicationContext, trimmedKey, trimmedChannel)
            nativeInitialized = true
            true
        } catch (e: Throwable) {
            Log.e("UmengApm", "Failed to initialize native U-APM", e)
            false
        }
    }

    /**
     * Must run before any sendEvent; until it does, eventCache is null and events are dropped.
     */
    private fun createEventCache() {
        sessionId = getPerfSessionId()
        eventCache = sessionId?.let { id ->
            try {
                PerfProbeCache(cacheDir, id)
            } catch (e: Throwable) {
                Log.w(logTag, "Unable to initialize perf probe event file", e)
                null
            }
        }
    }

    /**
     * An event is kept only if three checks pass: the id is valid, the extra is present, and the
     * payload's sessionId equals that id. It is then logged to logcat and queued, and addEvent
     * silently refuses it once 256 events are pending.
     */
    private fun sendEvent(marker: String, payload: Map<String, Any?>) {
        val sid = getPerfSessionId() ?: return
        if (intent?.hasExtra(sessionExtraKey) != true || payload["sessionId"] != sid) {
            return
        }
        Log.i(logTag, "$marker ${JSONObject(payload)}")
        eventCache?.addEvent(marker, payload)
    }

    /**
     * The "hasSession" value is always true here, because a validated id has at least one
     * character.
     */
    private fun sendSessionStarted(sid: String, hasSession: Boolean) {
        sendEvent(
            nativeConfigRequestKey,
            mapOf(
                "sessionId" to sid,
                "hasSessionExtra" to hasSession,
                "hasSession" to sid.isNotEmpty(),
            ),
        )
    }

    private fun sendLifecyclePhase(phase: String) {
        // Returns without recording when the id fails validation or the extra is absent.
        val hasSession = intent?.hasExtra(sessionExtraKey) == true
        val sid = getPerfSessionId() ?: return
        if (!hasSession) return
        sendEvent(
            startupNativeKey,
            mapOf(
                "sessionId" to sid,
                "phase" to phase,
                "hasSessionExtra" to hasSession,
                "hasSession" to sid.isNotEmpty(),
            ),
        )
    }

    /**
     * The id in the returned map is the raw trimmed extra, not the validated one, so a
     * non-matching id still comes back in the config but produces no events. Each numeric extra
     * that is not positive falls back to its default; for example, an idle extra of -3 becomes 4
     * and a refresh rate of 0.0 becomes 60.0.
     */
    private fun buildLaunchPerfConfig(): Map<String, Any?> {
        val hasSession = intent?.hasExtra(sessionExtraKey) == true
        val sid = intent?.getStringExtra(sessionExtraKey)?.trim().orEmpty()
        val notifySid = getPerfSessionId()
        if (hasSession && notifySid != null) {
            sendSessionStarted(notifySid, true)
        }

        // A missing or blank extra yields the default config with an empty sessionId.
        if (sid.isEmpty()) {
            return mapOf(
                "sessionId" to "",
                "scenario" to "default",
                "idleTimeoutSeconds" to 4,
                "hardTimeoutSeconds" to 120,
                "refreshRateHz" to 60.0,
                launchHasSessionExtraKey to hasSession,
            )
        }

        val launchConfig =
            mapOf(
                "sessionId" to sid,
                "scenario" to (intent?.getStringExtra("perf_probe_scenario") ?: "default").ifEmpty { "default" },
                "idleTimeoutSeconds" to ((intent?.getIntExtra("perf_probe_idle_seconds", 4) ?: 4).takeIf { it > 0 } ?: 4),
                "hardTimeoutSeconds" to
                    ((intent?.getIntExtra("perf_probe_hard_timeout_seconds", 120) ?: 120)
                        .takeIf { it > 0 } ?: 120),
                "refreshRateHz" to
                    ((intent?.getDoubleExtra("perf_probe_refresh_rate_hz", 60.0) ?: 60.0)
                        .takeUnless { it <= 0.0 } ?: 60.0),
                launchHasSessionExtraKey to hasSession,
            )
        // sendEvent still requires the trimmed raw id to equal the validated one, so this config
        // is recorded only for pattern-matching ids.
        if (hasSession && notifySid != null) {
            sendEvent(nativeConfigKey, launchConfig)
        }
        return launchConfig
    }

    /**
     * Returns null for a missing list, an empty list, more than 256 entries, a non-map entry, a
     * non-string marker, a non-map payload or any non-string payload key. The return inside the
     * map lambda exits this whole function, because map is inline.
     */
    private fun parseEventBatch(call: MethodCall): List<PerfProbeEvent>? {
        val rawEvents = call.argument<List<Any?>>("events") ?: return null
        if (rawEvents.isEmpty() || rawEvents.size > 256) return null
        return rawEvents.map { rawEvent ->
            val event = rawEvent as? Map<*, *> ?: return null
            val marker = event["marker"] as? String ?: return null
            val payloadMap = event["payload"] as? Map<*, *> ?: return null
            if (payloadMap.keys.any { it !is String }) return null
            val payload = payloadMap.entries.associate { (key, value) -> key as String to value }
            PerfProbeEvent(marker, payload)
        }
    }

    /**
     * A batch is accepted only if all of these hold: the session is valid and matches the one seen
     * in onCreate, the batch contains at least one PERF_PROBE_SESSION event, every marker is
     * allowed, and every payload carries the same sessionId. It returns false when the cache is
     * null or refuses the flush.
     */
    private fun submitEventBatch(events: List<PerfProbeEvent>?): Boolean {
        val sid = getPerfSessionId() ?: return false
        if (intent?.hasExtra(sessionExtraKey) != true || sessionId != sid) {
            return false
        }
        if (events.isNullOrEmpty() || events.none { it.marker == "PERF_PROBE_SESSION" }) {
            return false
        }
        if (events.any { it.marker !in allowedMarkers || it.payload["sessionId"] != sid }) {
            return false
        }
        return eventCache?.scheduleFlush(events) == true
    }

    /**
     * The cache is created first so the phases sent before and after super are captured; the crash
     * handler is installed last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        createEventCache()
        sendLifecyclePhase("on_create_enter")
        super.onCreate(savedInstanceState)
        sendLifecyclePhase("on_create_after_super")
        CrashLogger.install()
    }

    private data class PerfProbeEvent(val marker: String, val payload: Map<String, Any?>)

    /**
     * Holds native events in a list guarded by lock. flushScheduled is never reset, so only the
     * first accepted scheduleFlush writes the file; every later call returns false.
     */
    private class PerfProbeCache(cacheDir: File, private val sessionId: String) {
        private class LastModifiedComparator : Comparator<File> {
            /**
             * Compares right to left, so the most recently modified file sorts first.
             */
            override fun compare(left: File, right: File): Int =
                right.lastModified().compareTo(left.lastModified())
        }

        private val lock = Any()
        private val probeDirectory = File(cacheDir, "perf_probe")
        /**
         * The id pattern rules out path separators, so this name always stays inside
         * probeDirectory.
         */
        private val sessionFile = File(probeDirectory, "$sessionId.jsonl")
        private val pendingEvents = mutableListOf<PerfProbeEvent>()
        private var flushScheduled = false

        // Deletes files older than a day and keeps only the 12 newest session files.
        private fun pruneOldFiles() {
            val now = System.currentTimeMillis()
            // The current session file is excluded, so pruning never removes it. listFiles returns
            // null when the directory is missing, which becomes an empty list here.
            val files = probeDirectory
                .listFiles()
                ?.filter {
                    it != sessionFile &&
                        (it.name.endsWith(".jsonl") || it.name.endsWith(".tmp"))
                }
                .orEmpty()
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
            files.filter { now - it.lastModified() > 24 * 60 * 60 * 1000L }.forEach(File::delete)
            // Filters by exists() again because the first pass may have deleted some files.
            // Keeping 12 other .jsonl files plus the current one allows up to 13 session files.
            files
                .filter(File::exists)
                .filter { it.name.endsWith(".jsonl") }
                .sortedWith(LastModifiedComparator())
                .drop(12)
                .forEach(File::delete)
        }

        /**
         * The limit counts both lists together; for example, 200 pending plus 100 Dart events is
         * 300, which exceeds 256, so the call returns false.
         */
        fun scheduleFlush(dartEvents: List<PerfProbeEvent>): Boolean {
            val events: List<PerfProbeEvent>
            synchronized(lock) {
                if (flushScheduled || pendingEvents.size + dartEvents.size > 256) {
                    return false
                }
                flushScheduled = true
                // Copies under the lock so the writer thread does not see events added later;
                // pendingEvents is left as it was.
                events = (pendingEvents + dartEvents).toList()
            }
            // The write runs off the calling thread, and its Boolean result is discarded.
            Thread(
                {
                    writeEvents(events)
                },
                "PerfProbeCache"
            ).start()
            return true
        }

        fun addEvent(marker: String, payload: Map<String, Any?>): Boolean {
            // Rejects payloads that belong to another session.
            if (payload["sessionId"] != sessionId) {
                return false
            }
            synchronized(lock) {
                if (pendingEvents.size >= 256) {
                    return false
                }
                pendingEvents.add(PerfProbeEvent(marker, payload))
                return true
            }
        }

        /**
         * Each event becomes one JSON line carrying schemaVersion, sessionId, pid, marker and
         * payload. If any event fails to encode or exceeds the size limit, the whole write returns
         * false and nothing is written.
         */
        private fun writeEvents(events: List<PerfProbeEvent>): Boolean {
            val encodedEvents = events.map { event ->
                val encoded = runCatching {
                    JSONObject(
                        mapOf(
                            "schemaVersion" to 1,
                            "sessionId" to sessionId,
                            "pid" to Process.myPid(),
                            "marker" to event.marker,
                            "payload" to JSONObject(event.payload),
                        ),
                    ).toString()
                }.getOrNull() ?: return false
                // Measures UTF-8 bytes rather than characters, so multi-byte text reaches the 4096
                // limit sooner.
                if (encoded.toByteArray(Charsets.UTF_8).size > 4096) {
                    return false
                }
                encoded
            }

            // Written to a temporary file first, then renamed over the session file.
            return runCatching {
                    // This return false leaves writeEvents itself, not just the runCatching block;
                    // any exception becomes false through getOrDefault.
                    if (!probeDirectory.exists() && !probeDirectory.mkdirs()) {
                        return false
                    }
                    pruneOldFiles()
                    // The name ends in .tmp so pruneOldFiles removes leftover temp files once they
                    // are a day old; the pid keeps names distinct across processes.
                    val tempFile = File(
                            probeDirectory,
                        ".$sessionId.${Process.myPid()}.jsonl.tmp",
                    )
                    tempFile.bufferedWriter(Charsets.UTF_8).use { writer ->
                        encodedEvents.forEach { line ->
                            writer.append(line)
                            writer.newLine()
                        }
                    }
                    // When the rename fails, the temp file is deleted and the existing session
                    // file is left as it was.
                    if (!tempFile.renameTo(sessionFile)) {
                        tempFile.delete()
                        return false
                    }
                    true
                }
                .getOrDefault(false)
        }
    }

    companion object {
        @Volatile
        private var nativeInitialized = false
    }
}
