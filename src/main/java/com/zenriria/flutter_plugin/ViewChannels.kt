/*
 * Appends a numeric channelId as "base/7"; a missing or non-numeric id returns base unchanged.
 */
package com.zenriria.flutter_plugin

object ViewChannels {
    const val KEY = "channelId"

    fun nameFor(base: String, args: Map<*, *>?): String {
        val id = (args?.get(KEY) as? Number)?.toLong() ?: return base
        return "$base/$id"
    }
}
