/*
 * Connects Dart to the ad SDK over the "yf_plugin" method channel. Attaching to the engine stores
 * the binding and context and starts the ad event stream; attaching to an activity records it and
 * registers the ad view factories, so the engine attach must come first. Each incoming call is
 * answered through a SafeResult, so a reply reaches Dart at most once and on the main thread. Init
 * checks the appId, context and init guard in turn before starting the SDK.
 */
package com.zenriria.flutter_plugin

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.Log

import com.zenriria.AdConfig
import com.zenriria.SdkEnv
import com.zenriria.YFSdk
import com.zenriria.core.NoFillGate
import com.zenriria.flutter_plugin.reward.RewardAd
import com.zenriria.flutter_plugin.unifiedInterstitial.UnifiedInterstitialAd

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ADFlutterPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    private var channel: MethodChannel? = null
    private var applicationContext: Context? = null
    /**
     * Kept from the engine attach because the view factories are registered later, when an
     * activity arrives.
     */
    private var mFlutterPluginBinding: FlutterPlugin.FlutterPluginBinding? = null
    /**
     * Holds the attached activity, or null between a detach and the next attach.
     */
    private val activityHolder = ActivityHolder()
    /**
     * Consulted on each init to refuse an appId when the guard says a restart is needed.
     */
    private val initGuard = SdkInitializationGuard()

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "yf_plugin")
        channel?.setMethodCallHandler(this)
        applicationContext = flutterPluginBinding.applicationContext
        this.mFlutterPluginBinding = flutterPluginBinding
        // A fresh instance is fine here: the sink and channel live in its companion, so the
        // separate instance made on detach clears the same state.
        FlutterAdEventPlugin().onAttachedToEngine(flutterPluginBinding)

    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityHolder.current = binding.activity
        // Both non-null asserts rely on the engine attach having run first. The factories keep
        // this activity object; a reattach after a config change only updates activityHolder.
        FlutterAdViewPlugin.registerWith(mFlutterPluginBinding!!, activityHolder.current!!)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activityHolder.current = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activityHolder.current = binding.activity
    }

    override fun onDetachedFromActivity() {
        activityHolder.current = null
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Unhooks this handler so later Dart calls are no longer routed here, and clears the event
        // plugin's shared state.
        channel?.setMethodCallHandler(null)
        FlutterAdEventPlugin().onDetachedFromEngine(binding)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Wraps result so the asynchronous SDK callbacks and the early returns below cannot answer
        // twice.
        val safeResult = SafeResult(result)
        when (call.method) {
            "init" -> {
                val appId = call.argument<String>("appId")
                Log.e("flutter", "onMethodCall: $appId")
                // Validation order gives code -1 for a null or blank appId before code -2 for a
                // missing context; both answer through success with success=false rather than
                // through error.
                if (appId.isNullOrBlank()) {
                    safeResult.success(mapOf(
                        "success" to false,
                        "code" to -1,
                        "message" to "appId为空",
                        "appId" to appId))
                    return
                }
                val appContext = applicationContext
                if (appContext == null) {
                    safeResult.success(mapOf(
                        "success" to false,
                        "code" to -2,
                        "message" to "applicationContext为空",
                        "appId" to appId))
                    return
                }
                // This is the only init failure answered through error, using the guard's
                // RESTART_REQUIRED code.
                if (initGuard.decide(appId) == SdkInitializationGuard.Action.RESTART_REQUIRED) {
                    safeResult.error(SdkInitializationGuard.RESTART_REQUIRED,
                        "SDK已用其他appId初始化，请重启应用", null)
                    return
                }
                // When noFillBackoff is given, the no-fill gate is reconfigured with it and the
                // default threshold and window before the SDK starts.
                val options = InitOptions.from(call.arguments)
                options.noFillBackoff?.let {
                    SdkEnv.noFillGate().configure(NoFillGate.Settings.of(it,
                        NoFillGate.Settings.DEFAULT_THRESHOLD, NoFillGate.Settings.DEFAULT_MAX_WINDOW_MS))
                }
                // appId is non-blank here, so a config is always built; the timeout is set only
                // when given.
                val config = appId?.let {
                    val builder = AdConfig.Builder()
                        .appId(it)
                    options.timeoutMillis?.let { timeout -> builder.setTimeout(timeout) }
                    builder.build()
                }
                // The SDK answers later through this callback; SafeResult moves the reply to the
                // main thread and ignores any second answer.
                YFSdk.initSdk(appContext, config, object : YFSdk.InitCallback {
                    override fun fail(code: Int, message: String?) {
                        Log.e("flutter", "YFSdk.initSdk fail, code=$code, message=${message ?: "unknown"}")
                        safeResult.success(mapOf(
                            "success" to false,
                            "code" to code,
                            "message" to (message ?: "unknown"),
                            "appId" to appId))
                    }
                    override fun success() {
                        safeResult.success(mapOf(
                            "success" to true,
                            "code" to 0,
                            "message" to "success",
                            "appId" to appId))
                    }
                })

            }
            "getPlatformVersion" -> {
                // Replies with the Android release, for example "Android 14".
                safeResult.success("Android ${Build.VERSION.RELEASE}")
            }
            "reward" -> {
                Log.e("flutter", "onMethodCall")
                val adId = call.argument<String>("adId")
                val extra = call.argument<Map<String, String?>>("extra")
                // userId falls back to the literal "userId"; the cast below assumes Dart sent a
                // string.
                val userId = call.argument<Any>("userId") ?: "userId"
                Log.e("flutter", "onMethodCall:" + adId + "," + extra + "," + userId + " ")

                // This branch replies only when adId or the activity is missing; otherwise it
                // starts RewardAd.init and sends no answer here.
                if (adId == null) {
                    safeResult.success("广告位ID不能为空")
                } else if (activityHolder.current == null) {
                    // Ad loads need an activity; with none attached, Dart is told so.
                    safeResult.success(ActivityHolderKt.NO_ACTIVITY_MESSAGE)
                } else if(extra != null) {
                    // A non-null extra map selects the overload that also passes the extras and
                    // the user id.
                    activityHolder.current?.let { RewardAd.init(it, adId, extra, userId as String) }
                } else {
                    activityHolder.current?.let { RewardAd.init(it, adId) }
                }
            }
            "interstitial" -> {
                val adId = call.argument<String>("adId")
                Log.e("flutter", "onMethodCall" + adId)
                if (adId != null) {
                    // A null adId means no ad is loaded; a missing activity is answered.
                    val activity = activityHolder.current
                    if (activity == null) safeResult.success(ActivityHolderKt.NO_ACTIVITY_MESSAGE)
                    else UnifiedInterstitialAd.init(activity, adId)
                }
            }
            else -> safeResult.notImplemented()
        }
    }

}
