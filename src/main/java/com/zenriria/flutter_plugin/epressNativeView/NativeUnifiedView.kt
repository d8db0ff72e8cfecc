/*
 * Wraps a native unified ad in a Flutter platform view. The constructor reads adId, creates a
 * full-width FrameLayout and, when a messenger is given, a method channel named from the params,
 * then passes the container and itself as listener to YFNativeUnified. Load, exposure, click and
 * close callbacks are forwarded to Dart with an empty string argument, and errors are sent as a
 * map.
 */
package com.zenriria.flutter_plugin.epressNativeView

import android.app.Activity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.zenriria.ads.YFAdBuilder
import com.zenriria.ads.nativeUnified.YFNativeUnified
import com.zenriria.flutter_plugin.FlutterAdEventPlugin
import com.zenriria.flutter_plugin.ViewChannels
import com.zenriria.listener.AdError
import com.zenriria.listener.YFNativeUnifiedADListener
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import kotlin.properties.Delegates
import android.view.View

class NativeUnifiedView : PlatformView, YFNativeUnifiedADListener {
    var activity: Activity

    private val TAG = "NativeUnifiedAdView"
    private var adId: String by Delegates.notNull()
    private var mContainer: FrameLayout? = null
    private var nativeUnifiedAD: YFNativeUnified? = null

    private var channel: MethodChannel? = null

    constructor(activity: Activity, messenger: BinaryMessenger?, params: Map<String, Any>) {
        this.activity = activity
        mContainer = FrameLayout(this.activity)
        mContainer?.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
        mContainer?.layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // A missing or non-String adId makes this cast throw during construction.
        adId = params["adId"] as String

        channel = messenger?.let {
            MethodChannel(
                it,
                ViewChannels.nameFor("com.zenriria.flutter_plugin/NativeUnifiedAdView", params)
            )
        }

        loadAd()
    }

    private fun loadAd() {
        val yfAdBuilder = YFAdBuilder.Builder()
            .setAdId(adId)
            .build()

        nativeUnifiedAD = YFNativeUnified(yfAdBuilder, activity, mContainer, this)
    }

    override fun getView(): View {
        return mContainer!!
    }

    /**
     * Only the ad's child views are removed; the channel and the ad reference are left as they
     * are.
     */
    override fun dispose() {
        mContainer?.removeAllViews()
    }

    override fun onLoaded() {
        channel?.invokeMethod("onLoaded", "")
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

    override fun onError(e: AdError?) {
        // The map always carries adType and onAdMethod so Dart can tell which view failed. A null
        // error is still reported, with code 0 and a fixed unknown-reason message.
        val errorMap = if (e != null) {
            mapOf(
                "adType" to TAG,
                "onAdMethod" to "onError",
                "code" to e.code,
                "message" to e.msg
            )
        } else {
            mapOf(
                "adType" to TAG,
                "onAdMethod" to "onError",
                "code" to 0,
                "message" to "未知原因",
            )
        }

        FlutterAdEventPlugin.invokeChannel(channel, "onError", errorMap)
    }
}
