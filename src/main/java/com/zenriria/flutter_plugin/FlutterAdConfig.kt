/*
 * Holds the event channel and platform view type names; a Dart-side name must match one of these
 * strings exactly to reach its handler.
 */
package com.zenriria.flutter_plugin

class FlutterAdConfig {
    companion object {
        const val bannerAdView = "com.zenriria.flutter_plugin/BannerAdView"
        const val splashAdView = "com.zenriria.flutter_plugin/SplashAdView"
        const val adEvent = "com.zenriria.flutter_plugin/adEvent"
        const val nativeAdView = "com.zenriria.flutter_plugin/NativeExpressAdView"
        const val nativeUnifiedAD = "com.zenriria.flutter_plugin/NativeUnifiedAdView"
    }
}
