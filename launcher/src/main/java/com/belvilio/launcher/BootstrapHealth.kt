/*
 * Holds a one-shot callback; markHealthy runs it at most once, then clears it.
 */
package com.belvilio.launcher

import java.util.concurrent.atomic.AtomicReference

object BootstrapHealth {
    internal val callback = AtomicReference<(() -> Unit)?>(null)

    @JvmStatic
    fun markHealthy() {
        callback.getAndSet(null)?.invoke()
    }
}
