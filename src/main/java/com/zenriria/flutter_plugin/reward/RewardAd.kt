/*
 * Keeps a single reward ad for the whole process and forwards its SDK callbacks to Flutter. Either
 * init overload stores the context and ad id, then builds a YFAdBuilder and a new YFRewardAd wired
 * to the shared listener, replacing any earlier ad. The listener turns each callback into an event
 * map tagged with TAG and passes it to FlutterAdEventPlugin.sendContent. An init call must come
 * before anything reads the stored fields.
 */
package com.zenriria.flutter_plugin.reward

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.util.Log
import com.zenriria.ads.YFAdBuilder
import com.zenriria.ads.reward.YFRewardAd
import com.zenriria.flutter_plugin.AdEvent
import com.zenriria.flutter_plugin.FlutterAdEventPlugin
import com.zenriria.listener.AdError
import com.zenriria.listener.YFRewardAdListener
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * The object keeps a Context in a static field for its whole lifetime, so the lint warning about
 * that is suppressed.
 */
@SuppressLint("StaticFieldLeak")
object RewardAd {
    private lateinit var context: Context
    const val TAG = "RewardVideoAd"
    /**
     * The notNull delegate throws IllegalStateException if read before an init call assigns it.
     */
    private var adId by Delegates.notNull<String>()
    /**
     * Only the four-argument init sets this and userId, so they stay uninitialized after the
     * two-argument path.
     */
    private lateinit var extra: Map<String, String?>
    private lateinit var userId: String
    /**
     * Replaced on every init, so only the most recent ad is referenced.
     */
    private var rewardAd: YFRewardAd? = null
    private lateinit var builder: YFAdBuilder
    fun init(context: Context, adId: String) {
        this.context = context
        this.adId = adId
        loadRewardAd()
    }

    fun init(
        context: Context, adId: String, extra: Map<String, String?>,
        userId: String
    ) {
        this.context = context
        this.adId = adId
        this.extra = extra
        this.userId = userId
        loadRewardAd(extra, userId)
    }

    private fun loadRewardAd() {
        builder = YFAdBuilder.Builder()
            .setAdId(adId).build()
        // The cast throws ClassCastException if init was given a non-Activity context such as the
        // application context.
        rewardAd = YFRewardAd(
            builder,
            context as Activity,
            yfRewardListener
        )
    }

    /**
     * Same as the plain load, but the builder also carries the user id and the reward extra data.
     */
    private fun loadRewardAd(
        extra: Map<String, String?>,
        userId: String
    ) {
        builder = YFAdBuilder.Builder()
            .setAdId(adId)
            .setUserId(userId)
            .setRewardExtraData(extra).build()

        rewardAd = YFRewardAd(
            builder,
            context as Activity,
            yfRewardListener
        )
    }

    /**
     * Created when the object is initialized, so it already exists before either init calls a load
     * method.
     */
    private var yfRewardListener: YFRewardAdListener =
        object : YFRewardAdListener {
            override fun onLoaded() {
                FlutterAdEventPlugin.sendContent(AdEvent(TAG, "onLoaded").toMap())
            }

            // A null adError is still reported, with code 0 and a fixed message, so Flutter always
            // gets an error event.
            override fun onError(adError: AdError?) {
                Log.e(TAG, "onError: ")
                // Runs on the calling thread until the first suspension point
                GlobalScope.launch(start = CoroutineStart.UNDISPATCHED) {
                    coroutineScope {
                        if (null != adError) {
                            FlutterAdEventPlugin.sendContent(
                                mapOf(
                                    "adType" to TAG,
                                    "onAdMethod" to "onError",
                                    "code" to adError.code,
                                    "message" to adError.msg
                                )
                            )
                        } else {
                            FlutterAdEventPlugin.sendContent(
                                mapOf(
                                    "adType" to TAG,
                                    "onAdMethod" to "onError",
                                    "code" to 0,
                                    "message" to "未知原因"
                                )
                            )
                        }
                    }
                }
            }

            // The SDK's reward map is not forwarded, so Flutter receives only the event name.
            override fun onReward(map: Map<String, Any>?) {
                Log.e(TAG, "onReward: ")
                FlutterAdEventPlugin.sendContent(AdEvent(TAG, "onReward").toMap())
            }

            override fun onClick() {
                FlutterAdEventPlugin.sendContent(AdEvent(TAG, "onClick").toMap())
            }

            override fun onExposure() {
                FlutterAdEventPlugin.sendContent(AdEvent(TAG, "onExposure").toMap())
            }

            override fun onVideoComplete() {
                FlutterAdEventPlugin.sendContent(AdEvent(TAG, "onVideoComplete").toMap())
            }

            override fun onClose() {
                FlutterAdEventPlugin.sendContent(AdEvent(TAG, "onClose").toMap())
            }
        }
}
