/*
 * Hosts a banner ad as a Flutter platform view. The constructor reads the ad id and size from the
 * creation params, builds a FrameLayout, opens a method channel, and then hands the container and
 * itself as listener to YFBannerAd. Each YFBannerAdListener callback is forwarded to Dart over the
 * channel under the same method name. The channel exists only when a messenger is passed, so with
 * a null messenger these events go nowhere.
 */
package com.zenriria.flutter_plugin.banner

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.zenriria.ads.YFAdBuilder
import com.zenriria.ads.banner.YFBannerAd
import com.zenriria.flutter_plugin.FlutterAdEventPlugin
import com.zenriria.flutter_plugin.ViewChannels
import com.zenriria.listener.AdError
import com.zenriria.listener.YFBannerAdListener
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import kotlin.properties.Delegates

/**
 * banner广告
 */
class BannerAdView : PlatformView, YFBannerAdListener {
    var activity: Activity

    private val TAG = "BannerAdView"

    /**
     * Delegates.notNull throws if adId is read before the constructor assigns it.
     */
    private var adId: String by Delegates.notNull()
    private var viewWidth = 0F
    private var viewHeight = 0F
    private var mContainer: FrameLayout? = null
    private var yfBannerAd: YFBannerAd? = null

    private var channel: MethodChannel? = null

    constructor(
        activity: Activity,
        messenger: BinaryMessenger?,
        param: Map<String, Any>
    ) {
        this.activity = activity
        // The creation params must hold viewWidth and viewHeight as Double and adId as String. A
        // missing key or another type, such as an Int width, makes these casts throw and the view
        // is not built.
        viewWidth = (param["viewWidth"] as Double).toFloat()
        viewHeight = (param["viewHeight"] as Double).toFloat()
        adId = param["adId"] as String

        mContainer = FrameLayout(this.activity)
        mContainer?.layoutParams?.width = ViewGroup.LayoutParams.WRAP_CONTENT
        mContainer?.layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT

        channel = messenger?.let {
            MethodChannel(
                it,
                ViewChannels.nameFor("com.zenriria.flutter_plugin/BannerAdView", param)
            )
        }

        loadBannerAd()
    }

    private fun loadBannerAd() {
        val yfAdBuilder = YFAdBuilder.Builder()
            .setAdId(adId)
            .build()

        yfBannerAd = YFBannerAd(yfAdBuilder, activity, mContainer, this)
    }

    override fun getView(): View {
        return mContainer!!
    }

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
        // A null error returns here, so Dart gets no onError in that case. Otherwise only code and
        // message are sent.
        if (e == null) return

        val errorMap = mapOf(
            "code" to e.code,
            "message" to e.msg
        )

        FlutterAdEventPlugin.invokeChannel(channel, "onError", errorMap)
    }
}
