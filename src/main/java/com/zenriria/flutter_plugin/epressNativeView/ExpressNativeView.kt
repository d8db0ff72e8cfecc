/*
 * Shows a native express ad in a Flutter platform view and keeps Dart informed of its height, load
 * state and events. The constructor sets up an ExpressAdContainer, a per-view method channel that
 * answers getAdState and setAdVisible, and a global layout listener, then starts the load through
 * YFNativeExpressAd. After each layout pass the listener measures how far the children reach down
 * and sends onSizeChanged, in density-independent pixels, when that height has changed. dispose
 * unhooks the listener and the handler and clears every reference, so getView must not be called
 * after it.
 */
package com.zenriria.flutter_plugin.epressNativeView

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.zenriria.ads.YFAdBuilder
import com.zenriria.ads.nativeExpress.YFNativeExpressAd
import com.zenriria.flutter_plugin.FlutterAdEventPlugin
import com.zenriria.listener.AdError
import com.zenriria.listener.YFNativeAdListener
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import kotlin.properties.Delegates

class ExpressNativeView : PlatformView, YFNativeAdListener {
    var activity: Activity

    private val TAG = "ExpressNativeView"

    private var adId: String by Delegates.notNull()
    private var mContainer: FrameLayout? = null
    private var nativeAd: YFNativeExpressAd? = null
    private var channel: MethodChannel? = null
    private var loaded = false
    /**
     * Last height sent, in physical pixels. It is compared so each new positive height is sent
     * once: 300 px at density 2.0 goes out as 150.0, and later layouts that still give 300 px send
     * nothing.
     */
    private var reportedHeight = 0
    private val sizeListener = ViewTreeObserver.OnGlobalLayoutListener {
        val height = contentHeight()
        if (height > 0 && height != reportedHeight) {
            reportedHeight = height
            channel?.invokeMethod(
                "onSizeChanged",
                mapOf("height" to height / activity.resources.displayMetrics.density)
            )
        }
    }

    constructor(
        activity: Activity,
        messenger: BinaryMessenger?,
        viewId: Int,
        param: Map<String, Any>
    ) {
        this.activity = activity
        mContainer = ExpressAdContainer(this.activity)
        mContainer?.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
        mContainer?.layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Only an explicit false hides the view at start, and a missing or non-Boolean isVisible
        // leaves it visible. INVISIBLE keeps the view's layout space, unlike GONE.
        mContainer?.visibility = if (param["isVisible"] as? Boolean == false) View.INVISIBLE else View.VISIBLE
        Log.e(TAG,": ExpressNativeView" + param)
        adId = param["adId"] as String
        channel = messenger?.let {
            MethodChannel(it, "com.zenriria.flutter_plugin/NativeExpressAdView/$viewId")
        }
        channel?.setMethodCallHandler { call, result ->
            when (call.method) {
                "getAdState" -> result.success(
                    mapOf(
                        "height" to contentHeight() / this.activity.resources.displayMetrics.density,
                        "loaded" to loaded,
                    )
                )

                "setAdVisible" -> {
                    // Only a Boolean true shows the view; false, null or any other argument hides
                    // it.
                    mContainer?.visibility = if (call.arguments as? Boolean == true) View.VISIBLE else View.INVISIBLE
                    result.success(null)
                }

                else -> result.notImplemented()
            }
        }
        // The listener is attached before loadAd, so layouts caused by ad content added to the
        // container are observed.
        mContainer?.viewTreeObserver?.addOnGlobalLayoutListener(sizeListener)
        loadAd()
    }

    /**
     * Takes the lowest child edge plus that child's bottom margin and the container's bottom
     * padding, skipping children that are GONE or not yet laid out. For example, bottom 240,
     * margin 8 and padding 4 give 252. Returns 0 when there is no container or no measurable
     * child.
     */
    private fun contentHeight(): Int {
        val container = mContainer ?: return 0
        var height = 0
        for (i in 0 until container.childCount) {
            val child = container.getChildAt(i)
            if (child.visibility == View.GONE || child.height <= 0) continue
            val lp = child.layoutParams
            val margin = if (lp is ViewGroup.MarginLayoutParams) lp.bottomMargin else 0
            height = maxOf(height, child.bottom + margin + container.paddingBottom)
        }
        return height
    }

    private fun loadAd() {
        val yfAdBuilder = YFAdBuilder.Builder()
            .setAdId(adId)
            .build()

        nativeAd = YFNativeExpressAd(yfAdBuilder, activity, mContainer, this)
    }

    override fun getView(): View {
        return mContainer!!
    }

    override fun dispose() {
        mContainer?.viewTreeObserver?.removeOnGlobalLayoutListener(sizeListener)
        channel?.setMethodCallHandler(null)
        mContainer?.removeAllViews()
        nativeAd = null
        channel = null
        mContainer = null
    }

    override fun onLoaded() {
        loaded = true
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
