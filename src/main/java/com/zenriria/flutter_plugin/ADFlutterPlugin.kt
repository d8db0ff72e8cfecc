package com.zenriria.flutter_plugin

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.Log

import com.zenriria.AdConfig
import com.zenriria.YFSdk
import com.zenriria.flutter_plugin.reward.RewardAd
import com.zenriria.flutter_plugin.unifiedInterstitial.UnifiedInterstitialAd

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Handles calls on "yf_plugin" and sets up the ad event channel and the ad platform views.
 */
class ADFlutterPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    private var channel: MethodChannel? = null
    private var applicationContext: Context? = null
    private var mFlutterPluginBinding: FlutterPlugin.FlutterPluginBinding? = null
    private var mActivity: Activity? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "yf_plugin")
        channel?.setMethodCallHandler(this)
        applicationContext = flutterPluginBinding.applicationContext
        this.mFlutterPluginBinding = flutterPluginBinding
        // A new instance works here because the channel and sink live in its companion object,
        // which sendContent also uses.
        FlutterAdEventPlugin().onAttachedToEngine(flutterPluginBinding)

    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        mActivity = binding.activity
        // Engine attach runs before activity attach, so both values are set here. View factories
        // are registered only once an activity exists, because each one is given it.
        FlutterAdViewPlugin.registerWith(mFlutterPluginBinding!!, mActivity!!)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // Cleared so that ad calls made during a configuration change are skipped instead of
        // reaching a destroyed activity.
        mActivity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        mActivity = binding.activity
    }

    override fun onDetachedFromActivity() {
        mActivity = null
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Each call answers at most once and on the main thread, even when the SDK calls back from
        // another thread.
        val safeResult = SafeResult(result)
        when (call.method) {
            "init" -> {
                val appId = call.argument<String>("appId")
                Log.e("flutter", "onMethodCall: $appId")
                // Reply codes are -1 for a blank appId, -2 for a missing context, the SDK's own
                // code on failure, and 0 on success.
                if (appId.isNullOrBlank()) {
                    safeResult.success(mapOf(
                        "success" to false,
                        "code" to -1,
                        "message" to "appId为空",
                        "appId" to appId))
                    return
                }
                val appContext = applicationContext;
                if (appContext == null) {
                    safeResult.success(mapOf(
                        "success" to false,
                        "code" to -2,
                        "message" to "applicationContext为空",
                        "appId" to appId))
                    return
                }
                // appId is non-null past the blank check, so config is always built.
                val config = appId?.let {
                    AdConfig.Builder()
                        .appId(it)
                        .build()
                }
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
                safeResult.success("Android ${Build.VERSION.RELEASE}")
            }
            "reward" -> {
                Log.e("flutter", "onMethodCall")
                val adId = call.argument<String>("adId")
                val extra = call.argument<Map<String, Any>>("extra") as? Map<String, Any>
                // Falls back to the literal "userId" when Dart sends none.
                val userId = call.argument<Any>("userId") ?: "userId"
                Log.e("flutter", "onMethodCall:" + adId + "," + extra + "," + userId + " ")

                if (adId == null) {
                    safeResult.success("广告位ID不能为空")
                } else if(extra != null) {
                    // Ad loads need an activity; if none is attached, the request is dropped.
                    mActivity?.let { RewardAd.init(it, adId, extra, userId as String) }
                } else {
                    mActivity?.let { RewardAd.init(it, adId) }
                }
            }
            "interstitial" -> {
                val adId = call.argument<String>("adId")
                Log.e("flutter", "onMethodCall" + adId)
                if (adId != null) {
                    // A null adId or a missing activity means no ad is loaded.
                    mActivity?.let { UnifiedInterstitialAd.init(it, adId) }
                }
            }
            else -> safeResult.notImplemented()
        }
    }

}
