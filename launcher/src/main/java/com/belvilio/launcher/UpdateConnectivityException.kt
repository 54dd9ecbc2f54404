/*
 * Marks an update-source failure as a connectivity problem, optionally wrapping an IOException.
 */
package com.belvilio.launcher

import java.io.IOException

class UpdateConnectivityException(message: String, cause: IOException? = null) : IOException(message, cause)
