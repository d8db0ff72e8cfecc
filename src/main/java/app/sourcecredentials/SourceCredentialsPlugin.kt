/*
 * Stores a credential map per source in a private SharedPreferences file and answers get, set and
 * clear calls from Dart over one method channel. Each source id is a preference key, and its value
 * is the map serialised as a JSON object string; getCredentials parses that string back into a map
 * of strings.
 */
package app.sourcecredentials

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

/**
 * Keeps each source's credentials, a string map, as JSON in a private preferences file and serves
 * them on the "app.sourcecredentials" channel.
 */
class SourceCredentialsPlugin(context: Context) {
    private val prefs = context.getSharedPreferences("source_credentials", Context.MODE_PRIVATE)

    fun attachToEngine(engine: FlutterEngine) {
        MethodChannel(engine.dartExecutor.binaryMessenger, "app.sourcecredentials").setMethodCallHandler { call, result ->
            val sourceId = call.argument<String>("sourceId")
            // The sourceId check runs before the method name is read, so every call without a
            // non-empty sourceId gets bad_args, unknown methods included.
            if (sourceId.isNullOrEmpty()) {
                result.error("bad_args", "sourceId is required", null)
                return@setMethodCallHandler
            }
            when (call.method) {
                "getCredentials" -> result.success(prefs.getString(sourceId, null)?.let { raw ->
                    val json = JSONObject(raw)
                    // A source with nothing stored replies null, not an empty map.
                    json.keys().asSequence().associateWith { json.getString(it) }
                })
                "setCredentials" -> {
                    // A missing credentials argument stores an empty JSON object; apply writes in
                    // the background while success is returned at once.
                    val credentials = call.argument<Map<String, String>>("credentials").orEmpty()
                    prefs.edit().putString(sourceId, JSONObject(credentials).toString()).apply()
                    result.success(true)
                }
                "clearCredentials" -> {
                    prefs.edit().remove(sourceId).apply()
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
    }
}
