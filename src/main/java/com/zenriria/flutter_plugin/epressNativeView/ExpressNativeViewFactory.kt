package com.zenriria.flutter_plugin.epressNativeView

import android.app.Activity
import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Builds a ExpressNativeView for each platform view that Dart creates, with the creation args as its params.
 */
class ExpressNativeViewFactory(private val messenger: BinaryMessenger, private val activity: Activity) :
    PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    @Suppress("UNCHECKED_CAST")
    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
        return ExpressNativeView(activity, messenger, viewId, args as Map<String, Any>)
    }
}
