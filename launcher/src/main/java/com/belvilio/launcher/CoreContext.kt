/*
 * Carries launch details to the core; markHealthy runs the healthy action it was given.
 */
package com.belvilio.launcher

import java.nio.file.Path
import java.security.cert.X509Certificate

class CoreContext internal constructor(
    val root: Path,
    val channel: String,
    val certificate: X509Certificate,
    val bootstrapVersion: String,
    val coreVersion: String,
    val arguments: Array<String>,
    private val healthy: () -> Unit,
) {
    fun markHealthy() {
        healthy()
    }
}
