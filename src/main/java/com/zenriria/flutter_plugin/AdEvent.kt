/*
 * Carries one ad callback's type and method name and turns them into a two-key map.
 */
package com.zenriria.flutter_plugin

class AdEvent(private val adType: String, private val onAdMethod: String) {

    fun toMap(): Map<String, Any> {
        val map: MutableMap<String, Any> = HashMap()
        map["adType"] = adType
        map["onAdMethod"] = onAdMethod
        return map
    }
}
