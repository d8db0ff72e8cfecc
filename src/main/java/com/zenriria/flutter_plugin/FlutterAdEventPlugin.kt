/*
 * Streams ad events to Dart over the adEvent event channel. All state sits in the companion, so
 * every instance shares one sink and channel, and sendContent can be called from ad callbacks
 * without a plugin reference. The sink is set when Dart starts listening and cleared on cancel or
 * engine detach, and events sent while it is null are dropped. Both senders make their call on the
 * main thread, posting to it when called from another thread.
 */
package com.zenriria.flutter_plugin

import android.content.Context
import android.os.Handler
import android.os.Looper

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

class FlutterAdEventPlugin : FlutterPlugin, EventChannel.StreamHandler {

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // 将插件注册为相关平台的引擎附加的监听器
        // 这可以使得插件与Flutter应用程序引擎保持通信
        eventChannel = EventChannel(binding.getBinaryMessenger(), FlutterAdConfig.adEvent)
        eventChannel!!.setStreamHandler(this)
        context = binding.getApplicationContext()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // 从引擎中分离时调用
        // 将此插件从引擎的监听器列表中删除
        if (eventChannel != null) {
            eventChannel!!.setStreamHandler(null)
        }
        eventChannel = null
        // Clearing the sink stops sendContent from emitting to a detached engine.
        eventSink = null
    }

    // EventChannel.StreamHandler的实现
    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        eventSink = events
    }

    // EventChannel.StreamHandler的实现
    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    companion object {
        private var eventSink: EventChannel.EventSink? = null
        private var eventChannel: EventChannel? = null
        /**
         * Created once for the process; its posts run on the main thread's queue.
         */
        private val mainHandler: Handler = Handler(Looper.getMainLooper())
        private var context:Context? = null

        // 插件发送内容到Flutter应用程序的方式
        fun sendContent(content: Map<String, Any>) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // UI线程发送内容
                eventSink?.success(content)
            } else {
                // 非UI线程发送内容，post到UI线程
                mainHandler.post {
                    // The sink is read when the post runs, so a cancel in between drops the event.
                    eventSink?.success(content)
                }
            }
        }

        /**
         * A null channel is ignored; the call is made without any result callback.
         */
        fun invokeChannel(channel: MethodChannel?, method: String, arguments: Any?) {
            if (channel == null) {
                return
            }

            val isMainThread = Looper.myLooper() == Looper.getMainLooper()
            if (isMainThread) {
                channel.invokeMethod(method, arguments)
            } else {
                mainHandler.post {
                    channel.invokeMethod(method, arguments)
                }
            }
        }
    }

}
