/*
 * Runs a network action and rethrows connection-level IO failures as UpdateConnectivityException,
 * passing every other IOException through unchanged.
 */
package com.belvilio.launcher

import java.io.EOFException
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

inline fun <T> networkRequest(action: () -> T): T = try {
    action()
} catch (exception: IOException) {
    // This when has no else branch, so any type it does not match falls through to the message
    // check below.
    when (exception) {
        is SocketException,
        is SocketTimeoutException,
        is UnknownHostException,
        is EOFException,
        is SSLException -> throw UpdateConnectivityException(
            "Update download failed: ${exception.message}",
            exception,
        )
    }
    val message = exception.message.orEmpty()
    // Proxy tunnel failures are recognised only by this exact message prefix.
    if (message.startsWith("Unable to tunnel through proxy.")) {
        throw UpdateConnectivityException(
            "Update download failed: ${exception.message}",
            exception,
        )
    }
    throw exception
}
