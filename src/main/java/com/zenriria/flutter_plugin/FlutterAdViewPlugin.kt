/*
 * Registers the four ad platform views (banner, splash, native express and native unified) under
 * the type names from FlutterAdConfig. Each factory is built with the engine's messenger and the
 * given activity. The plugin calls this once an activity is attached, because the factories need
 * one.
 */
package com.zenriria.flutter_plugin

import android.app.Activity

import com.zenriria.flutter_plugin.banner.BannerAdViewFactory
import com.zenriria.flutter_plugin.epressNativeView.ExpressNativeViewFactory
import com.zenriria.flutter_plugin.epressNativeView.NativeUnifiedViewFactory
import com.zenriria.flutter_plugin.splash.SplashAdViewFactory

import io.flutter.embedding.engine.plugins.FlutterPlugin

object FlutterAdViewPlugin {
    fun registerWith(binding: FlutterPlugin.FlutterPluginBinding, activity: Activity) {
        binding.getPlatformViewRegistry()
            .registerViewFactory(
                FlutterAdConfig.bannerAdView,
                BannerAdViewFactory(binding.binaryMessenger, activity)
            )

        binding.getPlatformViewRegistry()
            .registerViewFactory(
                FlutterAdConfig.splashAdView,
                SplashAdViewFactory(binding.binaryMessenger, activity)
            )

        binding.getPlatformViewRegistry()
            .registerViewFactory(
                FlutterAdConfig.nativeAdView,
                ExpressNativeViewFactory(binding.binaryMessenger, activity)
            )
        // Dart must use the NativeUnifiedAdView name to get this factory instead of the express
        // one.
        binding.getPlatformViewRegistry()
            .registerViewFactory(
                FlutterAdConfig.nativeUnifiedAD, NativeUnifiedViewFactory(
                    binding.binaryMessenger, activity
                )
            )
    }
}
