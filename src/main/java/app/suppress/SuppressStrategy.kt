/*
 * Adds a suppressed exception to a throwable through reflection, finding Throwable's methods once
 * in a shared cache, and supplies a default strategy object that subclasses may replace.
 */
package app.suppress

import java.lang.reflect.Method

import strategy.DefaultStrategy
import strategy.Strategy

abstract class SuppressStrategy {

    // Reflective handles to Throwable's suppression methods, null when not present
    object ReflectionCache {

        val addSuppressedMethod: Method?

        val getSuppressedMethod: Method?

        init {
            val methods = Throwable::class.java.methods
            // Only the overload taking exactly one Throwable is picked; when none exists the
            // handle stays null.
            addSuppressedMethod = methods.firstOrNull {
                it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java
            }
            getSuppressedMethod = methods.firstOrNull { it.name == "getSuppressed" }
        }
    }

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // With no method found, this call does nothing.
        ReflectionCache.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun newSuppressionStrategy(): Strategy {
        return DefaultStrategy()
    }
}
