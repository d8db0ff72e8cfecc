/*
 * Embeds a splash ad in Flutter as a native platform view. The constructor reads adId from the
 * creation params and opens a per-view MethodChannel when a messenger is given. It then builds the
 * YFSplashAd at once, rendering into a FrameLayout that getView returns. The view is also the SDK
 * listener and relays each callback over its channel by method name.
 */
package com.zenriria.flutter_plugin.splash

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.zenriria.ads.YFAdBuilder
import com.zenriria.ads.splash.YFSplashAd
import com.zenriria.flutter_plugin.FlutterAdEventPlugin
import com.zenriria.flutter_plugin.ViewChannels
import com.zenriria.listener.AdError
import com.zenriria.listener.YFSplashAdListener
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import kotlin.properties.Delegates

class SplashAdView(
    activity: Activity,
    messenger: BinaryMessenger?,
    viewId: Int,
    param: Map<String, Any>
) :
    PlatformView,
    YFSplashAdListener {

    var activity: Activity = activity
    private val TAG = "SplashAdView"
    /**
     * Assigned in the init block; the notNull delegate throws if loadAd read it earlier.
     */
    private var adId : String by Delegates.notNull()
    private var channel: MethodChannel? = null
    /**
     * Declared before the init block, so it already exists when loadAd passes it to YFSplashAd.
     */
    private val mContainer = FrameLayout(activity).apply {
        this.layoutParams?.width = ViewGroup.LayoutParams.WRAP_CONTENT
        this.layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
    }
    private var splashAd: YFSplashAd? = null

    init {
        // Throws if the params lack adId or hold a value that is not a String.
        adId = param["adId"] as String
        // Stays null without a messenger, and the callbacks that use channel?. then send nothing.
        channel = messenger?.let {
            MethodChannel(
                it,
                ViewChannels.nameFor("com.zenriria.flutter_plugin/SplashAdView", param))
        }
        // Runs last in construction so that adId, channel and mContainer are all set first.
        loadAd()
    }

    private fun loadAd() {
        val builder = YFAdBuilder.Builder()
            .setAdId(adId)
            .build()
        splashAd = YFSplashAd(builder, activity, mContainer, this)
    }

    override fun getView(): View = mContainer

    /**
     * Only clears the container's child views; splashAd and channel keep their references.
     */
    override fun dispose() {
        mContainer.removeAllViews()
    }

    /**
     * Success-style events pass an empty string as the argument, so Flutter gets only the method
     * name.
     */
    override fun onLoaded() {
        channel?.invokeMethod("onLoaded", "")
    }

    /**
     * Errors go through FlutterAdEventPlugin.invokeChannel with a full map. A null adError becomes
     * code 0 with a fixed message.
     */
    override fun onError(adError: AdError?) {
        if (null != adError) {
            FlutterAdEventPlugin.invokeChannel(channel, "onError", mapOf(
                "adType" to TAG,
                "onAdMethod" to "onError",
                "code" to adError.code,
                "message" to adError.msg
            ))
        } else {
            FlutterAdEventPlugin.invokeChannel(channel, "onError", mapOf(
                "adType" to TAG,
                "onAdMethod" to "onError",
                "code" to 0,
                "message" to "未知原因"
            ))
        }
    }

    override fun onExposure() {
        channel?.invokeMethod("onExposure", "")
    }

    override fun onClick() {
        channel?.invokeMethod("onClick", "")
    }

    override fun onClose() {
        channel?.invokeMethod("onClose", "")
    }
}
