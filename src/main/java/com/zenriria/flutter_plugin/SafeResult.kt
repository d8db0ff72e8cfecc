/*
 * Wraps a method channel result so that only the first reply is delivered, and it is delivered on
 * the main thread. An atomic flag is flipped by whichever of success, error or notImplemented
 * comes first; later replies, from any thread, are logged and dropped. A reply made off the main
 * thread is posted to the main looper instead of running in place.
 */
package com.zenriria.flutter_plugin

import android.os.Handler
import android.os.Looper
import android.util.Log

import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.atomic.AtomicBoolean

class SafeResult(private val origin: MethodChannel.Result) : MethodChannel.Result {
    /**
     * compareAndSet checks and sets the flag in one step, so two threads replying at once cannot
     * both pass.
     */
    private val replied = AtomicBoolean(false)
    private val mainHandler = Handler(Looper.getMainLooper())

    private fun replyOnce(reply: () -> Unit) {
        if (replied.compareAndSet(false, true)) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                reply()
            } else {
                mainHandler.post { reply() }
            }
        } else {
            Log.w("SafeResult", "Result already submitted; ignoring duplicate reply")
        }
    }

    override fun success(result: Any?) {
        if (replied.compareAndSet(false, true)) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                origin.success(result)
            } else {
                // The flag is set before posting, so a second reply counts as a duplicate even
                // while the first is still queued.
                mainHandler.post { origin.success(result) }
            }
        } else {
            Log.w("SafeResult", "Result already submitted; ignoring duplicate reply")
        }
    }

    override fun error(code: String, message: String?, details: Any?) {
        if (replied.compareAndSet(false, true)) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                origin.error(code, message, details)
            } else {
                mainHandler.post { origin.error(code, message, details) }
            }
        } else {
            Log.w("SafeResult", "Result already submitted; ignoring duplicate reply")
        }
    }

    override fun notImplemented() {
        if (replied.compareAndSet(false, true)) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                origin.notImplemented()
            } else {
                mainHandler.post { origin.notImplemented() }
            }
        } else {
            Log.w("SafeResult", "Result already submitted; ignoring duplicate reply")
        }
    }
}
