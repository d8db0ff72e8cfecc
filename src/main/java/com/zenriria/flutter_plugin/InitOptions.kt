/*
 * Builds InitOptions from an untyped value, treating a non-map input or wrongly typed entries as
 * absent (null).
 */
package com.zenriria.flutter_plugin

data class InitOptions(
    val timeoutMillis: Long?,
    val noFillBackoff: Boolean?,
) {
    companion object {
        fun from(raw: Any?): InitOptions {
            val options = raw as? Map<*, *> ?: return InitOptions(null, null)
            // Zero or negative timeouts also become null.
            val timeout = (options["timeoutMillis"] as? Number)?.toLong()?.takeIf { it > 0 }
            return InitOptions(timeout, options["noFillBackoff"] as? Boolean)
        }
    }
}
