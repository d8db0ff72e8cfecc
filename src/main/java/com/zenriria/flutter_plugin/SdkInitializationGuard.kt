/*
 * Tracks which app id was initialized so that later init requests are either accepted or answered
 * with a restart requirement.
 */
package com.zenriria.flutter_plugin

class SdkInitializationGuard {
    enum class Action { INITIALIZE, RESTART_REQUIRED }

    private var appId: String? = null

    // Once an app id has been initialized, a different one needs a restart.
    @Synchronized
    fun decide(requestedAppId: String): Action {
        val current = appId
        if (current != null && current != requestedAppId) return Action.RESTART_REQUIRED
        // Reached only when nothing is stored yet or the ids match, so the first id is never
        // replaced.
        appId = requestedAppId
        return Action.INITIALIZE
    }

    companion object {
        const val RESTART_REQUIRED = "init_requires_restart"
    }
}
