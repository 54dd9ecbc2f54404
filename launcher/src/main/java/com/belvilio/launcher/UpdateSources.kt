/*
 * Tries update sources in list order and returns the first successful attempt's result, reporting
 * each connectivity failure.
 */
package com.belvilio.launcher

import java.net.URI

inline fun <T> firstReachableSource(
    sources: List<URI>,
    onUnavailable: (URI, UpdateConnectivityException) -> Unit,
    attempt: (URI) -> T,
): T? {
    for (source in sources) {
        // Only UpdateConnectivityException moves on to the next source; other exceptions propagate
        // at once.
        try {
            return attempt(source)
        } catch (error: UpdateConnectivityException) {
            onUnavailable(source, error)
        }
    }
    // Reached when the list is empty or every source failed.
    return null
}
