/*
 * Bridges the interstitial ad to Flutter. init builds a YFAdBuilder from the given ad id and
 * constructs a YFInterstitialAd with the single shared listener, keeping it in interstitialAd. The
 * listener turns each ad event into an AdEvent map tagged with TAG and sends it through
 * FlutterAdEventPlugin.sendContent. Errors are sent as a hand-built map with code and message.
 */
package com.zenriria.flutter_plugin.unifiedInterstitial

import android.app.Activity
import com.zenriria.ads.YFAdBuilder
import com.zenriria.ads.interstitial.YFInterstitialAd
import com.zenriria.flutter_plugin.AdEvent
import com.zenriria.flutter_plugin.FlutterAdEventPlugin
import com.zenriria.listener.AdError
import com.zenriria.listener.YFInterstitialAdListener

/**
 * Loads one interstitial per init call and forwards its events to the ad event channel.
 */
object UnifiedInterstitialAd {
    const val TAG = "UnifiedInterstitialAd"
    /**
     * Replaced on each init call; the previous instance is no longer referenced here.
     */
    private var interstitialAd: YFInterstitialAd? = null

    fun init(activity: Activity, adId: String) {
        val builder = YFAdBuilder.Builder()
            .setAdId(adId).build()
        interstitialAd = YFInterstitialAd(builder, activity, listener)
    }

    private val listener: YFInterstitialAdListener =
        object : YFInterstitialAdListener {
            override fun onLoaded() {
                FlutterAdEventPlugin.sendContent(AdEvent(TAG, "onLoaded").toMap())
            }

            override fun onExposure() {
                FlutterAdEventPlugin.sendContent(AdEvent(TAG, "onExposure").toMap())
            }

            override fun onClick() {
                FlutterAdEventPlugin.sendContent(AdEvent(TAG, "onClick").toMap())
            }

            override fun onClose() {
                FlutterAdEventPlugin.sendContent(AdEvent(TAG, "onClose").toMap())
            }

            // A null error is sent with code 0 and the fallback message.
            override fun onError(error: AdError?) {
                FlutterAdEventPlugin.sendContent(
                    mapOf(
                        "adType" to TAG,
                        "onAdMethod" to "onError",
                        "code" to (error?.code ?: 0),
                        "message" to (error?.msg ?: "未知原因")
                    )
                )
            }
        }
}
